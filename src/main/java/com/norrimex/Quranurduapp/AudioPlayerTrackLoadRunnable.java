/*
 * Finishes loading a track without track info. The URL and user come from the audio item, every
 * other detail field is set blank, and dialog 2 is shown.
 */
package com.norrimex.Quranurduapp;

final class AudioPlayerTrackLoadRunnable implements Runnable {

    final Audioplayer mPlayer;

    final AudioItem mAudioItem;

    AudioPlayerTrackLoadRunnable(Audioplayer player, AudioItem audioItem) {
        mPlayer = player;
        mAudioItem = audioItem;
    }

    @Override
    public void run() {

        mPlayer.removeDialog(3);

        mPlayer.updateNowPlaying();

        // Unlike AudioPlayerInfoCallback, this starts caching the next track before the detail
        // fields are set.
        mPlayer.cacheNext();

        mPlayer.detailUrl = mAudioItem.location;

        mPlayer.detailTitle = "";
        mPlayer.detailArtist = "";
        mPlayer.detailDuration = "";
        mPlayer.detailComment = "";
        mPlayer.detailUser = mAudioItem.userName;

        mPlayer.setupNextTrackUI();

        mPlayer.hasTrackDetails = true;

        mPlayer.showDialog(2);

    }

}

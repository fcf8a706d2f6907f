/*
 * Once track info arrives, fills the player's detail fields and moves the player on. The URL and
 * user come from the audio item, and the title, artist and duration come from the info.
 */
package com.norrimex.Quranurduapp;

final class AudioPlayerInfoCallback implements TrackInfoCallback {

    final Audioplayer mPlayer;

    final AudioItem mAudioItem;

    AudioPlayerInfoCallback(Audioplayer player, AudioItem audioItem) {
        mPlayer = player;
        mAudioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        mPlayer.removeDialog(3);

        mPlayer.updateNowPlaying();

        mPlayer.detailUrl = mAudioItem.location;

        // A null info still completes the flow with blank text fields, so dialog 2 is shown either
        // way.
        if (trackInfo != null) {

            mPlayer.detailTitle = trackInfo.title;
            mPlayer.detailArtist = trackInfo.artist;
            mPlayer.detailDuration = trackInfo.duration;

        } else {
            mPlayer.detailTitle = "";
            mPlayer.detailArtist = "";
            mPlayer.detailDuration = "";
        }

        mPlayer.detailComment = "";

        mPlayer.detailUser = mAudioItem.userName;

        mPlayer.setupNextTrackUI();

        mPlayer.hasTrackDetails = true;

        mPlayer.cacheNext();

        mPlayer.showDialog(2);

    }

}

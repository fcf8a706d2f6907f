/*
 * Passes the result of a track fetch to the player: loaded data goes to onTrackLoaded, and a
 * status message is kept only for codes -3 and -1, while other codes are ignored.
 */
package com.norrimex.Quranurduapp;

final class AudioPlayerTrackCallback implements TrackDataFetcher.TrackCallback {

    final Audioplayer mPlayer;

    final AudioItem mAudioItem;

    AudioPlayerTrackCallback(Audioplayer player, AudioItem audioItem) {
        mPlayer = player;
        mAudioItem = audioItem;
    }

    @Override
    public final void onTrackData(TrackData data) {

        mPlayer.onTrackLoaded(mAudioItem, data);

    }

    @Override
    public final void onStatus(String errorMsg, int errorCode) {

        if (errorCode == -3 || errorCode == -1) {
            mPlayer.trackErrorMessage = errorMsg;
        }

    }

}

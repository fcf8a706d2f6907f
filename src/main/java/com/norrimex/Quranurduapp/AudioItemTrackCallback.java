/*
 * Passes fetched track data for one audio item on to the player, and keeps a status message only
 * for codes -3 and -1.
 */
package com.norrimex.Quranurduapp;

final class AudioItemTrackCallback implements TrackDataFetcher.TrackCallback {

    final Audioplayer_1591185967_4225d4c019 player;
    final AudioItem item;

    AudioItemTrackCallback(Audioplayer_1591185967_4225d4c019 audioPlayer, AudioItem audioItem) {
        player = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        player.onTrackDataLoaded(item, trackData);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Any other code leaves the player's lastStatusMessage as it was.
        if (code == -3 || code == -1) {
            player.lastStatusMessage = message;
        }
    }
}

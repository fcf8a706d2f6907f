/*
 * Hands the result of a track-data fetch for one audio item back to the player: loaded data goes
 * to onTrackDataLoaded, and some status codes record the track file on the player.
 */
package com.norrimex.Quranurduapp;

final class PlayerTrackCallback implements TrackDataFetcher.TrackCallback {
    final Audioplayer_1591881769_412f187bdb outer;
    final AudioItem item;

    PlayerTrackCallback(final Audioplayer_1591881769_412f187bdb outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackData ( final TrackData trackData ) {
        outer.onTrackDataLoaded(item, trackData);
    }

    @Override
    public final void onStatus(final String trackFile, final int errorCode ) {
        // Only codes -1 and -3 store the file name in errorTrackFile; other codes change nothing.
        if ( errorCode == -1 || errorCode == -3 ) {
            outer.errorTrackFile = trackFile;
        }
    }
};

/*
 * Fills the player's info fields for one item once track info arrives: title and file location
 * come from the item, artist, album and genre from the info, and comment is always empty; then it
 * shows dialog 2.
 */
package com.norrimex.Quranurduapp;

final class TrackInfoHandler implements TrackInfoCallback {
    final Audioplayer_1591881769_412f187bdb outer;
    final AudioItem item;

    TrackInfoHandler(final Audioplayer_1591881769_412f187bdb outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.infoTitle = item.title;
        // A null trackInfo gives empty strings, not nulls, for artist, album and genre.
        if ( trackInfo != null ) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoFileName = item.location;
        outer.updateTrackInfo();
        outer.infoReady = true;
        // Unlike ShowTrackDialogTask, prepareInfoDialog runs here only after the fields are filled
        // and infoReady is set.
        outer.prepareInfoDialog();
        outer.showDialog(2);
    }
};

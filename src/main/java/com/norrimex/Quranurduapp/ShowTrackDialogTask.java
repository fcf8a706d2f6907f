/*
 * Fills the player's track-info fields for one item from only its title and location, with artist,
 * album, genre and comment set empty, then shows dialog 2.
 */
package com.norrimex.Quranurduapp;

final class ShowTrackDialogTask implements Runnable {
	final Audioplayer_1591881769_412f187bdb outer;
    final AudioItem item;

    ShowTrackDialogTask(final Audioplayer_1591881769_412f187bdb outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the fields reset before filling; infoReady is set only after
        // updateTrackInfo, right before the dialog shows.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoFileName = item.location;
        outer.updateTrackInfo();
        outer.infoReady = true;
        outer.showDialog(2);
    }
};

/*
 * Copies a track's title and location into the player's info fields and blanks the artist, album,
 * genre and comment fields. It then replaces dialog 3 with dialog 2. infoAvailable is set only
 * after every field is filled, just before dialog 2 is shown.
 */
package com.norrimex.Quranurduapp;

final class AudioItemRunnable implements Runnable {

    final Audioplayer_1591185967_4225d4c019 player;
    final AudioItem item;

    AudioItemRunnable(Audioplayer_1591185967_4225d4c019 audioPlayer, AudioItem audioItem) {
        player = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.updateViews();
        player.setupStrategyControls();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoLocation = item.location;
        player.updateSeekbar();
        player.infoAvailable = true;
        player.showDialog(2);
    }
}

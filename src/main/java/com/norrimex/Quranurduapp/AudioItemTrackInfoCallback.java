/*
 * Fills the player's info fields from an audio item and its looked-up TrackInfo, then replaces
 * dialog 3 with dialog 2. Unlike AudioItemRunnable, setupStrategyControls is called only after
 * infoAvailable is set.
 */
package com.norrimex.Quranurduapp;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {

    final Audioplayer_1591185967_4225d4c019 player;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audioplayer_1591185967_4225d4c019 audioPlayer,
                               AudioItem audioItem) {
        player = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.updateViews();
        player.infoTitle = item.title;
        // A null TrackInfo is treated as empty metadata, so artist, album and genre become empty
        // strings rather than null.
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoLocation = item.location;
        player.updateSeekbar();
        player.infoAvailable = true;
        player.setupStrategyControls();
        player.showDialog(2);
    }

}

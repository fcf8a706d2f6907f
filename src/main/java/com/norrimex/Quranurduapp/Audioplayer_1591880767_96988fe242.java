/*
 * Fills Audioplayer's template with the fourth playlist's manager, title and track arrays. It
 * reads and replaces the manager's current playlist and builds this screen's own track-info
 * callbacks. Its playlist file, named after the class, is
 * Audioplayer_1591880767_96988fe242.playlist.
 */
package com.norrimex.Quranurduapp;

import android.content.Intent;

/**
 * The audio screen of the fourth playlist.
 */
public class Audioplayer_1591880767_96988fe242 extends Audioplayer {

    // Filled by the track-info callbacks for dialog 2
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /**
     * Cleared by onTrackInfoDismissed when the info dialog closes.
     */
    boolean showingTrackInfo;
    String lastErrorMessage;

    public Audioplayer_1591880767_96988fe242() {
        // The manager class receives the EXPAND request; its action prefix names the broadcasts
        // this screen listens for.
        super(Audioplayer_1591880767_96988fe242_PlaylistManager.class, Audioplayer_1591880767_96988fe242_PlaylistManager.getActionPrefix(),
                R.string.playlist_title_96988fe242, R.array.track_files_96988fe242, R.array.track_titles_96988fe242,
                R.array.track_descriptions_96988fe242, R.array.track_types_96988fe242);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1591880767_96988fe242_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist managerPlaylist() {
        // Read after every loaded or expanded broadcast to refresh the tiles.
        return Audioplayer_1591880767_96988fe242_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audioplayer_1591880767_96988fe242_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    @Override
    TrackDataFetcher.TrackCallback trackCallback(AudioItem item) {
        return new Audioplayer_1591880767_96988fe242_TrackCallback(this, item);
    }

    @Override
    TrackInfoCallback infoCallback(AudioItem item) {
        return new Audioplayer_1591880767_96988fe242_TrackInfoCallback(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new Audioplayer_1591880767_96988fe242_TrackInfoFallback(this, item);
    }

    @Override
    Runnable infoError() {
        return new Audioplayer_1591880767_96988fe242_TrackInfoError(this);
    }

    @Override
    String trackInfoText() {
        // Ends with the description rather than a location. Empty fields are dropped, so a track
        // with only a title shows one line.
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    @Override
    void onTrackInfoDismissed() {
        showingTrackInfo = false;
    }
}

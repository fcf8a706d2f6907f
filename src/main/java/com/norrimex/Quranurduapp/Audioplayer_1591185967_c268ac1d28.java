/*
 * Fills Audioplayer's template with the third playlist's manager, title and track arrays. It reads
 * and replaces the manager's current playlist and builds this screen's own track-info callbacks.
 * Its playlist file, named after the class, is Audioplayer_1591185967_c268ac1d28.playlist.
 */
package com.norrimex.Quranurduapp;

import android.content.Intent;

/**
 * The audio screen of the third playlist.
 */
public class Audioplayer_1591185967_c268ac1d28 extends Audioplayer {

    // Filled by the track-info callbacks for dialog 2
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation;
    /**
     * Cleared by onTrackInfoDismissed when the info dialog closes.
     */
    boolean trackInfoShown;
    String lastErrorMessage;

    /**
     * The manager class receives the EXPAND request; its action prefix names the broadcasts this
     * screen listens for.
     */
    public Audioplayer_1591185967_c268ac1d28() {
        super(Audioplayer_1591185967_c268ac1d28_PlaylistManager.class, Audioplayer_1591185967_c268ac1d28_PlaylistManager.getActionPrefix(),
                R.string.playlist_title_c268ac1d28, R.array.track_files_c268ac1d28, R.array.track_titles_c268ac1d28,
                R.array.track_descriptions_c268ac1d28, R.array.track_types_c268ac1d28);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1591185967_c268ac1d28_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist managerPlaylist() {
        // Read after every loaded or expanded broadcast to refresh the tiles.
        return Audioplayer_1591185967_c268ac1d28_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audioplayer_1591185967_c268ac1d28_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    @Override
    TrackDataFetcher.TrackCallback trackCallback(AudioItem item) {
        return new Audioplayer_1591185967_c268ac1d28_TrackCallback(this, item);
    }

    @Override
    TrackInfoCallback infoCallback(AudioItem item) {
        return new Audioplayer_1591185967_c268ac1d28_TrackInfoCallback(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new Audioplayer_1591185967_c268ac1d28_TrackInfoFallback(this, item);
    }

    @Override
    Runnable infoError() {
        return new Audioplayer_1591185967_c268ac1d28_TrackInfoError(this);
    }

    @Override
    String trackInfoText() {
        // Album and year sit where the base screen has duration and user; empty fields are
        // dropped.
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }

    @Override
    void onTrackInfoDismissed() {
        trackInfoShown = false;
    }
}

package com.norrimex.Quranurduapp;

import android.content.Intent;

/**
 * The audio screen of the fifth playlist; it keeps the info dialog's text apart from its fields.
 */
public class Audioplayer_1591881769_412f187bdb extends Audioplayer {

    // Filled by the track-info callbacks for dialog 2
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName;
    /**
     * Cleared when dialog 2 is dismissed.
     */
    boolean infoReady;
    String errorTrackFile;

    /** The text of dialog 2, made from the info fields. */
    private String infoText = "";

    public Audioplayer_1591881769_412f187bdb() {
        super(Audioplayer_1591881769_412f187bdb_PlaylistManager.class, Audioplayer_1591881769_412f187bdb_PlaylistManager.getActionPrefix(),
                R.string.playlist_title_412f187bdb, R.array.track_files_412f187bdb, R.array.track_titles_412f187bdb,
                R.array.track_descriptions_412f187bdb, R.array.track_types_412f187bdb);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1591881769_412f187bdb_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist managerPlaylist() {
        return Audioplayer_1591881769_412f187bdb_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audioplayer_1591881769_412f187bdb_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    @Override
    TrackDataFetcher.TrackCallback trackCallback(AudioItem item) {
        return new PlayerTrackCallback(this, item);
    }

    @Override
    TrackInfoCallback infoCallback(AudioItem item) {
        return new TrackInfoHandler(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new ShowTrackDialogTask(this, item);
    }

    @Override
    Runnable infoError() {
        return new TrackInfoErrorTask(this);
    }

    @Override
    String trackInfoText() {
        // This is the text last built by updateTrackInfo, not the fields as they stand, so it
        // stays empty until that runs and again after resetTrackInfo.
        return infoText;
    }

    @Override
    void onTrackInfoDismissed() {
        // Only the flag is cleared; the info text stays until resetTrackInfo.
        infoReady = false;
    }

    /** Clears the last track's info text. */
    void resetTrackInfo() {
        infoText = "";
    }

    /** Refreshes the info text from the info fields. */
    void updateTrackInfo() {
        // Must run again after the info fields change, or dialog 2 keeps showing the older text.
        infoText = lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName);
    }

    /** Has the next showDialog(2) build the info dialog anew. */
    void prepareInfoDialog() {
        removeDialog(2);
    }

    void onTrackDataLoaded(AudioItem item, TrackData data) {
        onTrackLoaded(item, data);
    }
}

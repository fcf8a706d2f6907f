package com.norrimex.Quranurduapp;

import android.content.Intent;

/**
 * The audio screen of the second playlist; its track-info callbacks refresh the tiles, the seek bar and the playback controls.
 */
public class Audioplayer_1591185967_4225d4c019 extends Audioplayer {

    // Filled by the track-info callbacks for dialog 2
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
    boolean infoAvailable;
    String lastStatusMessage;

    public Audioplayer_1591185967_4225d4c019() {
        // This screen's own manager, prefix and resources keep its broadcasts and playlist apart
        // from the other screens'. This manager names its accessors actionPrefix and
        // newLoadIntent.
        super(Audioplayer_1591185967_4225d4c019_PlaylistManager.class, Audioplayer_1591185967_4225d4c019_PlaylistManager.actionPrefix(),
                R.string.playlist_title_4225d4c019, R.array.track_files_4225d4c019, R.array.track_titles_4225d4c019,
                R.array.track_descriptions_4225d4c019, R.array.track_types_4225d4c019);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1591185967_4225d4c019_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    Playlist managerPlaylist() {
        return Audioplayer_1591185967_4225d4c019_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audioplayer_1591185967_4225d4c019_PlaylistManager.setLoadedPlaylist(newPlaylist);
    }

    @Override
    TrackDataFetcher.TrackCallback trackCallback(AudioItem item) {
        return new AudioItemTrackCallback(this, item);
    }

    @Override
    TrackInfoCallback infoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new AudioItemRunnable(this, item);
    }

    @Override
    Runnable infoError() {
        return new ErrorToastRunnable(this);
    }

    /**
     * Dialog 2 shows album and genre here, where the base screen shows duration and user.
     */
    @Override
    String trackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }

    /**
     * Runs when the info alert is dismissed.
     */
    @Override
    void onTrackInfoDismissed() {
        infoAvailable = false;
    }

    /** Refreshes the tiles and the playing line. */
    void updateViews() {
        // The tiles rebind from the playlist currently shown.
        tiles.getAdapter().notifyDataSetChanged();
        updateNowPlaying();
    }

    /** Sets the seek bar from the playing track, when one plays. */
    void updateSeekbar() {
        // Position and duration are in milliseconds, as in onTrackStarted. When nothing plays, the
        // bar is left as it is.
        if (audioService.player.isPlaying()) {
            seekBar.setMax(audioService.player.getDuration());
            seekBar.setProgress(audioService.player.getCurrentPosition());
        }
    }

    /** The seek bar seeks only while a track plays. */
    void setupStrategyControls() {
        seekBar.setEnabled(audioService.player.isPlaying());
    }

    /**
     * Passes the data to the base screen, which reads the tags of data.file.
     */
    void onTrackDataLoaded(AudioItem item, TrackData data) {
        onTrackLoaded(item, data);
    }
}

package com.norrimex.Quranurduapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's playback service. It keeps the playlists that the playlist managers hand it, by id,
 * plays the track that a screen asks for and then the next one of that playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /** Static, as the playlist managers hand playlists on from their worker threads. */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();

    /**
     * Created in onCreate and released in onDestroy; it must not be touched after that.
     */
    MediaPlayer player;

    /** Runs on the main thread when a track starts playing. */
    Runnable trackListener;

    private Playlist playlist;
    private int index;
    private AudioCacheApi audioCache;

    static void onPlaylistLoaded(Playlist playlist) {
        keep(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        keep(playlist);
    }

    /**
     * A later playlist with the same id replaces the earlier one. A null playlist is ignored.
     */
    private static void keep(Playlist playlist) {
        if (playlist != null) {
            playlists.put(playlist.id, playlist);
        }
    }

    /**
     * The track's URL: a track file that its playlist left relative is resolved against the
     * base location of the app's server.
     */
    static String locationOf(Context context, AudioItem item) {
        // An absolute location stays as it is. A relative one is resolved, so "a.mp3" against a
        // base ending in "/audio/" gives ".../audio/a.mp3".
        return URI.create(context.getString(R.string.base_location)).resolve(item.location).toString();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * Plays a track of a kept playlist: the audio cache's file when it holds the track, else the
     * track's location.
     */
    void play(String playlistId, int index, AudioCacheApi audioCache) {
        // The id must name a kept playlist and index must be a valid track index, otherwise this
        // throws.
        this.playlist = playlists.get(playlistId);
        this.index = index;
        this.audioCache = audioCache;
        String location = locationOf(this, playlist.tracks.get(index));
        // reset returns the player to idle, where setDataSource is allowed whatever state it was
        // in before.
        player.reset();
        try {
            // The cache file is used only once its entry is flagged complete. The resolved URL is
            // the cache key.
            player.setDataSource(audioCache != null && audioCache.isInCache(location)
                    ? audioCache.getFilePath(location) : location);
            // Returns at once; onPrepared starts playback and notifies the screen.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    AudioItem playingTrack() {
        return playlist == null ? null : playlist.tracks.get(index);
    }

    AudioItem nextTrack() {
        return playlist == null || index + 1 >= playlist.tracks.size() ? null : playlist.tracks.get(index + 1);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        if (trackListener != null) {
            trackListener.run();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playback stops after the last track. Each next track reuses the cache passed to the
        // previous play call.
        if (nextTrack() != null) {
            play(playlist.id, index + 1, audioCache);
        }
    }
}

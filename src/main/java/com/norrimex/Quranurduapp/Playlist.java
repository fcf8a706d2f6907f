package com.norrimex.Quranurduapp;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
final class Playlist {

    final String id;
    final String title;
    String author;
    String category;
    String artwork;
    /** The location that relative track files are resolved against. */
    String baseLocation;
    String description;
    String copyright;
    String album;
    /**
     * The list itself is never replaced; reading and building only add to it.
     */
    final List<AudioItem> tracks;

    Playlist(String id, String title) {
        this(id, title, new ArrayList<AudioItem>());
    }

    /**
     * Reached only through the two-argument constructor, which always passes a new list.
     */
    private Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
    }

    /**
     * A playlist in a private app file: a header line (save time and metadata), then one line per
     * track. The header is read on its own, so a stale file is refused before its tracks are read.
     */
    static final class PlaylistFile {

        enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a read between tracks. */
        volatile LoaderState state = LoaderState.PENDING;

        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;

        /**
         * Null until readHeader runs or the saving constructor sets it; readPlaylist and save both
         * use it.
         */
        private Playlist playlist;
        /**
         * Set by readHeader and reused by readPlaylist, so the header must be read first.
         */
        private String filename;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Keeps a cancel that arrived from another thread. */
        private void setState(LoaderState newState) {
            // Once CANCELLED, no later step moves the state on, so FINISHED or FAILED never hides
            // a cancel.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the save time and metadata; the tracks wait for readPlaylist. A missing file
         * throws FileNotFoundException.
         */
        void readHeader(Context context, String filename) throws IOException {
            this.filename = filename;
            setState(LoaderState.RUNNING);
            try (BufferedReader reader = open(context)) {
                String line = reader.readLine();
                if (line == null) {
                    // An empty file fails like a broken one, with state FAILED.
                    throw new EOFException(filename);
                }
                JSONObject header = new JSONObject(line);
                // getLong throws when timestamp is missing, so such a header fails; every other
                // key is optional and defaults to null.
                timestamp = header.getLong("timestamp");
                playlist = new Playlist(header.optString("id", null), header.optString("title", null));
                playlist.author = header.optString("author", null);
                playlist.category = header.optString("category", null);
                playlist.artwork = header.optString("artwork", null);
                playlist.baseLocation = header.optString("baseLocation", null);
                playlist.description = header.optString("description", null);
                playlist.copyright = header.optString("copyright", null);
                playlist.album = header.optString("album", null);
                // Back to PENDING, because the tracks are still unread.
                setState(LoaderState.PENDING);
            } catch (IOException | JSONException e) {
                // Both kinds set FAILED and reach the caller as an IOException.
                throw failed(e);
            }
        }

        /** Reads the tracks after the header; null when cancelled between tracks. */
        Playlist readPlaylist(Context context) throws IOException {
            // readHeader must run first: it sets the file name and the playlist that the tracks
            // are added to.
            setState(LoaderState.RUNNING);
            try (BufferedReader reader = open(context)) {
                // Skips the header line, which readHeader already parsed.
                reader.readLine();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // A cancel after the last line is not seen here; the state stays CANCELLED but
                    // the playlist is still returned.
                    if (isCancelled()) {
                        return null;
                    }
                    // Missing keys become null fields, so a track line of {} still gives an
                    // AudioItem.
                    JSONObject track = new JSONObject(line);
                    playlist.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("location", null), track.optString("description", null),
                            track.optString("userName", null), track.optString("type", null)));
                }
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
            setState(LoaderState.FINISHED);
            return playlist;
        }

        /** Writes the playlist with the current time as its save time. */
        void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // Taken before writing, so the save time marks the start of the save, not its end.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any file of that name rather than appending to it.
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // One JSON object per line: newlines inside values are escaped, so a value cannot
                // split a line; a null field is left out and reads back as null.
                writer.write(new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("category", playlist.category).put("artwork", playlist.artwork)
                        .put("baseLocation", playlist.baseLocation).put("description", playlist.description)
                        .put("copyright", playlist.copyright).put("album", playlist.album) + "\n");
                for (AudioItem item : playlist.tracks) {
                    writer.write(new JSONObject().put("title", item.title).put("location", item.location)
                            .put("description", item.description).put("userName", item.userName)
                            .put("type", item.type) + "\n");
                }
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
            setState(LoaderState.FINISHED);
        }

        private IOException failed(Exception e) {
            setState(LoaderState.FAILED);
            // JSONException is wrapped, so callers only handle IOException.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        private BufferedReader open(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
        }
    }

    /**
     * Makes a playlist from parallel arrays of track files, titles, descriptions and types, with
     * the metadata set on it.
     */
    static final class PlaylistBuilder {

        private enum BuilderState { PENDING, RUNNING, FINISHED, CANCELLED }

        private volatile BuilderState state = BuilderState.PENDING;

        private final Playlist playlist;

        String author;
        String category;
        String artwork;
        /** A track file that is not an absolute URL is resolved against this location. */
        String baseLocation;
        String description;
        String copyright;
        String album;

        PlaylistBuilder(String id, String title) {
            playlist = new Playlist(id, title);
        }

        boolean isPending() {
            return state == BuilderState.PENDING;
        }

        boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        /** Stops addTracks before its next track; may be called from another thread. */
        void cancel() {
            state = BuilderState.CANCELLED;
        }

        /** One AudioItem per file, each given the playlist's author. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before this call keeps the state CANCELLED, and no track is added.
            if (!isCancelled()) {
                state = BuilderState.RUNNING;
            }
            // Indexed by files, so titles, descriptions and trackTypes must be at least as long as
            // files.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // With base "a/b/list" and file "c.mp3" the location is "a/b/c.mp3"; a file that
                // is an absolute URL is kept as is. An invalid file string makes resolve throw
                // IllegalArgumentException.
                String location = baseLocation == null ? files[i] : URI.create(baseLocation).resolve(files[i]).toString();
                // The author and baseLocation are read as tracks are added, so they must be set
                // before this call.
                playlist.tracks.add(new AudioItem(titles[i], location, descriptions[i], author, trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns the same instance on every call; it carries only the tracks that addTracks
         * added.
         */
        Playlist build() {
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.baseLocation = baseLocation;
            playlist.description = description;
            playlist.copyright = copyright;
            playlist.album = album;
            // A cancelled build still returns the playlist, with the tracks added before the
            // cancel.
            if (!isCancelled()) {
                state = BuilderState.FINISHED;
            }
            return playlist;
        }
    }
}

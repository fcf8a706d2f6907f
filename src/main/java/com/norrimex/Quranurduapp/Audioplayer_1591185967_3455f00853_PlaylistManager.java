/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, reporting each step
 * through a PlaylistStatus and through local broadcasts. Each status is kept both in a field and
 * in private SharedPreferences, so the static helpers can answer progress queries without binding
 * to the service. A load reads a file header, rejects stale files, reads the playlist and stores
 * it in the static loadedPlaylist. An expand rebuilds that playlist from four string-array
 * resources and can then save it; a save writes loadedPlaylist to a file. Cancel requests are
 * caught in onStartCommand and set flags that the worker checks between steps.
 */
package com.norrimex.Quranurduapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it queues requests and runs them one at a time on a single worker thread,
 * stopping itself when the queue is empty.
 */
public class Audioplayer_1591185967_3455f00853_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below begins with this prefix, which getActionPrefix
     * returns.
     */
    private static final String ACTION_PREFIX = "com.norrimex.Quranurduapp.Audioplayer_1591185967_3455f00853.PlaylistManager.";
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
    private static final String ACTION_LOAD = "com.norrimex.Quranurduapp.Audioplayer_1591185967_3455f00853.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.norrimex.Quranurduapp.Audioplayer_1591185967_3455f00853.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.norrimex.Quranurduapp.Audioplayer_1591185967_3455f00853.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.norrimex.Quranurduapp.Audioplayer_1591185967_3455f00853.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norrimex.Quranurduapp.Audioplayer_1591185967_3455f00853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.norrimex.Quranurduapp.Audioplayer_1591185967_3455f00853.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they do not begin with
     * ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.norrimex.Quranurduapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.norrimex.Quranurduapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norrimex.Quranurduapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norrimex.Quranurduapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile; it is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last setStatus value; broadcastError and the not-loaded broadcast send
     * its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is set after a successful load or
     * expand and is read by expand, save and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1591185967_3455f00853_PlaylistManager() {
        super(Audioplayer_1591185967_3455f00853_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist; without this extra, onHandleIntent
     * would default to one day (86,400,000 ms).
     */
    static android.content.Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591185967_3455f00853_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes, giving UNKNOWN when nothing
     * is stored yet; a stored name that is not a PlaylistStatus constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        SharedPreferences sharedpreferences;
        PlaylistStatus playliststatus;
        playliststatus = PlaylistStatus.UNKNOWN;
        sharedpreferences = contextwrapper.getSharedPreferences("com.norrimex.Quranurduapp.Audioplayer_1591185967_3455f00853.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            if (sharedpreferences.contains("STATUS")) {
                playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", playliststatus.name()));
            }
        }
        return playliststatus;

    }

    /**
     * True only for LOADING or EXPANDING, as persisted by the worker.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        if (playliststatus != PlaylistStatus.LOADING) {
            if (playliststatus != PlaylistStatus.EXPANDING) {
                return false;
            }
        }
        return true;

    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        if (playliststatus != PlaylistStatus.SAVING) {
            if (playliststatus != PlaylistStatus.EXPANDING) {
                return false;
            }
        }
        return true;

    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;


    }

    /**
     * Updates both the field and the persisted copy so that broadcasts and the static query
     * helpers report the same value.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void saveStatus(String key, PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences;
        sharedpreferences = getSharedPreferences("com.norrimex.Quranurduapp.Audioplayer_1591185967_3455f00853.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(key, playliststatus.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on to its next step or broadcast.
                editor.commit();
            }
        }

    }

    /**
     * Returns null for a stale file, a header read that is cancelled or fails without throwing, a
     * missing file, or an IO error. In the cancelled or failed case no status is set here, so the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist;
        playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before the header, so the age is measured from when this load
                // began.
                long now = System.currentTimeMillis();
                playlistLoader.readHeader(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age is 90,000,000, so the file is STALE; a timestamp 5,000 ms after
                    // now gives an age of -5,000, also STALE.
                    long age = now - playlistLoader.timestamp;
                    // With a positive maximum age, files that are too old or dated in the future are rejected
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // FRESH is set and AudioService is told before the playlist is returned, so
                    // onHandleIntent broadcasts only after both have happened.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException filenotfoundexception) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;


    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
     * broadcast. Otherwise playlistLoader is replaced by a writer for this playlist, which
     * onStartCommand's cancel can reach but onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Only the filename is known here, so the playlist id extra is omitted.
        broadcastError(filename, null);
        return;


    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norrimex.Quranurduapp.Audioplayer_1591185967_3455f00853.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norrimex.Quranurduapp.PlaylistManager.extra.FILENAME", filename);
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The STATUS extra always carries the current status, so callers set the failing status first;
     * FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.norrimex.Quranurduapp.Audioplayer_1591185967_3455f00853.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norrimex.Quranurduapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.norrimex.Quranurduapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.norrimex.Quranurduapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that it exists before any queued intent reaches onHandleIntent, where
        // every broadcast uses it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless the status is SAVING; a pending
        // or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String playlistId = "";
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a request with no
                // filename is briefly reported as loading.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day (24 * 60 * 60 * 1000 = 86,400,000 ms) when the extra is
                // absent; createLoadIntent always supplies 0.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename != null) && (!"".equals(filename))) {
                    // This local shadows the static field, which changes only through
                    // setLoadedPlaylist further down.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // The checks run in order: the service-wide cancel flag, then a cancelled
                    // loader, then a cancelled expander. Any of them falls through to
                    // CANCELLED_LOADING and an error broadcast; otherwise exactly one of the
                    // loaded or not-loaded broadcasts is sent, and the method returns.
                    if (!cancelled) {
                        if (playlistLoader != null && playlistLoader.isCancelled()) {
                        } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        } else {
                            if (loadedPlaylist != null) {
                                if (loadedPlaylist != null) {
                                    Intent loadedIntent = new Intent();
                                    loadedIntent.setAction("com.norrimex.Quranurduapp.Audioplayer_1591185967_3455f00853.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                                    // The static playlist is replaced before the broadcast goes
                                    // out, so a receiver calling getLoadedPlaylist gets the new
                                    // one.
                                    Audioplayer_1591185967_3455f00853_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                                    loadedIntent.putExtra("com.norrimex.Quranurduapp.PlaylistManager.extra.FILENAME", filename);
                                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                    broadcaster.sendBroadcast(loadedIntent);
                                }
                            } else {
                                // The STATUS extra tells why nothing was loaded: STALE, NOT_FOUND,
                                // ERROR_LOADING, or still LOADING when the header read reported
                                // failure.
                                Intent notLoadedIntent = new Intent();
                                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                notLoadedIntent.addCategory(CATEGORY_DEFAULT);
                                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcaster.sendBroadcast(notLoadedIntent);
                            }
                            return;
                        }
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist sourcePlaylist;
                Resources resources;
                boolean saveAfterExpanding;
                // Expansion starts from the static loadedPlaylist, so a load or an earlier expand
                // must have set it; otherwise the result is ERROR_EXPANDING with no id in the
                // broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // An absent resource id stays 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, and is
                    // then rejected inside savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } else {
                        saveAfterExpanding = false;
                    }
                    Playlist playlist;
                    // The cancel flag is checked once here, before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        playlist = null;
                        if (sourcePlaylist != null) {
                            resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                                if (playlistExpander != null) {
                                    String[] expandedFiles = resources.getStringArray(filesResId);
                                    String[] expandedTitles = resources.getStringArray(titlesResId);
                                    String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.artwork = sourcePlaylist.artwork;
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.copyright = sourcePlaylist.copyright;
                                    playlist = playlistExpander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after the build because a cancel from onStartCommand can arrive
                    // while the build is running; the built playlist is then discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // The steps run in order: the EXPANDED status, the AudioService notice, the
                    // static playlist swap, the broadcast, and then an optional save. A failed
                    // save therefore leaves ERROR_SAVING after a successful expand broadcast.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(CATEGORY_DEFAULT);
                            Audioplayer_1591185967_3455f00853_PlaylistManager.setLoadedPlaylist(playlist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and writes the static loadedPlaylist; a null
                // playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy. The cancel intent is still passed to super, so it is queued and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent only sees requests one at a time on the worker thread
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader is cancelled by writing its state directly, while the expander is
                // cancelled through its own cancel method.
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any expander that is still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

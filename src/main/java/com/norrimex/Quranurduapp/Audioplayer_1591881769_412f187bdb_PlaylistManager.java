/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * announcing each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in a shared-preferences file, so other components can poll progress through the static
 * read helpers. The playlist being worked on lives in a static field: the loaded and expanded
 * broadcasts set it, and the expand and save actions read it. Cancel requests are caught on the
 * main thread in onStartCommand, which flags cancellation and stops the loader or expander that is
 * running.
 */
package com.norrimex.Quranurduapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.norrimex.Quranurduapp.Playlist.PlaylistBuilder;
import com.norrimex.Quranurduapp.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1591881769_412f187bdb_PlaylistManager extends IntentService {

    /**
     * One prefix is shared by the request actions and the broadcast actions, so all of them stay
     * in this component's namespace.
     */
    public static final String ACTION_PREFIX =
            "com.norrimex.Quranurduapp.Audioplayer_1591881769_412f187bdb.PlaylistManager.";

    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent. CANCEL takes effect in
     * onStartCommand, before it is queued.
     */
    public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent with LocalBroadcastManager, so only receivers registered in the same process
     * see them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"  ;
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys for both requests and broadcasts. EXTRA_STATUS carries a PlaylistStatus name, as
     * written by status.name().
     */
    public static final String EXTRA_FILENAME = "com.norrimex.Quranurduapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.norrimex.Quranurduapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norrimex.Quranurduapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.norrimex.Quranurduapp.PlaylistManager.extra.STATUS";

    /**
     * Replaced by every load and every save. onStartCommand and onDestroy cancel it by writing its
     * state directly, so they act on whichever file operation ran last.
     */
    private PlaylistFile playlistLoader;
    private PlaylistBuilder playlistExpander;

    // The status can be read from a shared prefs file
    private volatile PlaylistStatus status;

    /**
     * Assigned in onCreate. Every broadcast method uses it, so they rely on onCreate having run
     * first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile. Nothing clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    // The currently loaded playlist
    static private Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The static field outlives any one service instance. Expand and save read it, while the
     * loaded and expanded broadcasts and setCurrentPlaylist write it.
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1591881769_412f187bdb_PlaylistManager.currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591881769_412f187bdb_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Intent to schedule loading of the given file
     *
     * @param filename Name of playlist to load
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent loadIntent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1591881769_412f187bdb_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which only applies
        // when the age limit is above zero. A file of any age is therefore accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public Audioplayer_1591881769_412f187bdb_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audioplayer_1591881769_412f187bdb_PlaylistManager");

        // Only the field is set here. The preferences file keeps the last status written until
        // setStatus is first called.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel can reach the loader or expander while
        // onHandleIntent is still busy with an earlier request on the worker thread.
        if (null != intent) {
            if (ACTION_CANCEL.equals(intent.getAction()) ) {
                cancelled = true;
                if (null != playlistLoader) {
                    playlistLoader.state = PlaylistFile.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }

                // The cancel intent is still passed to super below, which queues it.
                // onHandleIntent then does nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the save in progress, so it is left alone here. The
        // expander is stopped whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent the request; its action selects loading, expanding or saving the playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent; there is no request to act on.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age is one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // An empty or null name fails at once. With a null name the error broadcast simply
            // leaves out EXTRA_FILENAME.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return ;
            }
            // loadPlaylist sets STALE, NOT_FOUND, FRESH or ERROR_LOADING itself. If the header
            // read fails or is cancelled, it leaves LOADING in place.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins over any result and overwrites the status that loadPlaylist set.
            // An expander cancelled by an earlier request in this instance also counts.
            if (cancelled
                    || (null != playlistLoader && playlistLoader.isCancelled())
                    || (null != playlistExpander && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                broadcastPlaylistLoaded(playlist,filename);
            } else {
                // The status left by loadPlaylist, for example STALE, goes out in EXTRA_STATUS.
                broadcastPlaylistNotLoaded(filename);
            }
            return ;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static current playlist, so a load has to have succeeded
            // first.
            final Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // All four resource ids must be supplied. With the default 0, getStringArray throws
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty name blocks saving here. A null name gives !"".equals(null), which is
            // true, so the flag can still be set, and savePlaylist then rejects the null with
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;
            // If cancelled before the expansion starts, no expansion runs.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                newPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                // The order is: status EXPANDED, then AudioService is told, then the broadcast
                // makes newPlaylist current, then the optional save writes newPlaylist.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                broadcastPlaylistExpanded(newPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return ;
        }

        // The save uses whatever playlist is current. savePlaylist handles a null one.
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist playlist = getCurrentPlaylist();
            savePlaylist(playlist, filename);
            return;
        }

        // Cancellation has already taken effect in onStartCommand.
        if (ACTION_CANCEL.equals(action)) {
            // nothing to do
        }
    }

    // Broadcasters

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The static playlist is updated before sending, so receivers calling
            // getCurrentPlaylist see this one.
            Audioplayer_1591881769_412f187bdb_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The name of the status left by the load, such as STALE or NOT_FOUND, tells receivers why
        // nothing was loaded.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the loaded one as current before receivers are told.
            Audioplayer_1591881769_412f187bdb_PlaylistManager.currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is always included. The file name and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    // Loader and expander

    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        // Stored in the field so that onStartCommand and onDestroy can cancel this read.
        playlistLoader = new PlaylistFile();
        if (playlistLoader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The clock is read before the header, so the age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            playlistLoader.readHeader(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                return null;
            }

            // For example, with a limit of 86,400,000 ms and a header written 90,000,000 ms
            // earlier, the age exceeds the limit and the result is STALE. A timestamp in the
            // future gives a negative age, which is also STALE.
            final long age = now - playlistLoader.timestamp;
            if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The full playlist is read only after the header passes the age check.
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private Playlist expandPlaylist(Playlist playlist,
                                    final int filesResId,
                                    final int titlesResId,
                                    final int descriptionsResId,
                                    final int trackTypesResId) {
        Playlist newPlaylist = null;
        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // The builder keeps the playlist's id and title, and the fields below copy the
                // rest of its metadata. The tracks come only from the four resource arrays.
                playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
                if (playlistExpander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId) ;
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    playlistExpander.description = playlist.description;
                    playlistExpander.artwork = playlist.artwork;
                    playlistExpander.author = playlist.author;
                    playlistExpander.category = playlist.category;

                    newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Validation sends its own error broadcast, because callers from both the save and expand
        // paths do not check the result.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return ;
        }

        // The status is set again because the expand path reaches here with status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds the save. Because status is SAVING, onDestroy will not cancel
        // it.
        playlistLoader = new PlaylistFile(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Status

    private void setStatus(PlaylistStatus playlistStatus) {
        // The field feeds the broadcasts' EXTRA_STATUS, and the preferences copy feeds the static
        // readers in other components.
        status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }


    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = null;

        // The preferences file name must match the one in putStatus.
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences("com.norrimex.Quranurduapp.Audioplayer_1591881769_412f187bdb.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The default is never used because contains was checked. valueOf relies on the stored
            // string being a PlaylistStatus name, which is what putStatus writes.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            playlistStatus = PlaylistStatus.UNKNOWN;
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true iff status is {@code PlaylistStatus.LOADING} or {@code PlaylistStatus.EXPANDING}
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.norrimex.Quranurduapp.Audioplayer_1591881769_412f187bdb.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the new status is readable
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }
}

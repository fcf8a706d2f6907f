package com.norrimex.Quranurduapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves the app's default playlist on one worker thread,
 * one intent at a time. Progress is kept in a volatile status that is also written to shared
 * preferences, and results go out as local broadcasts.
 */
public class Audioplayer_1591880767_96988fe242_PlaylistManager extends IntentService {
    /**
     * An action for loading the list of default tracks for the application.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** An action for saving the list of default tracks for the application. */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** An action for building the list of default tracks for the application. */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** An action to cancel loading or expanding. */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** A broadcast for when the list of default tracks for the application is loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** A broadcast for when the list of default tracks for the application is not loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** A broadcast for when the list of default tracks for the application is saved. */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** A broadcast for when the list of default tracks is expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** A broadcast for when loading, saving, or expanding the playlist encounters an error. */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Number of milliseconds in a day. */
    private static final long MILLISEC_IN_A_DAY = 24L * 60L * 60L * 1000L;

    /** A name for shared preferences. */
    private static final String SHARED_PREFS_NAME = "com.norrimex.Quranurduapp.Audioplayer_1591880767_96988fe242.PlaylistManager";
    /** A key for shared preferences to store the current status. */
    private static final String PREF_STATUS = "STATUS";

    /**
     * A key to store and retrieve filename in the extras for the launching intent for this service.
     */
    public static final String KEY_FILENAME = "com.norrimex.Quranurduapp.PlaylistManager.extra.FILENAME";
    /**
     * A key to store and retrieve an ID of the playlist that we are expanding.
     */
    public static final String KEY_PLAYLIST_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.PLAYLIST_ID";
    /** A key to store and retrieve the maximum allowable age of the playlist file. */
    private static final String KEY_MAX_AGE_MILLISECS = "com.norrimex.Quranurduapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** A key to store and retrieve the status. */
    public static final String KEY_STATUS = "com.norrimex.Quranurduapp.PlaylistManager.extra.STATUS";
    /** A key to store and retrieve other parameters for building the playlist. */
    public static final String KEY_FILES_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.FILES_RES_ID";
    /** A key to store and retrieve other parameters for building the playlist. */
    public static final String KEY_TITLES_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.TITLES_RES_ID";
    /** A key to store and retrieve other parameters for building the playlist. */
    public static final String KEY_DESCRIPTIONS_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** A key to store and retrieve other parameters for building the playlist. */
    public static final String KEY_TRACK_TYPES_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** A key to store and retrieve other parameters for building the playlist. */
    public static final String KEY_SAVE_AFTER_EXPANDING = "com.norrimex.Quranurduapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The current status of this background task. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set to true to cancel loading. */
    private volatile boolean cancelled;
    /** Used to broadcast when the playlist is loaded. */
    private LocalBroadcastManager broadcaster;

    /** An object to load the list of default tracks for this application. Only one instance. */
    private volatile Playlist.PlaylistFile loader;

    /** An object to expand the list of default tracks for this application. Only one instance. */
    private volatile Playlist.PlaylistBuilder expander;

    /** The current playlist that was loaded. */
    private static Playlist currentPlaylist;

    /**
     * Creates the service with a named worker thread.
     */
    public Audioplayer_1591880767_96988fe242_PlaylistManager () {
        super( "Audioplayer_1591880767_96988fe242_PlaylistManager" );
    }

    /**
     * A static method rather than a field, because the static action constants above are built
     * from it during class initialisation.
     */
    public static String getActionPrefix () {
        return "com.norrimex.Quranurduapp.Audioplayer_1591880767_96988fe242.PlaylistManager.";
    }

    /**
     * Creates an intent for sending the file to load.
     * @param context       The calling activity
     * @param fileNameToLoad The name of the file that contains the list of default tracks for the
     *                      application.
     * @return The intent for sending the file to load.
     */
    static Intent createLoadIntent ( final Context context, final String fileNameToLoad ) {
        final Intent intent = new Intent( ACTION_LOAD, null, context,
                                    Audioplayer_1591880767_96988fe242_PlaylistManager.class );
        intent.putExtra( KEY_FILENAME, fileNameToLoad );
        // A value of 0 turns off the age check in loadPlaylist, so a file created through this
        // intent is never reported as STALE.
        intent.putExtra( KEY_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Loads the playlist for this application from the specified filename.
     * @param fileNameToLoad The filename to load.
     * @param maxTimeDiff    The maximum difference allowed between the time the file was created
     *                      and the current time. 0 indicates load the file and ignore timestamp.
     * @return The playlist for this application loaded from the specified filename.
     */
    private Playlist loadPlaylist ( final String fileNameToLoad, long maxTimeDiff ) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if ( loader != null ) {
            try {
                // The time is taken before load() runs, so a slow load never makes the file look
                // older than it is.
                final long createTime = System.currentTimeMillis();
                loader.readHeader( this, fileNameToLoad );
                if ( !loader.isCancelled() && !loader.isFailed() ) {
                    final long timeDiff = createTime - loader.timestamp;
                    // A negative difference means the file's timestamp lies in the future, and
                    // that counts as stale too. For example, with a maximum of 86,400,000 ms, a
                    // file 90,000,000 ms old is STALE. It stays null, so onHandleIntent sends
                    // PLAYLIST_NOT_LOADED.
                    if ( maxTimeDiff > 0L && ( timeDiff < 0 || timeDiff > maxTimeDiff ) ) {
                        setStatus( PlaylistStatus.STALE );
                    } else {
                        playlist = loader.readPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch ( final FileNotFoundException fnf ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( final IOException io ) {
                io.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Reads the current status from the last time the service last ran.
     * @param context The calling context.
     * @return The current status from the last time the service last ran.
     */
    static PlaylistStatus readStatus ( final ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences( SHARED_PREFS_NAME,
                                                                      Context.MODE_PRIVATE );
        if ( prefs != null && prefs.contains( PREF_STATUS ) ) {
            // valueOf throws if the stored name is no longer a PlaylistStatus constant, so
            // renaming an enum value breaks status reads saved by older runs.
            status = PlaylistStatus.valueOf( prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    /**
     * Sets the current playlist that is loaded.
     * @param currentPlaylist The current playlist that is loaded.
     */
    static void setCurrentPlaylist ( final Playlist currentPlaylist ) {
        Audioplayer_1591880767_96988fe242_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the specified playlist to the specified file.
     * @param currentPlaylist The playlist to save.
     * @param fileNameToSave  The file to save to.
     */
    private void savePlaylist ( final Playlist currentPlaylist, final String fileNameToSave ) {
        if ( currentPlaylist == null || fileNameToSave == null || "".equals( fileNameToSave ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            // The error broadcast reads the status field, so setStatus must run first for the
            // broadcast to carry ERROR_SAVING.
            broadcastError( fileNameToSave, null );
        } else {
            setStatus( PlaylistStatus.SAVING );
            // This replaces the loader, so onDestroy and the cancel path see the saving file
            // object instead of the last loading one.
            loader = new Playlist.PlaylistFile( currentPlaylist );
            if ( loader != null ) {
                try {
                    loader.save( this, fileNameToSave );
                    setStatus( PlaylistStatus.SAVED );
                    broadcastPlaylistSaved( fileNameToSave );
                } catch ( final IOException io ) {
                    io.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( fileNameToSave, null );
                }
            }
        }
    }

    /**
     * Sets the status and also persists it in the shared preferences in order to be checked when
     * the application is restarted.
     * @param status The current status.
     */
    private void setStatus ( final PlaylistStatus status ) {
        this.status = status;
        // commit() writes synchronously on the calling thread. Readers that use readStatus from
        // other contexts see the change only after this write.
        putStatus( PREF_STATUS, status );
    }

    /**
     * Sends a broadcast that the specified playlist file was saved.
     * @param filename The file that was saved.
     */
    private void broadcastPlaylistSaved ( final String filename ) {
        final Intent serviceIntent = new Intent();
        serviceIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
        serviceIntent.putExtra( KEY_FILENAME, filename );
        broadcaster.sendBroadcast( serviceIntent );
    }

    /**
     * Sets the value of the status in the shared preferences.
     * @param key    The key of the status in SharedPreferences.
     * @param status The current status.
     */
    private void putStatus ( final String key, final PlaylistStatus status ) {
        final SharedPreferences prefs = getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
        SharedPreferences.Editor prefsEditor = null;
        if ( prefs != null ) {
            prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString( key, status.name() );
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends a broadcast that an error has occurred.
     * @param filename The file that was loaded.
     * @param playlistIdExpanded The ID of the playlist that was expanded.
     */
    private void broadcastError ( final String filename, final String playlistIdExpanded ) {
        final Intent serviceIntent = new Intent();
        serviceIntent.setAction( BROADCAST_ERROR );
        serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // KEY_STATUS always reflects the current field, so callers must set the status before
        // broadcasting.
        serviceIntent.putExtra( KEY_STATUS, status.name() );
        if ( filename != null ) {
            serviceIntent.putExtra( KEY_FILENAME, filename );
        }
        if ( playlistIdExpanded != null ) {
            serviceIntent.putExtra( KEY_PLAYLIST_ID, playlistIdExpanded );
        }
        broadcaster.sendBroadcast( serviceIntent );
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Returns true if the status indicates that expansion is in progress.
     * @param context The application context.
     * @return True if the status indicates that expansion is still in progress.
     */
    static boolean isExpanding ( final ContextWrapper context ) {
        // This is the persisted status, not the live field. If the process died in the middle of a
        // task, the status stays EXPANDING until a later run overwrites it.
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the status indicates that loading or expansion is in progress.
     * @param context The application context.
     * @return True if the status indicates that loading or expansion is still in progress.
     */
    static boolean isLoadingOrExpanding ( final ContextWrapper context ) {
        final PlaylistStatus savedStatus = readStatus( context );
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the status indicates that saving or expansion is in progress.
     * @param context The application context.
     * @return True if the status indicates that saving or expansion is still in progress.
     */
    static boolean isSavingOrExpanding ( final ContextWrapper context ) {
        final PlaylistStatus savedStatus = readStatus( context );
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy () {
        // A load is only cancelled when no save is under way, so destroying the service never
        // interrupts a file being written.
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent ( final Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );

                final String fileNameToLoad = intent.getStringExtra( KEY_FILENAME );
                // If the extra is missing, the age limit defaults to one day. createLoadIntent
                // always passes 0 instead.
                long maxTimeDiff = intent.getLongExtra( KEY_MAX_AGE_MILLISECS, MILLISEC_IN_A_DAY );
                Playlist playlist = null;
                if ( fileNameToLoad == null || "".equals( fileNameToLoad ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileNameToLoad, null );
                } else {
                    playlist = loadPlaylist( fileNameToLoad, maxTimeDiff );
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if ( cancelled
                        || ( loader != null && loader.isCancelled() )
                        || ( expander!= null && expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( fileNameToLoad, null );
                    } else if ( playlist != null ) {
                        if ( playlist != null ) {
                            final Intent serviceIntent = new Intent();
                            serviceIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                            serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // currentPlaylist is updated before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new list.
                            currentPlaylist = playlist;
                            serviceIntent.putExtra( KEY_FILENAME, fileNameToLoad );
                            serviceIntent.putExtra( KEY_PLAYLIST_ID, playlist.id );
                            broadcaster.sendBroadcast( serviceIntent );
                        }
                    } else {
                        //broadcast status of the load if not loaded
                        final Intent serviceIntent = new Intent();
                        serviceIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        serviceIntent.putExtra( KEY_STATUS, status.name() );
                        serviceIntent.putExtra( KEY_FILENAME, fileNameToLoad );
                        broadcaster.sendBroadcast( serviceIntent );
                    }
                }
            } else if ( ACTION_EXPAND.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                Playlist playlist = null;
                if ( currentPlaylist != null ) {
                    // The id is captured before currentPlaylist is replaced, so the error
                    // broadcasts below name the playlist that was being expanded.
                    final String playlistIdToExpand = currentPlaylist.id;
                    // A resource id of 0 is not a valid resource, so getStringArray will throw if
                    // the caller left out any of these four extras.
                    final int filesResId = intent.getIntExtra( KEY_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( KEY_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( KEY_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( KEY_TRACK_TYPES_RES_ID, 0 );
                    final String filenameToSave = intent.getStringExtra( KEY_FILENAME );
                    // A missing filename (null) still passes this test. savePlaylist then rejects
                    // it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals( filenameToSave ) && intent.getBooleanExtra( KEY_SAVE_AFTER_EXPANDING, false );
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, currentPlaylist.id );
                        return;
                    } else if ( currentPlaylist != null ) {
                        final Resources res = getResources();
                        if ( res != null ) {
                            expander = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.title );
                            if ( expander != null ) {
                                final String[] files = res.getStringArray( filesResId );
                                final String[] titles = res.getStringArray( titlesResId );
                                final String[] descriptions = res.getStringArray( descriptionsResId );
                                final String[] trackTypes = res.getStringArray( trackTypesResId );
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.author = currentPlaylist.author;
                                expander.baseLocation = currentPlaylist.baseLocation;
                                playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistIdToExpand );
                    } else if ( playlist != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        AudioService.onPlaylistExpanded(playlist);
                        if ( playlist != null ) {
                            final Intent serviceIntent = new Intent();
                            serviceIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = playlist;
                            serviceIntent.putExtra( KEY_PLAYLIST_ID, playlist.id );
                            broadcaster.sendBroadcast( serviceIntent );
                        }
                        if ( saveAfterExpanding ) {
                            // This saves the expanded list and leaves the status at SAVED or
                            // ERROR_SAVING, overwriting EXPANDED.
                            savePlaylist( playlist, filenameToSave );
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistIdToExpand );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( ACTION_SAVE.equals( action ) ) {
                setStatus( PlaylistStatus.SAVING );
                final String fileNameToSave = intent.getStringExtra( KEY_FILENAME );
                savePlaylist( currentPlaylist, fileNameToSave );
            } else if ( ACTION_CANCEL.equals( action ) ) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
	public int onStartCommand ( final Intent intent, final int flags, final int startId ) {
        if ( intent != null ) {
            // Cancel is handled here on the main thread, because onHandleIntent runs intents one
            // after another and would only reach a cancel after the running task finished. The
            // flags are volatile so the worker thread sees them.
            if ( ACTION_CANCEL.equals( intent.getAction() ) ) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // Calling stopSelf triggers onDestroy, which cancels the loader and expander again
                // if they are still active.
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

}

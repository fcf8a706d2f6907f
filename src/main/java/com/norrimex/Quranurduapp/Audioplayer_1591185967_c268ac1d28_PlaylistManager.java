/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is written to shared
 * preferences as well as to a field, so the static readers can query progress from any Context
 * without a service instance. The static currentPlaylist is what links the steps: a successful
 * load or expand replaces it, and expand and save both work from it, so one of those (or
 * setCurrentPlaylist) must come first. Cancel requests take effect in onStartCommand on the main
 * thread, which flags the running loader or expander that the worker is polling.
 */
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

public class Audioplayer_1591185967_c268ac1d28_PlaylistManager extends IntentService {
	
	// Action names understood by this service:
	private static final String ACTION_PREFIX = "com.norrimex.Quranurduapp.Audioplayer_1591185967_c268ac1d28.PlaylistManager.";
	private static final String ACTION_LOAD		 	 	= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND		 	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE			 	= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL		 	= ACTION_PREFIX + "action.CANCEL";
	
	// Various extras for Intents:
	private static final String EXTRA_FILENAME   	 	= "com.norrimex.Quranurduapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID		= "com.norrimex.Quranurduapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.norrimex.Quranurduapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norrimex.Quranurduapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID		= "com.norrimex.Quranurduapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID		= "com.norrimex.Quranurduapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norrimex.Quranurduapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS 			 = "com.norrimex.Quranurduapp.PlaylistManager.extra.STATUS";
	
	// Broadcast actions:
	private static final String BROADCAST_PREFIX = "com.norrimex.Quranurduapp.Audioplayer_1591185967_c268ac1d28.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Static, so it outlives any one service instance; the loaded and expanded broadcasts set it
	 * just before they are sent, and expand and save read it as their input.
	 */
	private static Playlist currentPlaylist = null;

	// Shared preferences in which the current status is persisted:
    private static final String PREFERENCES_NAME = "com.norrimex.Quranurduapp.Audioplayer_1591185967_c268ac1d28.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the reader during a load and the writer during a save, so a cancel or onDestroy acts
	 * on whichever operation ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;

	// Broadcast manager used to communicate with any activity:
	private LocalBroadcastManager broadcastManager;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1591185967_c268ac1d28_PlaylistManager() {
		super("Audioplayer_1591185967_c268ac1d28_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored value is the last status
	 * written by any instance, so it stays set after the service stops.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences savedStatus = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if( (savedStatus != null) && (savedStatus.contains(STATUS_KEY)) ) {
			result = PlaylistStatus.valueOf(savedStatus.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These checks read only the persisted status, not the instance field, which is why they are
	 * static and need just a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Create the broadcast manager used to communicate with other objects:
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the file writer, so it is left alone here and only a reader
		// is marked cancelled; the expander is cancelled regardless of status.
		if(status != PlaylistStatus.SAVING) {
			if( (loader != null) && (loader.isPending() || loader.isRunning()) ) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * without any limit on its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591185967_c268ac1d28_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check off, because loadPlaylist only compares ages when the maximum
		// is positive.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// An empty or missing name fails at once; broadcastError then sends no filename
				// extra when the name is null.
				if( (filename == null) || ("".equals(filename)) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                Playlist result = loadPlaylist(filename, maxAge);
				// A result counts only if no cancel flag is set on the service, the loader or an
				// expander still held from an earlier expand in this instance; otherwise it is
				// reported as CANCELLED_LOADING even if the file was read.
				if( (! cancelled) && ((loader == null) || (! loader.isCancelled()) ) &&
					((expander == null) || (! expander.isCancelled()) ) ) {
                    // A null result means stale, not found or an IO error; loadPlaylist has
                    // already set that status, so the not-loaded broadcast carries it in
                    // EXTRA_STATUS.
                    if(result != null) {
                        broadcastPlaylistLoaded(filename, result);
                    }
                    else {
                        broadcastPlaylistNotLoaded(filename);
                    }
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                }
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist result = null;
				String playlistId = null;
                // Read once into a local so the whole expansion works on one playlist even if the
                // static is replaced meanwhile.
                Playlist currentPl = currentPlaylist;

				if(currentPl != null) {
                    playlistId = currentPl.id;

					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for one that doesn't, and nothing here catches
					// it.
					final int filesReference = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesReference = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsReference = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesReference = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set the later
					// savePlaylist call reports ERROR_SAVING and a broadcast error.
					final boolean saveAfterExpanding = (! "".equals(saveFilename)) &&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPl.id);
						return;
					}
					else if(currentPl != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current one's id, title, description,
							// album, author and category, and gets its tracks from the four
							// parallel resource arrays.
							expander = new Playlist.PlaylistBuilder(currentPl.id, currentPl.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesReference);
								final String[] titles = resources.getStringArray(titlesReference);
								final String[] descriptions = resources.getStringArray(descriptionsReference);
								final String[] csvTrackTypes = resources.getStringArray(trackTypesReference);
								expander.description = currentPl.description;
								expander.album = currentPl.album;
								expander.author = currentPl.author;
								expander.category = currentPl.category;
								result = expander.addTracks(files, titles, descriptions, csvTrackTypes).build();
							}
						}
					}

					// A cancelled expander wins even when build produced a result, so a cancelled
					// expansion is never published.
					if( ((expander != null) && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(result != null) {
						// Order matters: AudioService is told first, the broadcast then makes the
						// result current, and only after that can the save overwrite the status
						// with SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						broadcastPlaylistExpanded(result);
						if(saveAfterExpanding) {
							savePlaylist(result, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none loaded, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field and the preference are always updated together; commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences appPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(appPreferences != null) {
            final SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            if(preferencesEditor != null) {
                preferencesEditor.putString(key, status.name());
                preferencesEditor.commit();
            }
        }
	}

	/**
	 * The status name lets receivers tell which step failed; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String uniqueId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(uniqueId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, uniqueId);
		}

        broadcastManager.sendBroadcast(intent);
	}

    private void broadcastPlaylistLoaded(String filename, Playlist result) {
        if(result != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending so a receiver that calls getCurrentPlaylist sees the loaded
            // playlist.
            currentPlaylist = result;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if(expandedPlaylist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
	}

	/**
	 * Reads only the header first to get the file's timestamp, and reads the full playlist only if
	 * the header passes the age check, so stale files are never parsed in full.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist result = null;

		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			try {
			    long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if(! loader.isCancelled() && ! loader.isFailed()) {
					// Example: with the one-day default of 86,400,000 ms and a timestamp
					// 90,000,000 ms ago, the age exceeds the limit, status becomes STALE and null
					// is returned, so the caller broadcasts PLAYLIST_NOT_LOADED.
					long age = now - loader.timestamp;
					// With a positive maximum age, files that are too old or dated in the future are stale
					if( (maxAgeInMilliseconds > 0) && ((age < 0) || (age > maxAgeInMilliseconds)) ){
                        setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The writer replaces the field, so a cancel request during the save marks this writer
		// cancelled through its state.
		loader = new Playlist.PlaylistFile(playlist);
		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}

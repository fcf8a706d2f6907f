/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist from string-array resources, or saving it, each requested by an action intent.
 * Results go out as local broadcasts. Every status change goes through setStatus, which also
 * stores it in private shared preferences, so the static helpers can report progress to other
 * components without binding to the service. The static loadedPlaylist holds the playlist that
 * load and expand produce and that save writes out. A cancel intent is caught in onStartCommand,
 * before it is queued, and flags the running file reader or builder.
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

public class Audioplayer_1591185967_4225d4c019_PlaylistManager extends IntentService {
	public Audioplayer_1591185967_4225d4c019_PlaylistManager() {
		super("Audioplayer_1591185967_4225d4c019_PlaylistManager");
	}

	/**
	 * Static, so it is shared by every instance and by setLoadedPlaylist and getLoadedPlaylist,
	 * and it outlives each service run; expand reads it as its source and save writes it out.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * These are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent; the load and expand branches check it before reporting a
	 * result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	private static final String PREFIX = "com.norrimex.Quranurduapp.Audioplayer_1591185967_4225d4c019.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.norrimex.Quranurduapp.Audioplayer_1591185967_4225d4c019.PlaylistManager";

	private static final String LOAD_ACTION = PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

	private static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.norrimex.Quranurduapp.PlaylistManager.extra.";
	private static final String PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a load intent carries no max-age extra: 86,400,000 ms is 24 hours.
	 * newLoadIntent always puts 0, which turns the age check off.
	 */
	private static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Reads the header first, so an out-of-date file is rejected before its tracks are parsed.
	 * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING for those outcomes; if the reader
	 * ends cancelled or failed without throwing, it returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String path, long maximumAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistFile != null) {
			PlaylistStatus failStatus;
			try {
				long currentTime = System.currentTimeMillis();
				playlistFile.readHeader(this, path);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = currentTime - playlistFile.timestamp;
					// Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
					// now, age exceeds the limit and the file is STALE. A timestamp in the future
					// gives a negative age and is also STALE. A limit of 0 or less skips the
					// check.
					if (maximumAgeMillisecs > 0L && (age < 0L || age > maximumAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent checks for
					// cancellation.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (final FileNotFoundException e) {
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failStatus);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty path is rejected up front and reported like a write
	 * failure: ERROR_SAVING plus an error broadcast carrying the path.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(path);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(path, null);
	}

	/**
	 * Keeps the in-memory status for the broadcasts and persists the same value for readStatus.
	 * commit writes synchronously, so a reader sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences statusPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (statusPreferences != null) {
			SharedPreferences.Editor statusEditor = statusPreferences.edit();
			if (statusEditor != null) {
				statusEditor.putString(statusKey, status.name());
				statusEditor.commit();
			}
		}
	}

	private void sendSavedBroadcast(String path) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(PLAYLIST_FILENAME, path);
		broadcaster.sendBroadcast(savedIntent);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which step failed and why.
		errorIntent.putExtra(PLAYLIST_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Builds a load request with a max age of 0, so the file is loaded however old its timestamp
	 * is.
	 */
	static Intent newLoadIntent(Context context, String path) {
		final Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audioplayer_1591185967_4225d4c019_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_FILENAME, path);
		loadIntent.putExtra(PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last status any
	 * instance wrote. That value persists after the service has stopped, so the helpers below work
	 * while it is not running.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (statusPreferences != null && statusPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String actionPrefix() {
		return PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1591185967_4225d4c019_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A playlist file in use for saving is left alone; only a load that is still pending or
		// running is marked cancelled. The builder is cancelled whatever the status is.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService delivers intents here one at a time on its worker thread, so a load, an expand
	 * and a save never overlap. Each of those branches reports its outcome by broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result: even a playlist that loaded is discarded,
					// and CANCELLED_LOADING is reported instead.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					// Only a successful load replaces the shared loadedPlaylist.
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1591185967_4225d4c019_PlaylistManager.loadedPlaylist = playlist;
							loadedIntent.putExtra(PLAYLIST_FILENAME, filename);
							loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
						return;
					}
					// The not-loaded broadcast carries the status that loadPlaylist set, so
					// receivers can tell a stale file from a missing or unreadable one.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(PLAYLIST_STATUS, this.status.name());
					notLoadedIntent.putExtra(PLAYLIST_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever playlist an earlier load, expand or
				// setLoadedPlaylist left. With none, it fails with ERROR_EXPANDING and sends no
				// id.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					String loadedPlaylistId = sourcePlaylist.id;
					// All four ids must name string arrays. The default 0 still reaches
					// getStringArray, which throws Resources.NotFoundException for an unknown id.
					int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
					String path = intent.getStringExtra(PLAYLIST_FILENAME);
					// A null path passes this test, so saving is then attempted, and savePlaylist
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(path) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the source's id and title and copies its
							// location, artwork, description and author; only the tracks come from
							// the resources.
							this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.baseLocation = sourcePlaylist.baseLocation;
								expander.artwork = sourcePlaylist.artwork;
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while tracks are being added makes the builder report
					// cancelled, and any built result is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, loadedPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out. The expanded
						// playlist replaces loadedPlaylist, so a later save writes it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1591185967_4225d4c019_PlaylistManager.loadedPlaylist = playlist;
							expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving runs inline on this thread after the expanded broadcast, so
						// receivers get EXPANDED before SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, path);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, loadedPlaylistId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
			} else if (SAVE_ACTION.equals(action)) {
				// Saves whatever loadedPlaylist holds; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(PLAYLIST_FILENAME));
				return;
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
				return;
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
	 * already in progress on the worker thread. The cancel intent is still passed on, and
	 * onHandleIntent later ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

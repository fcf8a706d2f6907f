/*
 * Tracks the state of downloadable audio items for one named cache file at a time, downloads
 * missing items and persists that state, as an Android service that hands the actual work to other
 * services. Client calls and start intents act on currentCache, the map for currentFileName.
 * Downloads go to FileDownloader, saves to AudioCacheSaver, loads and merges to AudioCacheLoader,
 * and downloads meant for a file that is no longer current go to AudioCacheUpdater. Four inner
 * receivers turn those services' local broadcasts into item statuses and AudioCache broadcasts for
 * the app. Maps are exchanged through a static registry keyed by file name, and the last running
 * download saves the map when changes are pending.
 */
package com.norrimex.Quranurduapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Static, so maps registered here outlive a destroyed service instance and a later instance
     * finds them through getCacheMap. It stays null until the first registerCacheMap call, and
     * getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * currentFileName names the map held in currentCache. savingFileName and loadingFileName name
     * the one save and the one load whose replies are awaited, and onCreate sets both to "" so the
     * equals checks on them never meet null. nextFileName names a file to load once the pending
     * save has replied.
     */
    private String currentFileName = "", savingFileName, loadingFileName, nextFileName = "";
    /**
     * Every item read and write goes to this map. The constructor sets it and every later
     * assignment keeps it non-null until onDestroy sets it to null, which is why each accessor
     * checks it.
     */
    private AudioCacheMap currentCache;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock milliseconds compared by hasPendingChanges. savingStartTime is recorded when a
     * save starts and is copied to lastSaveTime only when that save is confirmed.
     */
    private long lastChangeTime, lastSaveTime, savingStartTime;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheApi.StatusListener listener;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys whose download replies this service still waits for. The set goes back to null whenever
     * it becomes empty, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Counts showForegroundNotification calls not yet matched by a finished, cancelled or failed
     * download. For example, two enqueued downloads give 2, the first completion gives 1, and the
     * second gives 0, which saves the map and leaves the foreground. The value is clamped at 0, so
     * surplus replies never make it negative.
     */
    private int activeDownloads;

    /**
     * Builds the two listeners and a first empty map. The delete listener goes into the map's
     * constructor, but the status listener is attached only in onCreate. Both callbacks send
     * through localBroadcastManager, which is assigned in onCreate, so they must not fire before
     * that.
     */
    public AudioCacheService() {

        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(String key, String path, boolean success) {
                // Reports deletions done by the map itself: success sends the DELETED broadcast
                // with key and path, and failure sends an ERROR broadcast whose message names the
                // path.
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        statusListener = new AudioCacheApi.StatusListener() {
            @Override
            public final void onStatusChanged(final String fromUri, final CacheItem.Status status) {

                // Any status change counts as unsaved, so the next saveIfChanged writes the map.
                lastChangeTime = System.currentTimeMillis();

                // broadcasting
                Intent intent = new Intent();
                // App components learn of each status change through this local broadcast, which
                // carries the status as its enum name and the item key in FILE.
                intent.setAction("com.norrimex.Quranurduapp.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.norrimex.Quranurduapp.extra.STATUS", status.name());
                intent.putExtra("com.norrimex.Quranurduapp.extra.FILE", fromUri);
                localBroadcastManager.sendBroadcast(intent);

                // forwarding event to client for progress update
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        };
    }

    /**
     * Saves the current map under currentFileName only when changes are pending. startSaving then
     * still ignores an empty name and a save of the same name that is already running.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }


    /**
     * lastChangeTime is bumped by every status change and by each load or merge. lastSaveTime is
     * set only when the saver confirms a save of savingFileName, to the time that save started.
     * For example, a change at 1000 after a save started at 900 gives true. A save started at 1200
     * and confirmed after that makes it false again.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        // currentCache is null after onDestroy, so each accessor below answers with a neutral
        // value (false, an empty item or an empty string) instead of failing.
        if (currentCache != null) {
            return currentCache.hasItem(fromUri);
        }

        return false;
    }

    @Override
    public final boolean isInCache(String fromUri) {
        if (currentCache != null) {
            return currentCache.isInCache(fromUri);
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {

        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }

        return CacheItem.empty();
    }

    @Override
    public final String getFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        }
        return "";
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getCachePath() {
        if (currentCache != null) {
            return currentCache.getCachePath();
        }
        return "";
    }

    /**
     * fileName must not be null, because its length is read first. An empty name does nothing, and
     * so does the name already current. Without a map, the named file is loaded into a fresh map.
     * In every other case the current map is replaced by the named file's map.
     */
    @Override
    public final void setCurrentFile(String fileName) {

        if (fileName.length() <= 0) {
            // invalid input
        } else if (currentCache == null) {
            // uninitialized
            switchToCache(fileName, false);
        } else if (fileName.equals(currentFileName)) {
            // already right
        } else {
            // No file was named yet, so the items recorded so far belong to no file, and merging
            // folds them into the named file's map. For example, a download enqueued before the
            // first setCurrentFile keeps its entry after the switch.
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchToCache(fileName, true);
            } else {
                // The old map is registered and a save is started under the old name before
                // currentCache is replaced, so its items stay with that file. Switching without
                // merge keeps the two files' items apart.
                registerCacheMap(currentFileName, currentCache);
                saveCache(currentFileName);
                switchToCache(fileName, false);
            }
        }
    }

    /**
     * This setter and the three below change only the current file's map, and they do nothing
     * after onDestroy.
     */
    @Override
    public final void setItemFlag(String fromUri, boolean isComplete) {
        if (currentCache != null) {
            currentCache.setFlag(fromUri, isComplete);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemValue(String fromUri, int value) {
        if (currentCache != null) {
            currentCache.setValue(fromUri, value);
        }
    }

    @Override
    public final void setItemStateAndValue(String fromUri, int value, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatusAndValue(fromUri, value, status);
        }
    }

    /**
     * Null-safe: a null set (nothing pending) or a null key both give false.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    @Override
    public final boolean download(String fromUri) {

        return enqueueDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {

        // Only QUEUED or DOWNLOADING items are sent to the downloader, because other states have
        // nothing to cancel. The outcome comes back as a FileDownloader CANCELLED broadcast, which
        // FileDownloaderReceiver turns into the CANCELLED status and a lower activeDownloads.
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.Status status = currentCache.getStatus(fromUri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

                    // request to service for cancel-downloading the fromUri, then result returned by broadcasting
                    Intent intent = new Intent("com.norrimex.Quranurduapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.norrimex.Quranurduapp.extra.FROM_URI", fromUri);
                    intent.putExtra("com.norrimex.Quranurduapp.extra.TIMESTAMP", System.currentTimeMillis());

                    // lets the receiver tell whether the item belongs to the current cache file
                    intent.putExtra("com.norrimex.Quranurduapp.extra.AUDIO_CACHE_FILENAME", currentFileName);

                    startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean deleteCache(final String fromUri) {

        // Returns true as soon as the item is in the cache, before any deletion finishes, and also
        // when the stored path is empty, in which case nothing changes. The outcome itself is
        // reported by broadcast.
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0 && currentCache.isInCache(fromUri)) {
                final String filePath = currentCache.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {

                    // An existing file is handed to FileDeleteTask, and the item is reset only in
                    // its callback. A file that is already gone is reset at once, without a
                    // DELETED broadcast.
                    if (new File(filePath).exists()) {
                        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                                if (success) {
                                    // Puts the item back to READY with its flag cleared, the same
                                    // state used below when the file is found to be missing.
                                    currentCache.setFlag(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        deleteTask.execute(filePath);
                    } else {
                        currentCache.setFlag(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean enqueueDownload(final String fromUri, boolean overwrite, final boolean playAfterFinish, final PendingIntent playIntent) {

        /**
         * Returns 'true' when the item is already being downloaded, already in the cache,
         * or a download has been started; 'false' otherwise.
         */

        if (isPendingDownload(fromUri)) {
            // already being downloaded
            return true;
        }

        // Set on each path below: false without a map, without a key, or without connectivity, and
        // true once the item is queued and has a file path.
        final boolean canDownload;

        if (currentCache == null) {
            canDownload = false;
        } else if (fromUri == null || fromUri.length() <= 0) {
            canDownload = false;
        } else {
            // already in cache, skip
            if (!overwrite && currentCache.isInCache(fromUri)) {

                // verify in case the file already deleted externally
                final String filePath = currentCache.getFilePath(fromUri);
                // An entry whose file was removed outside the app falls through and is downloaded
                // again. Only a file still present returns early, with READY and an
                // ALREADY_IN_CACHE broadcast. With overwrite set, this check is skipped.
                if (new File(filePath).exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }

            // try download
            if (ConnectivityChecker.isAvailable()) {

                // QUEUED is set before the downloader is started, so cancelDownload can already
                // cancel the item while it waits.
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // in case folder uninitialized
                new File(currentCache.getCachePath()).mkdirs();

                // for caching's [path] need to be prepared with correct name-suffix
                final String path = currentCache.createFilePath(fromUri);

                // set for initial representation
                currentCache.setFilePath(fromUri, path);

                canDownload = true;
            } else {
                canDownload = false;
            }
        }

        // Each accepted download raises activeDownloads by one and puts the service in the
        // foreground, and the matching finished, cancelled or error reply lowers it again. The
        // content text is reset because the builder is shared and may still show the previous file
        // name.
        if (canDownload) {
            // display
            showForegroundNotification(getNotificationBuilder().setContentText("").build());

            // queue-up to service's sub-request pool
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.norrimex.Quranurduapp.extra.FROM_URI", fromUri);
            intent.putExtra("com.norrimex.Quranurduapp.extra.TO_PATH", currentCache.getFilePath(fromUri));
            intent.putExtra("com.norrimex.Quranurduapp.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.norrimex.Quranurduapp.extra.AUTOPLAY", playAfterFinish);
            // The cache file name travels with the request and comes back in each downloader
            // broadcast, so the receiver can tell whether the item still belongs to the current
            // map.
            intent.putExtra("com.norrimex.Quranurduapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.norrimex.Quranurduapp.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null) {
                intent.putExtra("com.norrimex.Quranurduapp.extra.AUTOPLAY_INTENT", playIntent);
            }
            intent.putExtra("com.norrimex.Quranurduapp.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.norrimex.Quranurduapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);

            // to indicate that at least 1 being-running download
            addPendingDownload(fromUri);

            return true;
        }

        return false;
    }

    @Override
    public final void mergeAndDelete(final String fileName) {

        boolean processMergeAndDelete = true;

        // fileName must not be null. A name marked notfound_ in the preferences is skipped,
        // because markNotFound records files already merged and deleted, or reported missing
        // during a merge, so repeated calls start no loader for them.
        if (fileName.length() <= 0) {
            // invalid input
            processMergeAndDelete = false;
        } else if (fileName.length() > 0) {
            processMergeAndDelete = true;
            SharedPreferences settings = getSharedPreferences(AudioCacheService.PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                boolean shouldSkip = settings.getBoolean("notfound_" + fileName, false);
                if (shouldSkip) {
                    // marked as not found before
                    processMergeAndDelete = false;
                }
            }
        }


        if (processMergeAndDelete) {
            // Merging the current file into itself is skipped. The loader is started directly,
            // without setting loadingFileName, so a merge neither blocks a normal load nor is
            // blocked by one; the MERGE_AND_DELETE extra tells its replies apart.
            if (!fileName.equals(currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.norrimex.Quranurduapp.extra.FILENAME", fileName);
                intent.putExtra("com.norrimex.Quranurduapp.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Null or empty names and a repeat request for the file already loading are ignored.
     * loadingFileName is cleared again by a LOADED reply for the current file and by CANCELLED,
     * FILE_NOT_FOUND or ERROR replies for that name.
     */
    final void startLoading(String fileName) {

        if (fileName == null || fileName.length() <= 0) {

        } else if (fileName.equals(loadingFileName)) {
            // already in loading process
        } else {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norrimex.Quranurduapp.extra.FILENAME", fileName);

            loadingFileName = fileName;

            startService(intent);

            // Starting the load settles a wait recorded in nextFileName, so it is cleared to keep
            // a later save reply from loading the file a second time.
            if (fileName.equals(nextFileName)) {
                // no longer waiting to be loaded
                nextFileName = "";
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName:
     * setCurrentFile passes the old name just before switching, and SAVE_CACHE passes its own
     * extra.
     */
    private void saveCache(String fileName) {

        startSaving(fileName, currentCache);
    }

    /**
     * The broadcast helpers below send through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * only receivers registered in this app's process get them.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norrimex.Quranurduapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrimex.Quranurduapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.norrimex.Quranurduapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norrimex.Quranurduapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrimex.Quranurduapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.norrimex.Quranurduapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.norrimex.Quranurduapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrimex.Quranurduapp.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.norrimex.Quranurduapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrimex.Quranurduapp.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    private AudioCacheMap.DeleteListener deleteListener;

    final void broadcastDeleted(final String fromUri, final String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.norrimex.Quranurduapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrimex.Quranurduapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.norrimex.Quranurduapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fromUri, final String message) {

        Intent intent = new Intent();
        intent.setAction("com.norrimex.Quranurduapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrimex.Quranurduapp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.norrimex.Quranurduapp.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE and no message,
     * for failures that are not tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.norrimex.Quranurduapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norrimex.Quranurduapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private AudioCacheApi.StatusListener statusListener;

    /**
     * A new binder holding this service is made for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes Android call onRebind rather than onBind when clients bind again after
     * all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * Must run before any listener callback or broadcast helper, because it assigns
     * localBroadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(getApplicationContext());

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // create channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the one in getNotificationBuilder. Low importance with lights,
            // vibration and badge turned off keeps progress updates quiet, and secret visibility
            // keeps them off the lock screen.
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // cache to assign event handler
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // EMPTY is handled like null, so a fresh map is made rather than listeners being
            // attached to that static map.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // The status listener is attached here rather than in the constructor, so status
        // broadcasts start only once localBroadcastManager exists.
        currentCache.statusListener = statusListener;

        // listen to broadcast by file-downloader
        if (downloaderReceiver == null) {
            // Each receiver is registered once per instance and unregistered in onDestroy. The
            // downloader receiver takes all five downloader outcomes, including the PROGRESS
            // updates that drive the notification.
            IntentFilter filter = new IntentFilter("com.norrimex.Quranurduapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norrimex.Quranurduapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norrimex.Quranurduapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norrimex.Quranurduapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norrimex.Quranurduapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrimex.Quranurduapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norrimex.Quranurduapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norrimex.Quranurduapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrimex.Quranurduapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norrimex.Quranurduapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norrimex.Quranurduapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norrimex.Quranurduapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Replies from AudioCacheUpdater about downloads recorded into the map of a file that is
        // no longer current.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norrimex.Quranurduapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norrimex.Quranurduapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norrimex.Quranurduapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, then a save is started if changes are pending, and
        // only then is the map detached. When a save starts here, startSaving puts the map in the
        // static registry, which outlives this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save-on-exit
        saveIfChanged();

        if (currentCache != null) {
            // Clearing the listeners means a map that stays in the registry no longer refers to
            // this instance's callbacks.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * The intent must be non-null and carry an action, because the action is read at once. START
     * does nothing beyond starting the service, SET_ITEM is accepted and ignored, and unknown
     * actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();
        if (!(action.equals("com.norrimex.Quranurduapp.AudioCache.action.START"))) {
            if (action.equals("com.norrimex.Quranurduapp.AudioCache.action.SAVE_CACHE")) {
                String cacheFileName = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFileName. If both are empty,
                // saveCache gets an empty or null name, and startSaving does nothing with it.
                if (cacheFileName == null || cacheFileName.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        cacheFileName = currentFileName;
                    }
                }

                boolean startSave = true;
                // ONLY_IF_CHANGED saves only when hasPendingChanges is true, and that test tracks
                // the current map whatever name was given. Without the extra, the map is saved
                // even when nothing changed.
                if (intent.getBooleanExtra("com.norrimex.Quranurduapp.extra.ONLY_IF_CHANGED", false)) {
                    // saving option-1 : if only having any changes
                    if (!hasPendingChanges()) {
                        startSave = false;
                    }
                } else {
                    // saving option-2 : save always in this case
                    // startSave is already 'true'
                }

                if (startSave) {
                    saveCache(cacheFileName);
                }
            } else if (action.equals("com.norrimex.Quranurduapp.AudioCache.action.LOAD_CACHE")) {
                String cacheFileName = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FILENAME");
                if (cacheFileName == null || cacheFileName.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        cacheFileName = currentFileName;
                    }
                }
                // LOAD_CACHE without a name reloads the current file, and startLoading ignores it
                // while that file is already loading.
                startLoading(cacheFileName);
            } else if (action.equals("com.norrimex.Quranurduapp.AudioCache.action.SET_ITEM")) {
                // nothing to do

            } else if (action.equals("com.norrimex.Quranurduapp.AudioCache.action.DOWNLOAD")) {
                final String fromUri = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FROM_URI");
                final boolean overwrite = intent.getBooleanExtra("com.norrimex.Quranurduapp.extra.OVERWRITE", false);
                final boolean playAfterFinish = intent.getBooleanExtra("com.norrimex.Quranurduapp.extra.AUTOPLAY", false);
                final PendingIntent playIntent = intent.getParcelableExtra("com.norrimex.Quranurduapp.extra.AUTOPLAY_INTENT");

                enqueueDownload(fromUri, overwrite, playAfterFinish, playIntent);
            } else if (action.equals("com.norrimex.Quranurduapp.AudioCache.action.DELETE")) {
                final String fromUri = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FROM_URI");
                deleteCache(fromUri);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return (Service.START_NOT_STICKY);
    }


    // --
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Turns FileDownloader broadcasts into item statuses, app broadcasts and notification
         * updates. A reply counts for this map when its AUDIO_CACHE_FILENAME equals
         * currentFileName, or when the current map already holds the key, so a file switch between
         * request and reply does not lose the update.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            final String intentFileName = intent.getStringExtra("com.norrimex.Quranurduapp.extra.AUDIO_CACHE_FILENAME");
            final boolean sameFileName, differentFileName;
            // A missing file name counts as different, and the forwarding to the updater below
            // then stops at its own name check.
            if (intentFileName != null && intentFileName.equals(currentFileName)) {
                sameFileName = true;
                differentFileName = false;
            } else {
                sameFileName = false;
                differentFileName = true;
            }

            // downloading
            if ("com.norrimex.Quranurduapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromUri = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FROM_URI");
                // The key is also added to pendingDownloads here without touching activeDownloads,
                // because the count was already raised when the download was enqueued.
                if (fromUri != null && fromUri.length() > 0 &&
                        (sameFileName || currentCache.hasItem(fromUri))) {

                    final String filePath = intent.getStringExtra("com.norrimex.Quranurduapp.extra.TO_PATH");

                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // to indicate that at least 1 being-running download
                    addPendingDownload(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.norrimex.Quranurduapp.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.norrimex.Quranurduapp.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.norrimex.Quranurduapp.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // downloaded
            if ("com.norrimex.Quranurduapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (sameFileName || currentCache.hasItem(fromUri)) {

                        final String filePath = intent.getStringExtra("com.norrimex.Quranurduapp.extra.TO_PATH");

                        // state-update
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // start playback if requested
                        if (intent.getBooleanExtra("com.norrimex.Quranurduapp.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.norrimex.Quranurduapp.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {

                                }
                            }
                        }

                        boolean wasForegrounded = false;
                        // Checked before the key is removed from pendingDownloads below. In the
                        // other order, isPendingDownload would be false, and the count would never
                        // drop for a download whose file is no longer current.
                        if (sameFileName || isPendingDownload(fromUri)) {
                            // counted as a foreground download
                            wasForegrounded = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, filePath);

                        // Only the last outstanding download saves the map and leaves the
                        // foreground, so a batch of downloads is written once, at its end.
                        if (wasForegrounded) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // save-on-download-complete (last)
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // This also runs after the block above when the current map holds the key,
                    // because the download must still be recorded in the map of the file it was
                    // requested for.
                    if (differentFileName) {
                        final String filePath = intent.getStringExtra("com.norrimex.Quranurduapp.extra.TO_PATH");
                        if (intentFileName != null && intentFileName.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (filePath != null && filePath.length() > 0) {

                                    // the download belongs to another cache file: let the cache updater record it there

                                    Intent argIntent = new Intent("com.norrimex.Quranurduapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All downloader extras, including the autoplay flags, are
                                        // copied so the updater can return them. The updater
                                        // receiver then starts playback from its SAVED event,
                                        // unless the block above has already started it for a
                                        // track of the current map.
                                        argIntent.putExtras(intent.getExtras());
                                    }
                                    if (currentCache.hasItem(fromUri)) {
                                        argIntent.removeExtra("com.norrimex.Quranurduapp.extra.AUTOPLAY");
                                    }
                                    argIntent.putExtra("com.norrimex.Quranurduapp.extra.AUDIO_CACHE_FILENAME", intentFileName);
                                    argIntent.putExtra("com.norrimex.Quranurduapp.extra.KEY", fromUri);
                                    argIntent.putExtra("com.norrimex.Quranurduapp.extra.PATH", filePath);

                                    // The updater is started as a foreground service.
                                    // AudioCacheUpdaterReceiver handles its SAVED, CANCELLED or
                                    // ERROR reply and lowers activeDownloads for a key that is
                                    // still pending.
                                    ContextCompat.startForegroundService(AudioCacheService.this, argIntent);
                                }
                            }
                        }
                    }
                }
            }

            // progress
            if ("com.norrimex.Quranurduapp.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFileName || currentCache.hasItem(fromUri)) {

                        long progressBytes = intent.getLongExtra("com.norrimex.Quranurduapp.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.norrimex.Quranurduapp.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra("com.norrimex.Quranurduapp.extra.TO_PATH");
                        // Only the last path segment is shown, so "/a/b/001.mp3" gives "001.mp3".
                        // Backslashes are tried only when there is no slash, and a name with no
                        // separator is shown whole.
                        String fileName = "";
                        if (filePath != null) {
                            fileName = filePath;
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = filePath.substring(pos + 1);
                            }
                        }

                        // The same id as startForeground is used, so the foreground notification
                        // is updated in place. The byte counts are narrowed to int for
                        // setProgress, and missing extras give 0.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // canceled
            if ("com.norrimex.Quranurduapp.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFileName || currentCache.hasItem(fromUri)) {

                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // A cancelled download lowers the count just like a finished one, so a
                        // cancel does not leave the service stuck in the foreground.
                        if (sameFileName || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // save-on-download-cancelled (last)
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // error
            if ("com.norrimex.Quranurduapp.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFileName || currentCache.hasItem(fromUri)) {

                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.norrimex.Quranurduapp.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.norrimex.Quranurduapp.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in broadcastErrorMessage: the text in ERROR_MESSAGE, the track in FILE.
                            broadcastIntent.putExtra("com.norrimex.Quranurduapp.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.norrimex.Quranurduapp.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);

                        } else {

                            // Without a message, the generic ERROR broadcast carries no item key.
                            broadcastError();
                        }

                        if (sameFileName || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // save-on-download-error (last)
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // --
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only replies that name savingFileName are acted on, so the reply for a save that a later
         * save replaced is ignored. On each outcome savingFileName is cleared, and then a file
         * waiting in nextFileName is loaded, so that load follows the save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.norrimex.Quranurduapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // Only a confirmed save moves lastSaveTime, to the time it started, so a change
                    // made while it ran still counts. Cancelled or failed saves leave
                    // hasPendingChanges() true, so a later save attempt still writes the changes.
                    lastSaveTime = savingStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.norrimex.Quranurduapp.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.norrimex.Quranurduapp.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {

                        // load the file waiting for the save to finish
                        startLoading(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.norrimex.Quranurduapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {

                        // load the file waiting for the save to finish
                        startLoading(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.norrimex.Quranurduapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();

                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {

                        // load the file waiting for the save to finish
                        startLoading(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    // --
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles both plain loads and merge-and-delete loads, told apart by the MERGE_AND_DELETE
         * extra. Plain-load replies matter only for the file still current or loading, and merge
         * replies for any file other than the current one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.norrimex.Quranurduapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    if (intent.getBooleanExtra("com.norrimex.Quranurduapp.extra.MERGE_AND_DELETE", false)) {

                        boolean okToDelete = false;

                        // new incoming map
                        if (!fileName.equals(currentFileName)) {

                            // Takes the map registered under the merged file's name. If none is
                            // there, nothing is merged, deleted or broadcast.
                            AudioCacheMap incomingMap = getCacheMap(fileName);

                            if (incomingMap != null) {

                                // set events
                                incomingMap.deleteListener = deleteListener;
                                incomingMap.statusListener = statusListener;

                                // merge the current cache map into the incoming map
                                if (incomingMap != currentCache) {
                                    if (currentCache != null) {
                                        incomingMap.mergeFrom(currentCache);
                                    }
                                }

                                // The incoming map, now holding the merge, replaces currentCache,
                                // and this service stops using the previous map object.
                                currentCache = incomingMap;

                                // register the merged map under the current file name
                                registerCacheMap(currentFileName, currentCache);

                                // The file of that name in the app's private files directory is
                                // deleted if present. The delete callback ignores the result, and
                                // the notfound_ mark below is written either way.
                                final String incomingFilePath = getFileStreamPath(fileName).getAbsolutePath();
                                final File incomingFile = new File(incomingFilePath);

                                if (incomingFile.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean success) {

                                        }
                                    });
                                    deleter.execute(incomingFilePath);
                                }

                                // remember the merged file as gone
                                markNotFound(AudioCacheService.this, fileName);

                                // remove the map from registry
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                okToDelete = true;
                            }
                        }

                        if (okToDelete) {

                            // The merged map differs from what was last saved, so this makes the
                            // next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else {

                        // Replies for a file that is no longer current are dropped, so a late load
                        // cannot replace the map of the file switched to in the meantime.
                        if (fileName.equals(currentFileName)) {

                            // With merge set, switchToCache takes the map registered under this
                            // name and, when it is a different object, folds the current map's
                            // entries into it, so items set while the load ran are kept.
                            switchToCache(fileName, true);

                            if (fileName.equals(nextFileName)) {

                                nextFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.norrimex.Quranurduapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            } else if ("com.norrimex.Quranurduapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FILENAME");

                // A merge source that the loader cannot find is marked, so mergeAndDelete skips it
                // from then on.
                if (intent.getBooleanExtra("com.norrimex.Quranurduapp.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, fileName);

                } else {

                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();

                        loadingFileName = "";
                    }
                }
            } else if ("com.norrimex.Quranurduapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FILENAME");

                // An error during a merge is ignored and the file is not marked, so a later
                // mergeAndDelete tries it again.
                if (intent.getBooleanExtra("com.norrimex.Quranurduapp.extra.MERGE_AND_DELETE", false)) {

                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Writes notfound_ plus the file name as true into this service's private preferences, and
     * apply() stores it without blocking the caller. Nothing in this class clears the mark, so
     * mergeAndDelete keeps skipping that name.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {

                    editor.putBoolean("notfound_" + fileName, true);

                    editor.apply();
                }
            }
        }
    }

    // --
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Finishes downloads handed to AudioCacheUpdater. SAVED starts any autoplay still left in
         * the extras and broadcasts DOWNLOADED. For a key still pending, it also removes the key
         * and lowers activeDownloads; a key already settled by FileDownloaderReceiver is only
         * broadcast again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.norrimex.Quranurduapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra("com.norrimex.Quranurduapp.extra.KEY");
                if (key != null && key.length() > 0) {

                    final String filePath = intent.getStringExtra("com.norrimex.Quranurduapp.extra.PATH");

                    if (intent.getBooleanExtra("com.norrimex.Quranurduapp.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.norrimex.Quranurduapp.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {

                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save-on-download-complete (last)
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.norrimex.Quranurduapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.norrimex.Quranurduapp.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save-on-download-cancelled (last)
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.norrimex.Quranurduapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.norrimex.Quranurduapp.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save-on-download-error (last)
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Size given to each AudioCacheMap that this service creates.
     */
    static int getDefaultCacheSize() {
        return (1024);
    }

    // counts a foreground download and shows its notification
    private void showForegroundNotification(Notification notification) {
        // Called once per accepted download. Repeated startForeground calls with the same id
        // replace the notification rather than adding another one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused, so values set on it stay between builds: a progress bar set by a
     * PROGRESS update remains until another update changes it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores a key that is already present, so a DOWNLOADING broadcast for an enqueued
     * key does not grow the set.
     */
    private void addPendingDownload(final String fromUri) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Ignores an empty name, a null map, or a second request for the name already being saved.
     * Otherwise the map is registered for the saver, savingFileName is set so its reply can be
     * matched, and the start time is kept for hasPendingChanges. ContextCompat starts a foreground
     * service on Android O and later, and a plain one before that.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFileName)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);

                    // assign for-saving map, to be extracted later upon saver executed
                    registerCacheMap(fileName, cache);

                    intent.putExtra("com.norrimex.Quranurduapp.extra.FILENAME", fileName);
                    savingFileName = fileName;
                savingStartTime = System.currentTimeMillis();

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * A null map removes the entry, since ConcurrentHashMap does not accept null values, and an
     * empty or null name is ignored. Being public and static, the registry is shared by all
     * instances and reachable from other classes.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * With no registered map, the file is loaded, and its map starts either empty or as the
     * current map when merging. If the file is still current when the load replies, this method
     * runs again with merge and finds the registered map. With a registered map, listeners are
     * attached and, when merging, the current entries are folded in.
     */
    private void switchToCache(String fileName, boolean merge) {

        AudioCacheMap cache = getCacheMap(fileName);

        if (cache == null) {

            // start with an empty cache until the file is loaded; a merge keeps the current one,
            // so its entries are folded into the loaded map
            if (!merge || currentCache == null) {
                currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            currentCache.statusListener = statusListener;

            // Registered before loading, so lookups by name already find this map while the load
            // runs.
            registerCacheMap(fileName, currentCache);

            startLoading(fileName);

        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge && currentCache != null && cache != currentCache) {

                // merge the current cache map into the incoming map
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }

        currentFileName = fileName;
    }
}

/*
 * Marks one entry in a stored audio cache map as downloaded and writes the map back, away from the
 * main thread. For the SET_DOWNLOADED action, onHandleIntent loads the map named by
 * AUDIO_CACHE_FILENAME, sets the file path, flag and DOWNLOADED status of the KEY entry, then
 * saves the map, giving the load and the save separate cancel flags. onStartCommand runs on the
 * main thread: it shows the foreground notification on Android O and later, and for the CANCEL
 * action it cancels whichever step updateTask holds at that moment. Results go out as local SAVED,
 * CANCELLED or ERROR broadcasts carrying the request's extras.
 */
package com.norrimex.Quranurduapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * AudioCacheSaver uses the same notification id and channel id, so both services show progress
     * in one notification slot.
     */
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private static String CHANNEL_ID = "audio_cache";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * The broadcast helpers copy the request's extras so that a receiver can match the result to
     * the file and key it asked about.
     */
    private void sendCancelled(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.norrimex.Quranurduapp.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendError(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.norrimex.Quranurduapp.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private boolean isForeground;
    private volatile Cancelable updateTask;

    @Override
    public void onDestroy() {
        // Sets the cancel flag of the load or save still running, whichever updateTask holds at
        // this moment.
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                                                              .setContentTitle(getString(R.string.audio_notification_saving))
                                                              .setContentText("")
                                                              .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                                              .setSmallIcon(R.drawable.ic_save_white_24dp)
                                                              .setShowWhen(false)
                                                              .build();

            isForeground = true;

            startForeground(NOTIFICATION_ID, notification);
        }

        String action = intent.getAction();

        // Cancel is handled on the main thread because the worker thread is busy with the load or
        // save being cancelled.
        if ("com.norrimex.Quranurduapp.AudioCacheUpdater.action.CANCEL".equals(action)) {

            if (updateTask != null) {
                updateTask.cancel();
            }

            isForeground = false;
            stopForeground(true);
            stopSelf();

        }

        // The cancel intent is queued as well. onHandleIntent does nothing for it except remove
        // the notification.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The label lets each finished outcome leave the block at once. Any path that falls out
        // without a break, such as a missing extra or a failed save, reaches the ERROR broadcast
        // below.
        handling:
        if (intent != null) {

            final String action = intent.getAction();

            if ("com.norrimex.Quranurduapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {

                String filename = intent.getStringExtra("com.norrimex.Quranurduapp.extra.AUDIO_CACHE_FILENAME");

                // Example: an intent with a filename and key but an empty PATH fails these checks
                // and gets ERROR without the file being read.
                if (filename != null && filename.length() > 0) {

                    String key = intent.getStringExtra("com.norrimex.Quranurduapp.extra.KEY");

                    if (key != null && key.length() > 0) {

                        String path = intent.getStringExtra("com.norrimex.Quranurduapp.extra.PATH");

                        if (path != null && path.length() > 0) {

                            final AudioCacheMap cacheMap = new AudioCacheMap();

                            // This thread keeps its own reference, as onDestroy clears the field.
                            Cancelable task = new CancelFlag();
                            // Published so that onStartCommand can cancel the load. The save below
                            // gets a separate flag.
                            updateTask = task;

                            try {

                                cacheMap.load(this, filename, task);

                                if (task.isCancelled()) {
                                    sendCancelled(intent);
                                    updateTask = null;
                                    break handling;
                                }

                                updateTask = null;

                            }

                            catch (FileNotFoundException ex) {
                            }

                            catch (IOException ex) {
                                ex.printStackTrace();
                                sendError(intent);
                                updateTask = null;
                                break handling;
                            }

                            // A missing cache file is not an error: the caught
                            // FileNotFoundException leaves the new map empty, so the entry is set
                            // on a fresh map and then saved under the filename.
                            cacheMap.setFilePath(key, path);

                            cacheMap.setFlag(key, true);

                            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                            if (filename != null && filename.length() > 0) {

                                task = new CancelFlag();
                                updateTask = task;

                                try {

                                    cacheMap.save(this, filename, task);

                                    // A cancelled save reports CANCELLED and leaves the block,
                                    // skipping both SAVED and ERROR.
                                    if (task.isCancelled()) {
                                        sendCancelled(intent);
                                        break handling;
                                    }

                                    updateTask = null;

                                    Intent savedIntent = new Intent();
                                    savedIntent.setAction("com.norrimex.Quranurduapp.AudioCacheUpdater.broadcast.SAVED");
                                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        savedIntent.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(savedIntent);

                                    // Leaving here skips the ERROR broadcast that a failed save
                                    // falls through to.
                                    break handling;

                                }

                                catch (IOException ex) {
                                    // An IOException from the save falls out of the nested ifs to
                                    // the ERROR broadcast below.
                                    ex.printStackTrace();
                                }

                            }

                        }

                    }

                }

                // Reached when a required extra is missing or empty, or when the save threw. Load
                // failures other than a missing file have already sent ERROR and jumped past this
                // line.
                sendError(intent);

            } else if ("com.norrimex.Quranurduapp.AudioCacheUpdater.action.CANCEL".equals(action)) {

                // nothing to do here

            }

        }

        // Runs for every request, including the cancel action and null intents, so the
        // notification is removed after each one.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

    }

}

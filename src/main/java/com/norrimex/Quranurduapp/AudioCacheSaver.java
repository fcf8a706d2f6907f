/*
 * Saves one audio cache map to a file in the background and reports the result by local broadcast.
 * onStartCommand runs on the main thread: on Android O and later it moves the service to the
 * foreground, and for the cancel action it sets the running save's cancel flag. The IntentService
 * worker thread then passes requests one at a time to onHandleIntent. The volatile saveTask field
 * is the only link between those two threads. Listeners get SAVED, CANCELLED or ERROR, each
 * carrying the request's extras.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses the same notification id and channel id, so the two services share
     * one notification slot and one channel.
     */
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private static String CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists does not add a second one, so repeating this on every onCreate is harmless.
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
    private volatile Cancelable saveTask;

    @Override
    public void onDestroy() {
        // Sets the cancel flag of a save still in progress on the worker thread when the service
        // is torn down.
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips both the notification and the cancel check and goes straight to
        // IntentService.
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

            // Set before startForeground so that onHandleIntent and onDestroy know the
            // notification must be removed.
            isForeground = true;

            startForeground(NOTIFICATION_ID, notification);
        }

        String action = intent.getAction();

        // Cancel requests are handled here on the main thread rather than in the worker queue,
        // because the worker is busy running the save being cancelled.
        if ("com.norrimex.Quranurduapp.AudioCacheSaver.action.CANCEL".equals(action)) {

            if (saveTask != null) {
                saveTask.cancel();
            }

            isForeground = false;
            stopForeground(true);
            stopSelf();

        }

        // Every intent is still queued for onHandleIntent, the cancel action included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FILENAME");

        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        boolean success = false;

        // Example: an empty FILENAME extra, or no cache map for that name, skips the save and
        // leads straight to the ERROR broadcast below.
        if (cacheMap != null && filename != null && filename.length() > 0) {

            // A fresh flag per request, shared with onStartCommand and onDestroy so they can
            // cancel this save; this thread keeps its own reference, as onDestroy clears the field.
            final Cancelable task = new CancelFlag();
            saveTask = task;

            try {

                cacheMap.save(this, filename, task);

                // A save that returns without an exception may still have been cancelled, so the
                // flag decides between CANCELLED and SAVED.
                if (task.isCancelled()) {
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction("com.norrimex.Quranurduapp.AudioCacheSaver.broadcast.CANCELLED");
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        cancelledIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(cancelledIntent);
                }

                else {

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.norrimex.Quranurduapp.AudioCacheSaver.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        savedIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(savedIntent);

                }

                // A cancelled save also counts as success here. Only a missing map, an empty
                // filename or an IOException produce ERROR.
                success = true;

            }

            catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        if (!success) {
            Intent errIntent = new Intent();
            errIntent.setAction("com.norrimex.Quranurduapp.AudioCacheSaver.broadcast.ERROR");
            errIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                errIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(errIntent);
        }

        // Removes the foreground notification once this request is done. The flag prevents a
        // second stopForeground call if a cancel already made one.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

    }

}

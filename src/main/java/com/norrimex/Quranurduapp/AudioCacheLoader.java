package com.norrimex.Quranurduapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads a cached audio map from a file on its worker thread, registers it with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR through local
 * broadcasts carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private LocalBroadcastManager broadcastManager;
    private Cancelable loadTask;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a load still running on the worker thread stop when the service is torn down.
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FILENAME");

        // ERROR stays the result for a missing or empty FILENAME and for any IOException other
        // than a missing file.
        String result = "com.norrimex.Quranurduapp.AudioCacheLoader.broadcast.ERROR";

        if (filename != null && filename.length() > 0) {

            final AudioCacheMap cacheMap = new AudioCacheMap();

            // A fresh flag per request, shared with onDestroy so it can cancel this load.
            final Cancelable task = new CancelFlag();
            loadTask = task;

            try {

                cacheMap.load(this, filename, task);

                // A cancelled load may have stopped partway through the file, so its map is not
                // registered.
                if (task.isCancelled()) {
                    result = "com.norrimex.Quranurduapp.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, cacheMap);
                    result = "com.norrimex.Quranurduapp.AudioCacheLoader.broadcast.LOADED";
                }

            }

            catch (FileNotFoundException ex) {
                result = "com.norrimex.Quranurduapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }

            catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        Intent resultIntent = new Intent();
        resultIntent.setAction(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back unchanged, so a receiver can match the answer to its
        // request.
        resultIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(resultIntent);
    }

}

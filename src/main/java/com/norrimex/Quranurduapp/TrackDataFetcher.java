package com.norrimex.Quranurduapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Fetches the data of one track on a worker thread: the audio cache's file when it holds the
 * track, else the track's bytes from its location. The result reaches the callback on the main
 * thread.
 */
final class TrackDataFetcher {

    interface TrackCallback {

        void onTrackData(TrackData data);

        /** A failure: -1 when the location could not be read, -3 when its server refused it. */
        void onStatus(String message, int code);
    }

    private TrackDataFetcher() {
    }

    /**
     * @param cachedPath the audio cache's file of the track, or null
     * @param onFailure  runs on the main thread after the callback is told of a failure
     */
    static void fetch(final Context context, final String location, final String cachedPath,
                      final TrackCallback callback, final Runnable onFailure) {
        // Posting through the main looper is what puts every callback on the main thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // A cached path skips the network, so onFailure never runs for it.
            if (cachedPath != null) {
                mainThread.post(() -> callback.onTrackData(new TrackData(new File(cachedPath))));
                return;
            }
            String message;
            int code;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                try {
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // One file for every fetch: the data is read at once and not kept.
                        File file = new File(context.getCacheDir(), "track_data");
                        try (InputStream in = connection.getInputStream()) {
                            // REPLACE_EXISTING lets each fetch overwrite the previous one's file;
                            // without it the second fetch would throw.
                            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        mainThread.post(() -> callback.onTrackData(new TrackData(file)));
                        return;
                    }
                    message = location + ": HTTP " + connection.getResponseCode();
                    code = -3;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                message = location + ": " + e;
                code = -1;
            }
            final String failure = message;
            final int failureCode = code;
            mainThread.post(() -> {
                callback.onStatus(failure, failureCode);
                // onFailure runs only after onStatus, within the same main-thread task.
                onFailure.run();
            });
        }, "TrackDataFetcher").start();
    }
}

package com.norrimex.Quranurduapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP on its worker thread and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts carrying the
 * request's extras.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Locations whose download is to stop: set on the main thread, read on the worker thread.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent only sees requests one at a time on the worker thread
        if (intent != null && "com.norrimex.Quranurduapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The mark stays in the set until a later request, or a read, for the same location
            // removes it.
            cancelledUris.add(intent.getStringExtra("com.norrimex.Quranurduapp.extra.FROM_URI"));
        }

        // Calling super still queues the cancel intent; onHandleIntent then returns at once for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent createResult(String action, Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every result carries the request's extras, so receivers can match it to its request by
        // FROM_URI and TO_PATH.
        intent.putExtras(request.getExtras());
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if ("com.norrimex.Quranurduapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand
            return;
        }

        final String fromUri = intent.getStringExtra("com.norrimex.Quranurduapp.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.norrimex.Quranurduapp.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.norrimex.Quranurduapp.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.norrimex.Quranurduapp.extra.UNACCEPTABLE_MIME_TYPES");

        // cancelled while queued
        if (cancelledUris.remove(fromUri)) {
            broadcastManager.sendBroadcast(createResult("com.norrimex.Quranurduapp.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }

        // Sent before the connection opens; a request that gets this far then ends with one of
        // CANCELLED, ERROR or DOWNLOADED.
        broadcastManager.sendBroadcast(createResult("com.norrimex.Quranurduapp.FileDownloader.broadcast.DOWNLOADING", intent));

        final File file = new File(toPath);
        // Set only once the output file is opened, so a failure before that never deletes a file
        // already at toPath.
        boolean fileStarted = false;
        boolean cancelled = false;
        String errorMessage = null;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // the content type without its parameters: "text/html" of "text/html; charset=utf-8"
            String mimeType = connection.getContentType();
            if (mimeType != null && mimeType.indexOf(';') >= 0) {
                mimeType = mimeType.substring(0, mimeType.indexOf(';')).trim();
            }

            // The status is checked first, so a non-200 reply is reported by its code even when
            // its type is unacceptable too.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorMessage = connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri;
            } else if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                // The list must hold bare types, since parameters were cut off above; a missing
                // Content-Type is null and only matches a null entry.
                errorMessage = "Unacceptable content type " + mimeType + ": " + fromUri;
            } else {
                // -1 when the server sends no length or it exceeds Integer.MAX_VALUE, so receivers
                // must handle a TOTAL_BYTES of -1.
                final long totalBytes = connection.getContentLength();
                long progressBytes = 0;

                InputStream input = connection.getInputStream();
                try {
                    OutputStream output = new FileOutputStream(file);
                    fileStarted = true;
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            // Checked between reads and before writing, so the chunk just read is
                            // dropped and the cancel takes effect within one read.
                            if (cancelledUris.remove(fromUri)) {
                                cancelled = true;
                                break;
                            }
                            output.write(buffer, 0, count);
                            progressBytes += count;

                            // One PROGRESS broadcast per read: a 1048576-byte file sends at least
                            // 128 of them, since a read returns at most 8192 bytes.
                            Intent progressIntent = createResult("com.norrimex.Quranurduapp.FileDownloader.broadcast.PROGRESS", intent);
                            progressIntent.putExtra("com.norrimex.Quranurduapp.extra.PROGRESS_BYTES", progressBytes);
                            progressIntent.putExtra("com.norrimex.Quranurduapp.extra.TOTAL_BYTES", totalBytes);
                            broadcastManager.sendBroadcast(progressIntent);
                        }
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }
            }
        }

        catch (IOException ex) {
            // Failed opens, malformed locations and broken reads all land here; a started file is
            // removed below.
            errorMessage = ex.toString();
        }

        finally {
            if (connection != null) {
                // Runs on every path, including a non-200 reply and an exception.
                connection.disconnect();
            }
        }

        // a partial file is not kept
        if ((cancelled || errorMessage != null) && fileStarted) {
            file.delete();
        }

        // A cancel wins over an error: when closing the file fails after a cancel, both are set
        // and only CANCELLED is sent.
        if (cancelled) {
            broadcastManager.sendBroadcast(createResult("com.norrimex.Quranurduapp.FileDownloader.broadcast.CANCELLED", intent));
        } else if (errorMessage != null) {
            Intent errorIntent = createResult("com.norrimex.Quranurduapp.FileDownloader.broadcast.ERROR", intent);
            errorIntent.putExtra("com.norrimex.Quranurduapp.extra.ERROR_MESSAGE", errorMessage);
            broadcastManager.sendBroadcast(errorIntent);
        } else {
            broadcastManager.sendBroadcast(createResult("com.norrimex.Quranurduapp.FileDownloader.broadcast.DOWNLOADED", intent));
        }
    }

}

/*
 * Every call names a cache entry by the track URI it is downloaded from; clients read an entry's
 * state and file, set its flag, status and value, and ask for downloads, cancellations, deletions
 * and merges.
 */
package com.norrimex.Quranurduapp;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
interface AudioCacheApi {

    /**
     * AudioCacheMap calls this while holding its own lock, right after setStatus or
     * setStatusAndValue.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean hasItem(String fromUri);

    boolean isInCache(String fromUri);

    CacheItem getItem(String fromUri);

    String getFileName(String fromUri);

    String getFilePath(String fromUri);

    String getCachePath();

    void setCurrentFile(String fileName);

    void setItemFlag(String fromUri, boolean isComplete);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemValue(String fromUri, int value);

    void setItemStateAndValue(String fromUri, int value, CacheItem.Status status);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean playAfterFinish, PendingIntent playIntent);

    void mergeAndDelete(String fileName);
}

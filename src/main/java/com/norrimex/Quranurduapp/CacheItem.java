package com.norrimex.Quranurduapp;

/**
 * One cached track: complete is set once its file holds the whole download.
 */
final class CacheItem {

    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String key = "";
    String filePath = "";
    boolean complete;
    Status status = Status.READY;
    int value;

    /**
     * Each call returns a new instance, so callers never share one empty item.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

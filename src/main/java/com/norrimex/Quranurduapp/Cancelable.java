package com.norrimex.Quranurduapp;

/**
 * A piece of work that another thread may ask to stop.
 */
interface Cancelable {
    void cancel();

    boolean isCancelled();
}

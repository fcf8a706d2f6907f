package com.norrimex.Quranurduapp;

/**
 * Volatile, because the flag is set on the main thread while a worker thread reads it.
 */
final class CancelFlag implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        // Once set, the flag is never cleared; a cancelled flag stays cancelled.
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}

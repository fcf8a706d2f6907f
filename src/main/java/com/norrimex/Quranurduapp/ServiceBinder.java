package com.norrimex.Quranurduapp;

import android.os.Binder;

/**
 * Hands a bound client the service itself; clients live in the same process.
 */
class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}

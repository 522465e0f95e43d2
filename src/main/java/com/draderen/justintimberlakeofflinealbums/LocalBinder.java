package com.draderen.justintimberlakeofflinealbums;

import android.os.Binder;

/**
 * Hands a service instance to clients in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

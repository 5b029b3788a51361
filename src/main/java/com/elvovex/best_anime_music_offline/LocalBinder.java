/*
 * Holds the service passed at construction and hands that same reference back from getService; the
 * type parameter spares callers a cast.
 */
package com.elvovex.best_anime_music_offline;

import android.app.Service;
import android.os.Binder;

/**
 * Returned from onBind, so clients in the same process can call the bound service directly.
 */
public class LocalBinder<T extends Service> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

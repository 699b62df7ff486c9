/*
 * Wraps a service so that a bound client in the same process calls it directly, without IPC.
 */
package com.draderen.rihannadailyoffical;

import android.os.Binder;

/**
 * The binder a local service returns from onBind. Clients in the same process get the service
 * object itself back.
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

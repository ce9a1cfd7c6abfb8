/*
 * Lets a client in the same process reach the service object itself through the binder returned
 * from onBind.
 */
package com.lannotra.drum.beat.loopsmp3;

import android.os.Binder;

/**
 * Hands a bound client the service it was made with.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

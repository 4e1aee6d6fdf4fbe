/*
 * A bound client reaches the service through serviceRef.get(), which returns null once the service
 * has been collected, so callers must check the result.
 */
package com.SelnoRen.FullKicauLovebird;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; it keeps only a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

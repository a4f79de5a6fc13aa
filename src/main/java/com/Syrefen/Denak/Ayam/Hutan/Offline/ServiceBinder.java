/*
 * Gives bound clients the service through serviceRef.get(), which returns null once the service
 * has been garbage-collected, so callers must check for null.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service by a weak reference, so a
 * client that outlives the service does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

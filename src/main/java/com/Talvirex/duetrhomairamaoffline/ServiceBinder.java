/*
 * Wraps a service in a binder holding only a weak reference to it. Clients must null-check
 * serviceRef.get(), which returns null once the service has been collected.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service weakly, so a client
 * that outlives the service does not keep it in memory; the client reads it with serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}

/*
 * Wraps the service in a weak reference, so the binder alone does not keep it alive and get() may
 * return null.
 */
package com.GarvaZa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; they reach the service through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

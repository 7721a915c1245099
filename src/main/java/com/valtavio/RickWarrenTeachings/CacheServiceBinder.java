/*
 * Holds the service in a WeakReference so that a client keeping the binder does not keep the
 * service alive; get() may return null.
 */
package com.valtavio.RickWarrenTeachings;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance.
 */
public class CacheServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public CacheServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

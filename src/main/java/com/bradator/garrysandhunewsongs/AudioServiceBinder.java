/*
 * Bound clients reach the service only through serviceReference.get(), which may yield null once
 * the service has been collected.
 */
package com.bradator.garrysandhunewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to bound clients. It holds the service
 * weakly, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class AudioServiceBinder<T> extends Binder {
    /**
     * Package-private, so only classes in this package can read it.
     */
    final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

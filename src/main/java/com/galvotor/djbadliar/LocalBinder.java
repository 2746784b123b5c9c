/*
 * Wraps a service in a binder for same-process clients. The service is held only weakly and is
 * read back through serviceReference.get().
 */
package com.galvotor.djbadliar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients bound in this process; it gives them the service itself.
 *
 * @param <T> the service class.
 */
public class LocalBinder<T> extends Binder {
    /**
     * A weak reference, so a client holding the binder never keeps a destroyed service alive.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // get() returns null once the service has been collected, so clients must check it before
        // use.
        serviceReference = new WeakReference<>(service);
    }
}

package com.torvevio.cheb.khaled.app.zrikaphone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local {@link Binder} that hands its service to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {
    /** Weak, so that a client holding the binder does not keep a destroyed service alive. */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

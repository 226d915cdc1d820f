/*
 * Wraps a service in a WeakReference so that a bound client in the same process can reach it
 * without the binder keeping it alive; get() returns null once it is gone.
 */
package com.mivorio.dev893577.app1071762;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service of this process hands its clients: it leads them to the service itself. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

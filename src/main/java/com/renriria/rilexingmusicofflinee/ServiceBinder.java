/*
 * Binder that hands out its service through a weak reference, so holding the binder does not keep
 * the service alive.
 */
package com.renriria.rilexingmusicofflinee;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

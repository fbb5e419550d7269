package com.pelvodor.atha;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind. Screens in the same process read the service
 * straight from it. The reference is weak so a binder kept by the system does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

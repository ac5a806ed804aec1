/*
 * Binder that lets a bound client reach its service through a weak reference, whose get() turns
 * null once the service is collected.
 */
package com.valvotia.astrofullalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service; the weak reference does not keep the service alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}

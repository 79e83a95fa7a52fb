/*
 * Binder that carries a weak reference to one service instance, so a client reading serviceRef
 * must expect null once the service is collected.
 */
package com.mivorio.dev735643.app841983;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so a client that keeps the binder does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

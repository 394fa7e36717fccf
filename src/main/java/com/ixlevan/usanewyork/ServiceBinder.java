/*
 * Binder through which bound clients reach a service of type T; the reference is weak, so get()
 * can return null once the service is collected.
 */
package com.ixlevan.usanewyork;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients: it holds a weak reference to its service.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}

/*
 * Clients call serviceReference.get(), which returns null once the service has been
 * garbage-collected, so every caller must check the result.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it only holds the service, weakly, so a
 * client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {

  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}

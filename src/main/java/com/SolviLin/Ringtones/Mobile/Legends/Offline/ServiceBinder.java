package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder for clients in the same process: it hands them the service itself. */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}

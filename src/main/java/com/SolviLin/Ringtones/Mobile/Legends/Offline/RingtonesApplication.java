/*
 * Application.onCreate runs before any activity or service of the app is created, so getAppContext
 * is set for them; code that runs earlier gets null.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.Application;
import android.content.Context;

/**
 * The app's start: keeps the application context for the helpers that have none, and sets
 * analytics up with its session listener.
 */
public class RingtonesApplication extends Application {

  private static Context appContext;

  static Context getAppContext() {
    return appContext;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    appContext = getApplicationContext();
    com.flurry.android.a.init(new AppLaunchCallback());
    Analytics.startSession();
  }
}

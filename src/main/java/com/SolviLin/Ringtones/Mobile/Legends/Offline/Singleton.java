package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/*!
 This class implements a default singleton.
 */
public final class Singleton
{
  private Singleton(){}

  /**
   * The holder is initialised on first access, and the JVM makes that initialisation thread-safe.
   */
  static final class InstanceHolder
  {
    public  static final Singleton instance = new Singleton();
  }
}

/*
 * Four int codes, 0 to 3, that callers compare with getState()'s result; the class cannot be
 * instantiated.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * When an interstitial's pending action runs, as InterstitialHelperBase.getState() returns it.
 */
public final class InterstitialState
{
  public static final int RUN_BEFORE_SHOW = 0;
  public static final int RUN_AFTER_SHOW = 1;
  public static final int RUN_ON_STOP = 2;
  public static final int RUN_ON_STOP_OR_DESTROY = 3;

  private InterstitialState()
  {
  }
}

/*
 * Template for one kind of ad. Subclasses supply the type, the enabled flag, the per-view check
 * and the show step, and the two final methods wrap the first two checks.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One kind of ad (banner, interstitial, native, reward). The app has no ad SDK: its adapters are
 * the disabled ones.
 */
public abstract class AdAdapter
{
  protected abstract int getAdType();

  protected abstract boolean argsAreEnabled();

  protected abstract boolean argsCanShow(Activity activity, View view);

  public abstract boolean show(Activity activity, ViewGroup view, int viewId);

  public final boolean isEnabled()
  {
    return argsAreEnabled();
  }

  public final boolean canShow(Activity activity, View view)
  {
    // The && short-circuits, so argsCanShow is only asked when the adapter reports itself enabled.
    return isEnabled() && argsCanShow(activity, view);
  }
}

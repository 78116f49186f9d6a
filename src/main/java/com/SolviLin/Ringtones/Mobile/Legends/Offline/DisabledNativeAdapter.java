/*
 * An AdAdapter for native ads that is always inactive. It reports ad type 0, its argument checks
 * return false, and show returns false whatever activity, container or view id it gets.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledNativeAdapter extends AdAdapter
{
  @Override
  protected final int getAdType()
  {
    return 0;
  }

  @Override
  protected final boolean argsAreEnabled()
  {
    return false;
  }

  @Override
  protected final boolean argsCanShow(Activity activity, View view)
  {
    return false;
  }

  @Override
  public final boolean show(Activity activity, ViewGroup view, int viewId)
  {
    return false;
  }
}

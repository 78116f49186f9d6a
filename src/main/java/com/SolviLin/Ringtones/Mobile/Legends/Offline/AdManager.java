/*
 * Static entry point for ads. One banner adapter is created once and shared by every screen.
 * loadBanner asks that adapter whether it may show, then tells it to show, and counts a banner in
 * analytics only after showing succeeds.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * What the screens call for ads. It asks its adapters and shows an ad only through one that is
 * enabled; the app's adapters are all disabled, so nothing is shown.
 */
public final class AdManager
{
  private static final AdAdapter bannerAdapter = new DisabledBannerAdapter();

  private AdManager()
  {
  }

  /** Puts the banner into the screen's content ad area, when an adapter can show one. */
  public static void loadBanner(Activity activity, LinearLayout contentAdLayout)
  {
    // A null layout never reaches the adapter. show runs only when canShow is true, and show's own
    // result decides whether anything is tracked.
    if (contentAdLayout != null && bannerAdapter.canShow(activity, contentAdLayout)
        && bannerAdapter.show(activity, contentAdLayout, contentAdLayout.getId()))
    {
      Analytics.trackBannerAd();
    }
  }

  /** Asks again for the ads when a screen comes back. */
  public static void resume()
  {
  }

  public static void onActivityStopped(Activity activity)
  {
  }

  /** Told each time an interstitial's pending action is resolved; may be told twice. */
  public static void onInterstitialHandled()
  {
  }
}

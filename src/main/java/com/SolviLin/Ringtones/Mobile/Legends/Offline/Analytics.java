/*
 * Sends reporting calls only when isEnabled returns true; otherwise each tracking method does
 * nothing. Every event map carries a fixed package_name entry, and page views add activity_type
 * only for a non-null, non-empty page name.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics
{
  public static final boolean isEnabled()
  {
    return a.a();
  }

  public static final void startSession()
  {
    if (Analytics.isEnabled())
    {
      a.b();
    }
  }

  public static final void trackPageView(String pageName)
  {
    if (Analytics.isEnabled())
    {
      Map<String, String> param = new HashMap<String, String>();
      param.put("package_name",  "com.example.Ringtones.Mobile.Legends.Offline");

      // A null or empty name still sends page_view, with package_name as its only entry.
      if (pageName != null && !pageName.equals(""))
      {
        param.put("activity_type", pageName);
      }

      a.a("page_view", param);
    }
  }

  public static final void trackBannerAd()
  {
    if (Analytics.isEnabled())
    {
      Map<String, String> param = new HashMap<String, String>();
      param.put("package_name",  "com.example.Ringtones.Mobile.Legends.Offline");
      a.a("banner_ad", param);
    }
  }
}

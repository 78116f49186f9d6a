/*
 * When a() is called, it first passes package_name with the fixed package string, then sends an
 * app_launch event whose map holds that same single entry.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchCallback implements com.flurry.android.b
{
  @Override
  public final void a()
  {
    a.a("package_name", "com.example.Ringtones.Mobile.Legends.Offline");

    Map<String, String> param = new HashMap<String, String>();
    param.put("package_name",  "com.example.Ringtones.Mobile.Legends.Offline");

    a.a("app_launch", param);
  }
}

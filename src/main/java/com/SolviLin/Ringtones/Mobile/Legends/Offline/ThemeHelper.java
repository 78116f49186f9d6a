/*
 * getThemeName is meant for the id from getDefaultThemeId; labelRes is 0 when the label is a
 * literal string rather than a resource.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;

/** The app's name, which the share text falls back to when no track is known. */
public final class ThemeHelper {

  private ThemeHelper() {
  }

  /** The resource id of the app's label (0 when the label is not a resource). */
  public static int getDefaultThemeId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /** The text of the label id from getDefaultThemeId, or the app's label when the id is unusable. */
  public static String getThemeName(Context context, int id) {
    // getString(0) would throw Resources.NotFoundException, so ids that are not positive fall back
    // to loadLabel.
    if (id > 0) {
      return context.getString(id);
    }
    return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }
}

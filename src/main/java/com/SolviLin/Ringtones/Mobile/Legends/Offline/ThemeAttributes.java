/*
 * Each lookup builds a one-attribute TypedArray, reads index 0 with a fallback and recycles the
 * array in a finally, so it is returned even when reading throws. resolveTheme builds the combined
 * theme that getForegroundColor and getInactiveColor then read.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/** Reads colours from the screen's theme and from the toolbar theme it names. */
public final class ThemeAttributes {

  private ThemeAttributes() {
  }

  /** The colour an attribute of the context's theme holds, 0 when it holds none. */
  public static int resolveColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, 0);
    } finally {
      a.recycle();
    }
  }

  /** The resource an attribute of the context's theme points to, 0 when it is not set. */
  public static int resolveResourceId(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getResourceId(0, 0);
    } finally {
      a.recycle();
    }
  }

  /** The context's theme with the given theme (e.g. a toolbar overlay) applied on top. */
  public static Resources.Theme resolveTheme(Context context, int themeRes) {
    Resources.Theme theme = context.getResources().newTheme();
    // setTo copies the context's theme, so applying the overlay changes only this new theme and
    // leaves the screen's own theme alone.
    theme.setTo(context.getTheme());
    // force set to true lets the overlay's values replace attributes the base theme already
    // defines.
    theme.applyStyle(themeRes, true);
    return theme;
  }

  /** The theme's primary text colour: what the controls are drawn in when active. */
  public static int getForegroundColor(Resources.Theme theme) {
    // Falls back to opaque black when the theme lacks the attribute.
    return getColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
  }

  /** The theme's secondary text colour, for indicators that are off; activeColor if it has none. */
  public static int getInactiveColor(Resources.Theme theme, int activeColor) {
    // For example, a theme without textColorSecondary draws inactive indicators in the same colour
    // as active ones.
    return getColor(theme, android.R.attr.textColorSecondary, activeColor);
  }

  private static int getColor(Resources.Theme theme, int attr, int fallback) {
    TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, fallback);
    } finally {
      a.recycle();
    }
  }
}

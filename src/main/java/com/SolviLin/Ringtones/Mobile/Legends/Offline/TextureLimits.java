/*
 * The fields stay 0 until they are written, so readers must treat 0 as not yet known.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/** The GPU's largest bitmap size, as MaxTextureSizeLinearLayout reads it on its first draw. */
public final class TextureLimits {
  public static int maxBitmapWidth;
  public static int maxBitmapHeight;

  private TextureLimits() {
  }
}

/*
 * Glide module that sets how images are decoded; it adds no custom components to Glide.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // Asks Glide to prefer 32-bit ARGB_8888 bitmaps, which keep alpha and full color at higher
    // memory cost.
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}

package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
  @Override
  public final void a(GlideBuilder builder) {
    // PREFER_ARGB_8888 favours quality, at four bytes per decoded pixel.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}

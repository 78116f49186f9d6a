package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Which app store the device has, and opening a link in it.
 */
public final class MarketUtils {

  private MarketUtils() {
  }

  /** Amazon's devices come with Amazon's store instead of Play. */
  public static boolean isAmazon() {
    return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /** Huawei's and Honor's devices come with AppGallery instead of Play. */
  public static boolean isAlternateStore() {
    return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /** The app id in a "details?id=..." store sub-link; empty when there is none. */
  public static String getAmazonAppId(String marketSubLink) {
    if (marketSubLink == null || !marketSubLink.startsWith("details?")) {
      return "";
    }
    String id = Uri.parse("market://" + marketSubLink).getQueryParameter("id");
    return id == null ? "" : id;
  }

  /** AppGallery's link for the app; null when the sub-link names no app. */
  public static String getAlternateStoreUrl(Context context, String marketSubLink) {
    String appId = getAmazonAppId(marketSubLink);
    return appId.length() > 0 ? "appmarket://details?id=" + appId : null;
  }

  /** Opens url, or fallbackUrl when no activity takes url. */
  public static void openMarketUrl(Context context, String url, String fallbackUrl) {
    try {
      context.startActivity(viewIntent(context, url));
    } catch (ActivityNotFoundException e) {
      context.startActivity(viewIntent(context, fallbackUrl));
    }
  }

  private static Intent viewIntent(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }
}

package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Superclass to the interstitial plugins.
 */
public abstract class InterstitialHelperBase {

  /**
   * These statics are shared by every helper instance, and the state receiver writes to them.
   */
  static boolean serviceStarted;
  static AudioItem currentItem;
  static boolean awaitingCurrentItem;
  static Context appContext;

  private static AudioServiceReceiver stateReceiver;
  private Runnable pendingAction;

  /**
   * Whether ads are enabled.
   */
  boolean isEnabled = true;

  /**
   * Registers at most once; later calls do nothing while a receiver is held.
   */
  static void registerStateReceiver(final Context context) {
    if (stateReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      stateReceiver = new AudioServiceReceiver();
      context.registerReceiver(stateReceiver, intentFilter);
    }
  }

  static void unregisterStateReceiver(final Context context) {
    if (stateReceiver != null) {
      try {
        context.unregisterReceiver(stateReceiver);
      } catch (final IllegalArgumentException e) {
        e.printStackTrace();
      }
      // Cleared even when unregistering throws, so a later register call can start afresh.
      stateReceiver = null;
    }
  }

  /**
   * The action is cleared only after it runs, so it never runs twice.
   */
  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  /**
   * @param activity and {@code Activity} instance
   * @param action   the {@code Runnable} to run after the ad has been dismissed
   * @return whether an ad was actually shown
   */
  public final boolean show(final Activity activity, final Runnable action) {
    // Stored first so that whichever path below runs it can find it. RUN_BEFORE_SHOW runs it now,
    // and the clear means the after-show check cannot repeat it.
    pendingAction = action;
    if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
      runPendingAction();
      AdManager.onInterstitialHandled();
    }
    boolean shown = showFor(activity);
    // If no ad was shown, the action runs at once and is not held for a dismissal.
    if (!shown || getState() == InterstitialState.RUN_AFTER_SHOW) {
      runPendingAction();
      AdManager.onInterstitialHandled();
    }
    return shown;
  }

  /**
   * Show an interstitial ad for this activity.
   *
   * @param activity and {@code Activity} instance
   * @return whether an ad was shown
   */
  protected abstract boolean showFor(Activity activity);

  /**
   * Return the plugin's interstitial state as an {@code int}.
   *
   * @return an {@code int} describing the ad's state
   */
  protected abstract int getState();

  /**
   * Load an interstitial ad.
   */
  protected abstract void load();

  /**
   * Whether an interstitial ad is ready to be shown.
   *
   * @return true if the interstitial ad has been loaded
   */
  protected abstract boolean isLoaded();

  /**
   * Whether an interstitial ad is ready to be shown for this activity.
   *
   * @param activity and {@code Activity} instance
   * @return true if the interstitial ad can be shown for this activity
   */
  protected abstract boolean isReadyFor(Activity activity);

  /**
   * Handle the dismissal of an interstitial.
   */
  protected void onDismissed() {
    // can override and implement
  }

  /**
   * Handle the stopping of an interstitial.
   */
  protected final void onStopped() {
    // Only RUN_ON_STOP or RUN_ON_STOP_OR_DESTROY run the action here, but AdManager is told on
    // every stop.
    if (getState() == InterstitialState.RUN_ON_STOP
        || getState() == InterstitialState.RUN_ON_STOP_OR_DESTROY) {
      runPendingAction();
    }
    AdManager.onInterstitialHandled();
  }

  /**
   * Handle the destroying of an interstitial.
   */
  protected final void onDestroyed() {
    // Only RUN_ON_STOP_OR_DESTROY runs the action on destroy. AdManager is told either way.
    if (getState() == InterstitialState.RUN_ON_STOP_OR_DESTROY) {
      runPendingAction();
    }
    AdManager.onInterstitialHandled();
  }

  public static class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      // A null intent or any other action is ignored.
      if (intent == null || !"com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        return;
      }
      final String stateString = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.STATE");
      final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
      switch (state) {
        case Paused: {
          // The item is taken only on Paused and only while one is awaited. Clearing the flag
          // keeps later pauses from overwriting it.
          if (InterstitialHelperBase.awaitingCurrentItem) {
            InterstitialHelperBase.currentItem =
                intent.getParcelableExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.CURRENT_ITEM");
            InterstitialHelperBase.awaitingCurrentItem = false;
          }
          break;
        }
        default: {
          // do nothing
        }
      }
    }
  }
}

/*
 * Repeats a callback on the main thread every 500 ms from start() until stop(). A single
 * self-reposting Runnable on one Handler does the scheduling, so no extra thread is involved.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread twice a second from start() until stop(); the screens use it to
 * blink the time label while playback is paused.
 */
public class BlinkTimer {

  private static final long PERIOD_MILLIS = 500;

  /**
   * Bound to the main looper, so ticks run on the UI thread whichever thread builds the timer.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      // The tick runs before the next post is queued, so the first tick fires right after start().
      tick.run();
      handler.postDelayed(this, PERIOD_MILLIS);
    }
  };

  public BlinkTimer(Runnable tick) {
    this.tick = tick;
  }

  /** Starts blinking; a running timer starts over. */
  public void start() {
    // Removing first keeps calling start twice from running two loops at double the rate.
    handler.removeCallbacks(loop);
    handler.post(loop);
  }

  public void stop() {
    handler.removeCallbacks(loop);
  }
}

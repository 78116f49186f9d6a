/*
 * There is no hours field and minutes are not capped: 3600000 gives "60:00".
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import java.util.Locale;

/** Formats playback times for the time labels. */
public final class TimeFormatter {

  private TimeFormatter() {
  }

  /** Milliseconds as "m:ss", e.g. 75000 gives "1:15"; negative values give "0:00". */
  public static String format(int millis) {
    // Integer division truncates, so 999 gives 0 seconds.
    int seconds = Math.max(millis, 0) / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}

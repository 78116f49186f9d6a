/*
 * Holds a track's tag strings and turns them into a multi-line description, using labels taken
 * from the application's string resources.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;

/** The tags read from a track's file. */
public class AssetInfo {
  public String title;
  public String album;
  public String artist;
  public String year;

  /** The artist, album and year that are set, one "Label: value" line each. */
  public static String buildDescription(AssetInfo info) {
    Context context = RingtonesApplication.getAppContext();
    StringBuilder text = new StringBuilder();
    append(text, context.getString(R.string.track_info_artist), info.artist);
    append(text, context.getString(R.string.track_info_album), info.album);
    append(text, context.getString(R.string.track_info_year), info.year);
    return text.toString();
  }

  private static void append(StringBuilder text, String label, String value) {
    // Null or empty values are skipped together with their label. For example, artist "A", no
    // album and year "Y" give "<artist label>: A" and "<year label>: Y" on two lines.
    if (value != null && value.length() > 0) {
      // A newline goes only between entries, so the text never starts or ends with one, and it is
      // empty when all three values are missing.
      if (text.length() > 0) {
        text.append('\n');
      }
      text.append(label).append(": ").append(value);
    }
  }
}

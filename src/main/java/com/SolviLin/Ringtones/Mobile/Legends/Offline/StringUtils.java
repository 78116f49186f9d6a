/*
 * Converts null to an empty string, so callers can set text or join strings without null checks.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/** Small text helpers. */
public final class StringUtils {

  private StringUtils() {
  }

  /** The text, or "" for null. */
  public static String fixNullString(String text) {
    return text == null ? "" : text;
  }
}

/*
 * Plain value holder filled from a status page. empty() always returns the same instance, so
 * callers test for "no details" with ==, never by comparing fields, since a real reply can also
 * carry zeros.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * What a live stream's server reports about it: status, listener counts, bitrate and the song it
 * plays now. {@link #empty()} stands for "no details" and is compared by identity.
 */
public class StreamMetadata {

  private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

  /** Non-zero while the server's source is connected (online). */
  public int status;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  /** In kbit/s. */
  public int bitrate;
  private final String streamTitle;

  /** The values in the order of a status page. */
  StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String streamTitle) {
    // The parameters follow the status-page order (CURRENT, STATUS, PEAK, MAX, UNIQUE, BITRATE),
    // not the order the fields are declared in; swapped arguments would silently mislabel the
    // counts.
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.streamTitle = streamTitle;
  }

  /** The one instance that means "no details". */
  public static StreamMetadata empty() {
    return EMPTY;
  }

  /** The song now playing; never null. */
  public String getStreamTitle() {
    return streamTitle;
  }
}

/*
 * Plain holder; fields that are never set stay null.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/** A track's tags as the track-info dialog shows them. */
public class TrackInfo {
  public String artist;
  public String album;
  public String year;
}

package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/** Receives a track's tags on the UI thread. */
public interface TrackInfoCallback {
  /** @param trackInfo the tags, or null if none could be read */
  void onTrackInfo(TrackInfo trackInfo);
}

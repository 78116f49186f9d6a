package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * Receives a track-info task's raw data on the UI thread, for a caller that parses it itself.
 * Override the one it needs.
 */
public abstract class TaskCallbacks {

  /** A status page's text; null when it could not be read. */
  public void returnString(String data) {
  }

  /** A file's bytes. */
  public void returnFileData(byte[] data) {
  }
}

/*
 * Single-method callback that delivers a file deletion's outcome.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/** Told on the UI thread whether a FileDeleteTask removed its file. */
public interface DeleteCallback {
  void onDeleteFinished(boolean success);
}

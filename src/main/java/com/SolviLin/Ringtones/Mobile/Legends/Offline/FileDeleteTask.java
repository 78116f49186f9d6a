/*
 * Runs File.delete() for the first path on an AsyncTask worker and hands its true or false result
 * to DeleteCallback.onDeleteFinished on the UI thread.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path in the background, then tells the callback on the UI thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only paths[0] is used; any further paths are ignored.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    callback.onDeleteFinished(success);
  }
}

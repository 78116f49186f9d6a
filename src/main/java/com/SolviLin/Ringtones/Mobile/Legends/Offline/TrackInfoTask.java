/*
 * The base class fixes the flow. onPreExecute tells the listener; doInBackground calls the
 * subclass's read, with raw set when TaskCallbacks were given; onPostExecute sends the result to
 * those callbacks or to the listener. An exception in read is caught, its message kept in failure
 * and null returned, which the listener receives as trackInfoNotFound. open and readBytes are HTTP
 * helpers that subclasses share.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.os.AsyncTask;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the tasks that fetch what the track-info dialog shows, so one field can hold and cancel
 * any of them. The work runs off the UI thread; the listener hears the outcome on the UI thread,
 * and hears nothing more once the task is cancelled.
 *
 * @param <P> what the task reads: a uri or an asset's file descriptor
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

  /** Receives a task's outcome on the UI thread. */
  public abstract static class TrackInfoListener {

    /** The details found: {@link StreamMetadata#empty()} when there are none, null on failure. */
    public abstract void onTrackInfoReceived(StreamMetadata metadata);

    /** The lookup failed; unless overridden this is a null result. */
    public void trackInfoNotFound(String message) {
      onTrackInfoReceived(null);
    }

    /** The task was cancelled before it finished. */
    public void onTaskCancelled() {
    }

    /** The task is about to start. */
    public void onTrackInfoTaskStarted() {
    }
  }

  /**
   * Fifteen seconds, used for both the connect timeout and the read timeout.
   */
  static final int TIMEOUT_MILLIS = 15000;

  /**
   * Each constructor sets one of listener and callbacks and nulls the other; which one is set also
   * decides raw mode.
   */
  private final TrackInfoListener listener;
  private final TaskCallbacks callbacks;
  private String failure;

  TrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
    this.callbacks = null;
  }

  TrackInfoTask(TaskCallbacks callbacks) {
    this.listener = null;
    this.callbacks = callbacks;
  }

  /**
   * Reads the source, off the UI thread.
   *
   * @param raw true when the caller wants the raw page text or file bytes, not StreamMetadata
   */
  abstract Object read(P source, boolean raw) throws Exception;

  @Override
  protected final Object doInBackground(P... sources) {
    try {
      // Only the first parameter is read; execute() with no argument throws here and ends as a
      // null result.
      return read(sources[0], callbacks != null);
    } catch (Exception e) {
      // Some exceptions carry no message, so toString keeps at least the exception's class name.
      failure = e.getMessage() != null ? e.getMessage() : e.toString();
      return null;
    }
  }

  @Override
  protected void onPreExecute() {
    if (listener != null) {
      listener.onTrackInfoTaskStarted();
    }
  }

  /**
   * AsyncTask calls onPostExecute only for tasks that were not cancelled, so a cancelled task
   * reaches only onCancelled.
   */
  @Override
  protected void onPostExecute(Object result) {
    if (callbacks != null) {
      // byte[] goes to returnFileData; anything else, including null after a failure, is cast to
      // String and sent to returnString.
      if (result instanceof byte[]) {
        callbacks.returnFileData((byte[]) result);
      } else {
        callbacks.returnString((String) result);
      }
    } else if (result == null) {
      listener.trackInfoNotFound(failure);
    } else {
      listener.onTrackInfoReceived((StreamMetadata) result);
    }
  }

  @Override
  protected void onCancelled() {
    if (listener != null) {
      listener.onTaskCancelled();
    }
  }

  /**
   * Opens an HTTP request as a browser would send it: a SHOUTcast server answers other agents
   * with the audio stream instead of its pages.
   */
  static HttpURLConnection open(URL url, String method) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod(method);
    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
    return connection;
  }

  /** Reads at most limit bytes of the stream, and closes it. */
  static byte[] readBytes(InputStream in, int limit) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      // Each read asks for no more than what is left: with limit 524288 and 524000 bytes already
      // held, at most 288 more are read, so the result never exceeds limit.
      while (out.size() < limit
          && (n = in.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) != -1) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}

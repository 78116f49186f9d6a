/*
 * An IntentService queue runs one download at a time on its worker thread, while onStartCommand
 * runs on the main thread as each intent arrives. The two threads share running, the FROM_URI of
 * the download in progress, and cancelled, which the copy loop polls between reads; both are
 * volatile because one thread writes them and the other reads them. Every outcome goes out through
 * sendResult as a broadcast whose action ends in the result name.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, through TO_PATH + ".part", so TO_PATH only
 * ever holds a whole file. Broadcasts DOWNLOADING when data starts to arrive, then DOWNLOADED,
 * CANCELLED or ERROR. The CANCEL action, handled in onStartCommand, stops the running download.
 */
public class FileDownloader extends IntentService {
  private static final String ACTION_CANCEL = "com.SolviLin.Ringtones.Mobile.Legends.Offline.FileDownloader.action.CANCEL";
  private static final String EXTRA = "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.";

  private volatile String running;
  private volatile boolean cancelled;

  public FileDownloader() {
    super(FileDownloader.class.getSimpleName());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only the download in progress can be cancelled: a CANCEL whose FROM_URI matches nothing
    // running, such as one still queued, is dropped.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
      if (fromUri != null && fromUri.equals(running)) {
        cancelled = true;
      }
    }
    // The CANCEL intent is still queued, so the service stops when its work is done; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
    boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
    File target = new File(toPath);
    // Without OVERWRITE an existing target counts as done: DOWNLOADED is sent at once with no
    // network access.
    if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
      sendResult("DOWNLOADED", fromUri, toPath, autoplay, null);
      return;
    }
    File part = new File(toPath + ".part");
    // cancelled is cleared before running is published, so a CANCEL that matches the new running
    // URI cannot be wiped out by this reset.
    cancelled = false;
    running = fromUri;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      String type = connection.getContentType();
      // The content type is cut at ';', trimmed and lowercased before the list lookup, so
      // "Audio/MPEG; charset=x" matches only a list entry "audio/mpeg".
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      // Any status outside 200–299 is an error: for 404, 404 / 100 is 4, giving "HTTP 404 Not
      // Found"; no .part file is opened in that case.
      if (code / 100 != 2) {
        sendResult("ERROR", fromUri, null, false, "HTTP " + code + " " + connection.getResponseMessage());
      } else if (type != null && unacceptable != null
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
        sendResult("ERROR", fromUri, null, false, "Unacceptable content type " + type);
      } else {
        sendResult("DOWNLOADING", fromUri, toPath, false, null);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
          byte[] buffer = new byte[8192];
          // cancelled is checked before each read, so a cancel takes effect after at most one more
          // chunk of up to 8192 bytes is written.
          for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
          }
        }
        // The streams are closed before the outcome is chosen; only a complete copy is renamed
        // onto the target.
        if (cancelled) {
          part.delete();
          sendResult("CANCELLED", fromUri, null, false, null);
        } else if (part.renameTo(target)) {
          sendResult("DOWNLOADED", fromUri, toPath, autoplay, null);
        } else {
          sendResult("ERROR", fromUri, null, false, "Unable to write " + toPath);
        }
      }
    } catch (IOException e) {
      // A failure while connecting, reading or writing drops the partial file and reports the
      // exception text.
      part.delete();
      sendResult("ERROR", fromUri, null, false, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
      // Cleared in every outcome so a later CANCEL for this URI finds nothing to stop.
      running = null;
    }
  }

  /**
   * Only DOWNLOADING and DOWNLOADED carry TO_PATH, only DOWNLOADED carries AUTOPLAY, and
   * ERROR_MESSAGE is present only for ERROR.
   */
  private void sendResult(String result, String fromUri, String toPath, boolean autoplay, String errorMessage) {
    Intent broadcast = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.FileDownloader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA + "FROM_URI", fromUri);
    if (toPath != null) {
      broadcast.putExtra(EXTRA + "TO_PATH", toPath);
    }
    if ("DOWNLOADED".equals(result)) {
      broadcast.putExtra(EXTRA + "AUTOPLAY", autoplay);
    }
    if (errorMessage != null) {
      broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
    }
    sendBroadcast(broadcast);
  }
}

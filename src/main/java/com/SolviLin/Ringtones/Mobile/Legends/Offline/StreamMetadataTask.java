/*
 * In listener mode a HEAD request only checks that the file answers. In callbacks mode a GET reads
 * up to HEAD_LIMIT bytes (524,288) for tag parsing.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Track info of a remote file: execute(uri). A listener learns whether the file answers
 * (StreamMetadata.empty(), a file has no stream details) or not; TaskCallbacks get the file's
 * first bytes, where its tags are.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

  /** Enough of a file for tags at its start. */
  private static final int HEAD_LIMIT = 512 * 1024;

  public StreamMetadataTask(TrackInfoListener listener) {
    super(listener);
  }

  public StreamMetadataTask(TaskCallbacks callbacks) {
    super(callbacks);
  }

  @Override
  Object read(String uri, boolean raw) throws Exception {
    HttpURLConnection connection = open(new URL(uri), raw ? "GET" : "HEAD");
    try {
      if (raw) {
        return readBytes(connection.getInputStream(), HEAD_LIMIT);
      }
      // getInputStream throws for an HTTP error status (400 and above), which the base task
      // reports through trackInfoNotFound; a success yields empty().
      connection.getInputStream().close();
      return StreamMetadata.empty();
    } finally {
      connection.disconnect();
    }
  }
}

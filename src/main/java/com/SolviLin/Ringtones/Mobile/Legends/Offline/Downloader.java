/*
 * Fetches a SHOUTcast stream's status page and turns it into StreamMetadata. read() is called with
 * the stream URI. It opens the server's /7.html through the base class's open and readBytes, then
 * returns either the page text when raw is set or the parsed fields. parse() is static and can be
 * used on any page text.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Fetches a live stream's status from its SHOUTcast server: the page /7.html on the stream's host
 * and port, whose body is "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE". execute(streamUri).
 */
public class Downloader extends TrackInfoTask<String> {

  /** Hears a download's outcome. */
  public interface DownloadListener {
    void onMetadata(StreamMetadata metadata);

    /** @param code -1 the request failed, -3 the reply was empty or unreadable */
    void onError(String message, int code);
  }

  /** Longest status page read; the real one is a few hundred bytes. */
  private static final int PAGE_LIMIT = 64 * 1024;

  public Downloader(TrackInfoListener listener) {
    super(listener);
  }

  public Downloader(TaskCallbacks callbacks) {
    super(callbacks);
  }

  @Override
  Object read(String streamUri, boolean raw) throws Exception {
    URL stream = new URL(streamUri);
    URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    HttpURLConnection connection = open(page, "GET");
    try {
      // At most PAGE_LIMIT bytes are read, bounding memory if the server sends more than a status
      // page.
      String body = new String(readBytes(connection.getInputStream(), PAGE_LIMIT),
          Charset.forName("UTF-8"));
      return raw ? body : parse(body);
    } finally {
      // The connection is dropped whether the read succeeds or throws.
      connection.disconnect();
    }
  }

  /**
   * Reads a status page: the tags are dropped and the text is split at its first six commas, since
   * the song title may hold commas. A page that doesn't read so gives StreamMetadata.empty().
   */
  static StreamMetadata parse(String page) {
    // The limit of 7 keeps commas inside the title. For example, "<body>3,1,10,50,2,128,A - B,
    // Live</body>" gives the six numbers and the title "A - B, Live".
    String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return StreamMetadata.empty();
    }
    int[] values = new int[6];
    try {
      for (int i = 0; i < 6; i++) {
        values[i] = Integer.parseInt(fields[i].trim());
      }
    } catch (NumberFormatException e) {
      // Any non-numeric count makes the whole page unreadable, not just that one field.
      return StreamMetadata.empty();
    }
    return new StreamMetadata(values[0], values[1], values[2], values[3], values[4], values[5],
        fields[6].trim());
  }
}

/*
 * Both parsers return StreamMetadata; parseHtml only cuts the page down to its body text and
 * passes that to parseShoutcast.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a live stream's details from its server's status page (SHOUTcast /7.html). */
public final class StreamProvider {

  /**
   * Reluctant and DOTALL, any case: "<BODY>1,1,5,100,3,128,Song</BODY>" yields
   * "1,1,5,100,3,128,Song", even across line breaks.
   */
  private static final Pattern BODY =
      Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private StreamProvider() {
  }

  /** The plain "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE" text; empty() if unreadable. */
  public static StreamMetadata parseShoutcast(String text) {
    return Downloader.parse(text);
  }

  /** The same values inside an HTML page's body; empty() if there are none. */
  public static StreamMetadata parseHtml(String html) {
    Matcher body = BODY.matcher(html);
    return body.find() ? parseShoutcast(body.group(1)) : StreamMetadata.empty();
  }
}

/*
 * Playlist keeps its items, current index and shuffle order behind its own monitor: every method
 * that reads or moves them is synchronized, and the private playOrder() must only be called with
 * that lock held. PlaylistExpander builds a Playlist either directly from a screen's string-array
 * resources or, on a worker, by fetching the RSS feeds named in those arrays; build() then copies
 * its fields across. PlaylistLoader writes a Playlist to a private JSON file through a temporary
 * file and reads it back in two passes: load() for the header, then readPlaylist() for everything.
 * PlaylistMetadata holds the 21 extra strings both carry, indexed by METADATA.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Xml;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A player screen's list of tracks: its items, the current index and play order, the play modes
 * and the metadata its playlist manager carries. One instance is shared by a screen and the
 * AudioService; items never move, so an index is both the row and the track.
 */
public class Playlist extends PlaylistMetadata {

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** AUTOMATIC: feed entries are expanded when the manager runs EXPAND. */
  public enum ExpandMode { AUTOMATIC }

  /** MANUAL: the user asked for the next track; TRACK_ENDED: the service finished one. */
  public enum AdvanceReason { MANUAL, TRACK_ENDED }

  /**
   * One generator shared by all lists and reused by every shuffle().
   */
  private static final Random RANDOM = new Random();

  /** The playlist key, the path string "AudioNNNNNN/playlist_...". */
  public String id;
  /** Display name; the id unless one was given. */
  public String name;
  /** Asset sub-folder of the tracks. */
  public String folder;
  /** Class name of the screen that made the list. */
  public String className;
  public ExpandMode expandMode = ExpandMode.AUTOMATIC;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  /** The service's playback state for this list; never null. */
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  /**
   * Items are only ever added, by PlaylistExpander.build() and PlaylistLoader.read() before the
   * list is handed out, so an index stays valid for the life of the instance.
   */
  private final List<AudioItem> items = new ArrayList<>();
  /**
   * -1 means no current track; any other value is a valid index.
   */
  private int currentIndex = -1;
  /** Play order under SHUFFLE; null until shuffle() builds it. */
  private int[] order;

  /** Runs before a screen compares its list with the service's; nothing to prepare. */
  public static void prepare() {
  }

  /**
   * True if some track of the arrays is a feed with a uri: such a list comes from the playlist
   * manager, any other is built at once from the arrays.
   */
  public static boolean isExpandable(Context context, int typesRes, int filesRes) {
    // A missing or null entry in the types array reads as "", so types may be shorter than files.
    String[] types = context.getResources().getStringArray(typesRes);
    String[] files = context.getResources().getStringArray(filesRes);
    for (int i = 0; i < files.length; i++) {
      // Entries with a blank uri are skipped, just as entry() skips them.
      String uri = at(files, i).trim();
      if (!uri.isEmpty() && AudioItem.Type.parse(at(types, i), uri) == AudioItem.Type.FEED) {
        return true;
      }
    }
    return false;
  }

  private static String at(String[] values, int i) {
    // Tolerates a null array, an index past its end and a null element: a three-entry titles array
    // at i = 5 gives "".
    return values != null && i < values.length && values[i] != null ? values[i] : "";
  }

  /** The track of entry i of the four arrays, or null when its uri is empty. */
  private static AudioItem entry(String[] files, String[] titles, String[] descriptions,
      String[] types, int i) {
    // Only the uri is trimmed; title and description are kept as written.
    String uri = at(files, i).trim();
    if (uri.isEmpty()) {
      return null;
    }
    return new AudioItem(uri, at(titles, i), at(descriptions, i),
        AudioItem.Type.parse(at(types, i), uri));
  }

  public synchronized int size() {
    return items.size();
  }

  public synchronized boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** The item at index, or null for a bad index. */
  public synchronized AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public synchronized AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /** The current index, -1 for none. */
  public synchronized int getCurrentIndex() {
    return currentIndex;
  }

  /** Sets a valid index or -1; ignores anything else. */
  public synchronized void setCurrentIndex(int index) {
    // Example with five items: 4 or -1 is stored, while 5 or -2 leaves the current index
    // unchanged.
    if (index == -1 || isValidIndex(index)) {
      currentIndex = index;
    }
  }

  public synchronized boolean isCurrentIndex(int index) {
    return isValidIndex(index) && index == currentIndex;
  }

  /** Index of an equal item, -1 if absent. */
  public synchronized int indexOf(AudioItem item) {
    // Matches by AudioItem.equals, and the first match wins.
    return item == null ? -1 : items.indexOf(item);
  }

  /** Index of the first item with this uri, -1 if absent. */
  public synchronized int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      // A null uri never matches, so the result is -1.
      if (uri != null && uri.equals(items.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  /** The uri at index, or null for a bad index. */
  public synchronized String getUri(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.uri;
  }

  /**
   * Builds a fresh random play order that starts with the current index, if any. Moves no item
   * and keeps the current index.
   */
  public synchronized void shuffle() {
    // Example with five items and current index 2: rest is [0, 1, 3, 4], shuffled to, say, [3, 0,
    // 4, 1], giving order [2, 3, 0, 4, 1]. With no current index every index goes into rest, so
    // order always has exactly one slot per item.
    List<Integer> rest = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      if (i != currentIndex) {
        rest.add(i);
      }
    }
    Collections.shuffle(rest, RANDOM);
    order = new int[items.size()];
    int k = 0;
    if (isValidIndex(currentIndex)) {
      order[k++] = currentIndex;
    }
    for (int i : rest) {
      order[k++] = i;
    }
  }

  /** The indexes in play order: natural under SEQUENTIAL, shuffled (built lazily) under SHUFFLE. */
  private int[] playOrder() {
    // This method is not synchronized; advance(), previous() and playOrderCopy() call it while
    // holding the lock. An order whose length differs from the item count is rebuilt before use.
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      if (order == null || order.length != items.size()) {
        shuffle();
      }
      return order;
    }
    // SEQUENTIAL builds a fresh identity order on each call; nothing is cached.
    int[] natural = new int[items.size()];
    for (int i = 0; i < natural.length; i++) {
      natural[i] = i;
    }
    return natural;
  }

  private synchronized int[] playOrderCopy() {
    // The copy is taken under this list's lock, so hasSameOrder can compare two orders with
    // neither list locked.
    return playOrder().clone();
  }

  private static int positionOf(int[] order, int index) {
    for (int i = 0; i < order.length; i++) {
      if (order[i] == index) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Moves to the next track in play order. At the end only ALL_TRACKS wraps; a track that ended
   * under ONE_TRACK stays. Returns whether there is a track to play.
   */
  public synchronized boolean advance(AdvanceReason reason) {
    // Example, SEQUENTIAL with three items and current index 2: next is 3, past the end, so
    // ALL_TRACKS moves to 0, while OFF and ONE_TRACK return false and keep 2. Under SHUFFLE with
    // order [2, 3, 0, 4, 1] and current 0, position 2 moves the current index to 4.
    int[] order = playOrder();
    if (order.length == 0) {
      return false;
    }
    // With no current track, the play starts at the first index of the play order and the method
    // reports true.
    if (currentIndex < 0) {
      currentIndex = order[0];
      return true;
    }
    // Only an ended track repeats under ONE_TRACK; a MANUAL advance moves on exactly as under OFF.
    if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
      return true;
    }
    int next = positionOf(order, currentIndex) + 1;
    if (next < order.length) {
      currentIndex = order[next];
    } else if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = order[0];
    } else {
      return false;
    }
    return true;
  }

  /** Moves to the previous track in play order; only ALL_TRACKS wraps from the first to the last. */
  public synchronized boolean previous() {
    int[] order = playOrder();
    if (order.length == 0) {
      return false;
    }
    if (currentIndex < 0) {
      currentIndex = order[0];
      return true;
    }
    // Unlike advance(), ONE_TRACK has no effect here: at the first position with ONE_TRACK the
    // result is false.
    int previous = positionOf(order, currentIndex) - 1;
    if (previous >= 0) {
      currentIndex = order[previous];
    } else if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = order[order.length - 1];
    } else {
      return false;
    }
    return true;
  }

  /** The same logical playlist: the same id. */
  public boolean isSameAs(Playlist other) {
    // TextUtils.equals treats two null ids as equal.
    return other != null && TextUtils.equals(id, other.id);
  }

  /**
   * This very list. An equal list loaded or expanded anew is another instance, with its own
   * current index.
   */
  public boolean sameAs(Playlist other) {
    return other == this;
  }

  /** This very list, or the same id in the same play order (so it need not be shuffled again). */
  public boolean hasSameOrder(Playlist other) {
    // Each list is locked only while its own order is copied, so two lists are never locked at
    // once; under SHUFFLE the copy may first build an order for a list that had none.
    return other == this || isSameAs(other) && Arrays.equals(playOrderCopy(), other.playOrderCopy());
  }

  /**
   * Builds a playlist: from the track arrays of a screen at once (addTracks), or on the playlist
   * manager's worker by expanding the feed entries of the arrays (expand), which cancel() stops.
   */
  public static class PlaylistExpander extends PlaylistMetadata {
    /** The playlist path "AudioNNNNNN/playlist_..."; build() makes it the id and the folder. */
    public String path;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Class name of the screen that makes the list. */
    public String className;

    /**
     * stage only moves forward, from PENDING to RUNNING to DONE, and DONE is set even when
     * expand() throws.
     */
    private static final int PENDING = 0;
    private static final int RUNNING = 1;
    private static final int DONE = 2;

    private final String name;
    private final List<AudioItem> items = new ArrayList<>();
    private volatile int stage = PENDING;
    /**
     * Written by cancel() on any thread and polled by the worker between entries and between feed
     * events.
     */
    private volatile boolean cancelled;
    /**
     * The feed connection in use, published so that cancel() can disconnect it from another
     * thread; null between feeds.
     */
    private volatile HttpURLConnection connection;
    /**
     * Set on the worker when a feed fails; build() turns it into a null result.
     */
    private boolean failed;

    public PlaylistExpander(Context context) {
      // Leaves path null until the caller sets it, and leaves name null so build() names the list
      // by its path.
      this.name = null;
    }

    public PlaylistExpander(String id, String name) {
      this.path = id;
      this.name = name;
    }

    /** Appends one item per entry of the four string arrays. */
    public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
        int descriptionsRes, int typesRes) {
      // All four arrays are read whole; shorter titles, descriptions or types arrays yield "" for
      // the missing entries through at().
      String[] files = context.getResources().getStringArray(filesRes);
      String[] titles = context.getResources().getStringArray(titlesRes);
      String[] descriptions = context.getResources().getStringArray(descriptionsRes);
      String[] types = context.getResources().getStringArray(typesRes);
      for (int i = 0; i < files.length; i++) {
        AudioItem item = entry(files, titles, descriptions, types, i);
        if (item != null) {
          items.add(item);
        }
      }
      return this;
    }

    /**
     * Appends the entries of the four arrays, each feed entry replaced by the items of its feed
     * (one per enclosure). A feed that cannot be fetched or read fails the whole expansion: build()
     * then gives null. Runs on a worker thread.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      stage = RUNNING;
      try {
        // The cancel check between entries stops further entries and feeds; a feed already being
        // read is stopped by cancel()'s disconnect instead.
        for (int i = 0; i < files.length && !cancelled; i++) {
          AudioItem item = entry(files, titles, descriptions, types, i);
          if (item == null) {
            continue;
          }
          // A feed entry contributes its enclosures, not itself; other entries are kept as they
          // are.
          if (item.source == AudioItem.Type.FEED) {
            readFeed(item.uri);
          } else {
            items.add(item);
          }
        }
      } catch (IOException | XmlPullParserException e) {
        // The first failing feed ends the loop, so later entries are not added either, and build()
        // returns null.
        failed = true;
      } catch (RuntimeException e) {
        // cancel() disconnects under a running read, which may then break in any way.
        if (!cancelled) {
          throw e;
        }
      } finally {
        stage = DONE;
      }
      return this;
    }

    private void readFeed(String url) throws IOException, XmlPullParserException {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      // The connection is published before the cancelled check: either cancel() sees this
      // connection and disconnects it, or this check sees the flag, so no cancel falls between the
      // two.
      connection = conn;
      try {
        if (cancelled) {
          throw new IOException("Cancelled");
        }
        // A status outside 200–299 fails the expansion just like a network error.
        if (conn.getResponseCode() / 100 != 2) {
          throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
        }
        try (InputStream in = conn.getInputStream()) {
          parseFeed(in);
        }
      } finally {
        // Cleared before disconnecting, so a later cancel() never reaches a finished connection.
        connection = null;
        conn.disconnect();
      }
    }

    /** Reads an RSS feed: one LINK item per enclosure of each item, with the item's texts. */
    private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
      XmlPullParser parser = Xml.newPullParser();
      // A null encoding lets the parser detect the encoding from the document.
      parser.setInput(in, null);
      String title = "";
      String text = "";
      // urls is null outside an item, which also makes the channel's own title and description
      // ignored.
      List<String> urls = null;
      for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
          event = parser.next()) {
        // The tag name is taken before nextText(), which moves the parser on to the end tag.
        String tag = parser.getName();
        if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
          title = "";
          text = "";
          urls = new ArrayList<>();
        } else if (event == XmlPullParser.START_TAG && urls != null && "title".equals(tag)) {
          title = parser.nextText();
        } else if (event == XmlPullParser.START_TAG && urls != null
            && "description".equals(tag)) {
          text = parser.nextText();
        } else if (event == XmlPullParser.START_TAG && urls != null && "enclosure".equals(tag)) {
          String url = parser.getAttributeValue(null, "url");
          if (url != null && !url.trim().isEmpty()) {
            urls.add(url.trim());
          }
        } else if (event == XmlPullParser.END_TAG && urls != null && "item".equals(tag)) {
          // Example: an item with two enclosures adds two LINK items that share its title and
          // description; an item with no enclosure adds nothing.
          for (String url : urls) {
            items.add(new AudioItem(url, title, text, AudioItem.Type.LINK));
          }
          urls = null;
        }
      }
    }

    /** Stops a running expansion; safe from any thread. Its result is then null. */
    public void cancel() {
      // The flag is set before the connection is read, the reverse of the order in readFeed(), so
      // one side always sees the other.
      cancelled = true;
      HttpURLConnection conn = connection;
      if (conn != null) {
        conn.disconnect();
      }
    }

    public boolean isCancelled() {
      return cancelled;
    }

    /** Made, but expand() not begun. */
    public boolean isPending() {
      return stage == PENDING;
    }

    /** Inside expand(). */
    public boolean isRunning() {
      return stage == RUNNING;
    }

    /**
     * The playlist: id and folder from the path, the name (or the id), modes, owner class,
     * metadata and items; null after a failed or cancelled expansion.
     */
    public Playlist build() {
      // A cancel made before expand() ever ran also yields null, as does one made after it
      // finished.
      if (failed || cancelled) {
        return null;
      }
      Playlist playlist = new Playlist();
      // Both id and folder come from path; a PlaylistExpander made from a Context needs path set
      // first, or both stay null.
      playlist.id = path;
      playlist.name = TextUtils.isEmpty(name) ? path : name;
      playlist.folder = path;
      playlist.className = className;
      playlist.expandMode = expandMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.setMetadata(getMetadata());
      // The new list gets its own copy of the item references, so later additions to this builder
      // do not reach it.
      playlist.items.addAll(items);
      return playlist;
    }
  }

  /**
   * Saves a playlist to, and reads it back from, a JSON file in the app's private files, with the
   * time it was saved. load() reads only the header, so a stale file is rejected before its tracks
   * are read; readPlaylist() then reads the whole list. The main thread cancels by writing
   * CANCELLED into state.
   */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

    /**
     * Written by the worker through begin(), end() and fail(), each of which leaves CANCELLED as
     * it is; volatile so the worker sees a CANCELLED set by the main thread.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /** When the loaded file was saved, epoch ms. */
    public long lastModified;

    /**
     * Null when the loader is made with the no-argument constructor; such a loader can read, but
     * save() needs a playlist.
     */
    private final Playlist playlist;
    /**
     * Set by load() and reused by readPlaylist(), so load() must run first.
     */
    private String filename;

    public PlaylistLoader() {
      this(null);
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Reads the header of the file: its save time into lastModified. Throws FileNotFoundException
     * when the file is absent and IOException when it cannot be read.
     */
    public void load(Context context, String filename) throws IOException {
      this.filename = filename;
      // The header read stops at the "tracks" key and discards what it built; only lastModified
      // and state remain.
      read(context, false);
    }

    /** Reads the whole file that load() opened; null if cancelled midway. */
    public Playlist readPlaylist(Context context) throws IOException {
      return read(context, true);
    }

    private Playlist read(Context context, boolean withTracks) throws IOException {
      // A loader that is already cancelled reads nothing and stays CANCELLED.
      if (!begin(LoaderState.READING)) {
        return null;
      }
      // try-with-resources closes the file on every early return, including a cancel or the stop
      // at "tracks".
      try (JsonReader reader =
          new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
        Playlist result = new Playlist();
        // Starts from the new Playlist's values, all "", so a key missing from the file leaves "";
        // setMetadata copies the array back after the loop.
        String[] metadata = result.getMetadata();
        reader.beginObject();
        while (reader.hasNext()) {
          String key = reader.nextName();
          // The position of the key in METADATA, or -1 if it is not a metadata key.
          int meta = Arrays.asList(METADATA).indexOf(key);
          if ("timestamp".equals(key)) {
            lastModified = reader.nextLong();
          } else if ("id".equals(key)) {
            result.id = nextString(reader);
          } else if ("name".equals(key)) {
            result.name = nextString(reader);
          } else if ("folder".equals(key)) {
            result.folder = nextString(reader);
          } else if ("className".equals(key)) {
            result.className = nextString(reader);
          } else if ("expandMode".equals(key)) {
            // valueOf on an unknown name throws IllegalArgumentException, which is reported below
            // as a malformed file.
            result.expandMode = ExpandMode.valueOf(reader.nextString());
          } else if ("shuffleMode".equals(key)) {
            result.shuffleMode = ShuffleMode.valueOf(reader.nextString());
          } else if ("repeatMode".equals(key)) {
            result.repeatMode = RepeatMode.valueOf(reader.nextString());
          } else if (meta >= 0) {
            metadata[meta] = nextString(reader);
          } else if ("tracks".equals(key) && withTracks) {
            reader.beginArray();
            while (reader.hasNext()) {
              // Checked before each track, so a cancel stops the read between items and returns
              // null with the state left CANCELLED.
              if (state == LoaderState.CANCELLED) {
                return null;
              }
              result.items.add(readItem(reader));
            }
            reader.endArray();
          } else if ("tracks".equals(key)) {
            // Header mode: save() writes every header key before "tracks", so nothing needed is
            // lost by stopping here.
            end();
            return null;
          } else {
            // Unknown keys are skipped, so files with extra fields still load.
            reader.skipValue();
          }
        }
        reader.endObject();
        result.setMetadata(metadata);
        end();
        return result;
      } catch (IllegalStateException | IllegalArgumentException e) {
        // JsonReader throws IllegalStateException for a value of the wrong type; both runtime
        // errors become an IOException after the state is set to FAILED.
        fail();
        throw new IOException("Malformed playlist file " + filename, e);
      } catch (IOException e) {
        fail();
        throw e;
      }
    }

    private static String nextString(JsonReader reader) throws IOException {
      // A JSON null becomes a Java null instead of an IllegalStateException from nextString().
      if (reader.peek() == JsonToken.NULL) {
        reader.nextNull();
        return null;
      }
      return reader.nextString();
    }

    private static AudioItem readItem(JsonReader reader) throws IOException {
      // Defaults for keys the file lacks are empty strings and type ASSET; artist, album, year and
      // composer keep whatever the AudioItem constructor gives them.
      AudioItem item = new AudioItem("", "", "", AudioItem.Type.ASSET);
      reader.beginObject();
      while (reader.hasNext()) {
        String key = reader.nextName();
        if ("uri".equals(key)) {
          item.uri = nextString(reader);
        } else if ("title".equals(key)) {
          item.title = nextString(reader);
        } else if ("description".equals(key)) {
          item.description = nextString(reader);
        } else if ("type".equals(key)) {
          item.source = AudioItem.Type.valueOf(reader.nextString());
        } else if ("artist".equals(key)) {
          item.artist = nextString(reader);
        } else if ("album".equals(key)) {
          item.album = nextString(reader);
        } else if ("year".equals(key)) {
          item.year = nextString(reader);
        } else if ("composer".equals(key)) {
          item.composer = nextString(reader);
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      return item;
    }

    /**
     * Writes the playlist with the current time: to a temporary file first, renamed when complete.
     * Throws IOException when it fails or is cancelled.
     */
    public void save(Context context, String filename) throws IOException {
      // The real file is replaced only by the rename, after the whole JSON has been written.
      String temp = filename + ".tmp";
      try {
        if (!begin(LoaderState.WRITING)) {
          throw new IOException("Saving cancelled");
        }
        List<AudioItem> tracks;
        // The items are copied under the playlist's lock, so the slow write holds no lock and
        // works on a fixed list.
        synchronized (playlist) {
          tracks = new ArrayList<>(playlist.items);
        }
        try (JsonWriter writer = new JsonWriter(
            new OutputStreamWriter(context.openFileOutput(temp, Context.MODE_PRIVATE), "UTF-8"))) {
          writer.beginObject();
          // The time when saving begins; load() returns it as lastModified.
          writer.name("timestamp").value(System.currentTimeMillis());
          writer.name("id").value(playlist.id);
          writer.name("name").value(playlist.name);
          writer.name("folder").value(playlist.folder);
          writer.name("className").value(playlist.className);
          writer.name("expandMode").value(playlist.expandMode.name());
          writer.name("shuffleMode").value(playlist.shuffleMode.name());
          writer.name("repeatMode").value(playlist.repeatMode.name());
          String[] metadata = playlist.getMetadata();
          for (int i = 0; i < METADATA.length; i++) {
            writer.name(METADATA[i]).value(metadata[i]);
          }
          // "tracks" must stay the last key, because load() stops reading when it reaches it.
          writer.name("tracks").beginArray();
          for (AudioItem item : tracks) {
            // Checked for each track; the cancel exception is handled below like any other write
            // failure.
            if (state == LoaderState.CANCELLED) {
              throw new IOException("Saving cancelled");
            }
            writer.beginObject();
            writer.name("uri").value(item.uri);
            writer.name("title").value(item.title);
            writer.name("description").value(item.description);
            writer.name("type").value(item.source.name());
            writer.name("artist").value(item.artist);
            writer.name("album").value(item.album);
            writer.name("year").value(item.year);
            writer.name("composer").value(item.composer);
            writer.endObject();
          }
          writer.endArray();
          writer.endObject();
        }
        // renameTo returns false instead of throwing, so a failed rename is turned into an
        // IOException here.
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
          throw new IOException("Cannot write " + filename);
        }
        end();
      } catch (IOException e) {
        // Every failure, including a cancel, removes the temporary file and leaves any earlier
        // saved file in place.
        context.deleteFile(temp);
        fail();
        throw e;
      }
    }

    /** Enters a running state unless cancelled. */
    private boolean begin(LoaderState running) {
      // Each of begin(), end() and fail() checks for CANCELLED first and leaves it in place rather
      // than replacing it.
      if (state == LoaderState.CANCELLED) {
        return false;
      }
      state = running;
      return true;
    }

    private void end() {
      if (state != LoaderState.CANCELLED) {
        state = LoaderState.DONE;
      }
    }

    private void fail() {
      if (state != LoaderState.CANCELLED) {
        state = LoaderState.FAILED;
      }
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    /** Loading or saving. */
    public boolean isRunning() {
      return state == LoaderState.READING || state == LoaderState.WRITING;
    }

    public boolean isLoading() {
      return state == LoaderState.READING;
    }

    public boolean isSaving() {
      return state == LoaderState.WRITING;
    }

    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }
  }
}

/** The metadata strings a playlist and its builder carry for the playlist managers. */
abstract class PlaylistMetadata {

  /** Keys of the metadata strings, in the order of getMetadata()/setMetadata(). */
  static final String[] METADATA = {"description", "subtitle", "artwork", "attribution", "author",
      "category", "version", "defaultType", "defaultRate", "defaultFormat", "defaultBits", "format",
      "defaultPlayLength", "source", "settings", "copyright", "website", "artworkUrl", "iconUrl",
      "thumbnailUrl", "coverImage"};

  // Copied by the playlist managers; carried and saved, never read here.
  public String description = "";
  public String subtitle = "";
  public String artwork = "";
  public String attribution = "";
  public String author = "";
  public String category = "";
  public String version = "";
  public String defaultType = "";
  public String defaultRate = "";
  public String defaultFormat = "";
  public String defaultBits = "";
  public String format = "";
  public String defaultPlayLength = "";
  public String source = "";
  public String settings = "";
  public String copyright = "";
  public String website = "";
  public String artworkUrl = "";
  public String iconUrl = "";
  public String thumbnailUrl = "";
  public String coverImage = "";


  /**
   * Returns a new array on each call, in METADATA order, so METADATA, this array and setMetadata's
   * indexes must list the same 21 fields in the same order; index 2, for example, is "artwork" in
   * all three.
   */
  String[] getMetadata() {
    return new String[] {description, subtitle, artwork, attribution, author, category, version,
        defaultType, defaultRate, defaultFormat, defaultBits, format, defaultPlayLength, source,
        settings, copyright, website, artworkUrl, iconUrl, thumbnailUrl, coverImage};
  }

  /**
   * values needs at least 21 entries, indexed as in METADATA; the elements are stored as given,
   * nulls included.
   */
  void setMetadata(String[] values) {
    description = values[0];
    subtitle = values[1];
    artwork = values[2];
    attribution = values[3];
    author = values[4];
    category = values[5];
    version = values[6];
    defaultType = values[7];
    defaultRate = values[8];
    defaultFormat = values[9];
    defaultBits = values[10];
    format = values[11];
    defaultPlayLength = values[12];
    source = values[13];
    settings = values[14];
    copyright = values[15];
    website = values[16];
    artworkUrl = values[17];
    iconUrl = values[18];
    thumbnailUrl = values[19];
    coverImage = values[20];
  }
}

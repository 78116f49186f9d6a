/*
 * Drives the playlist manager service through its intents on its real worker looper, against a
 * local HTTP server that always answers with the same RSS feed. Each test builds intents from the
 * PM and EXTRA prefixes and passes them to onStartCommand with rising start ids. It then idles the
 * worker looper until they are handled and checks the recorded broadcasts and the static current
 * playlist. The server counts down requested on every hit and holds the /slow path until release
 * fires, so a test can watch or cancel a running expansion. The Manager subclass answers
 * getStringArray from arrays the test sets, which EXPAND reads.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio314914_PlaylistManager driven as Android drives it: each Intent goes to onStartCommand,
 * runs on the service's worker thread, and its broadcasts are read back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Prefix of every action and broadcast name; the action or broadcast name follows the trailing
   * dot.
   */
  private static final String PM = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.";
  /**
   * Prefix of every extra name, including the STATUS extra read back from broadcasts.
   */
  private static final String EXTRA = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.";
  private static final String FILE = "Audio314914_playlist.json";
  private static final String PATH = "Audio314914/playlist_795394_647135_314914";
  /**
   * Three items: the first has an enclosure, the second has none and yields no track, and the
   * third puts its enclosure before its title and has no type. Expansion is therefore expected to
   * give exactly 1.ogg and 2.ogg.
   */
  private static final String RSS = "<rss version=\"2.0\"><channel><title>Tones</title>"
      + "<item><title>One</title><description>First</description>"
      + "<enclosure url=\"http://127.0.0.1/1.ogg\" type=\"audio/ogg\"/></item>"
      + "<item><title>No audio</title></item>"
      + "<item><enclosure url=\"http://127.0.0.1/2.ogg\"/><title>Two</title></item>"
      + "</channel></rss>";

  /** The manager with its four track arrays (resource ids 1 to 4) given by the test. */
  public static class Manager extends Audio314914_PlaylistManager {
    /**
     * Static because Robolectric, not the test, creates the service instance; expand() sets it
     * before each EXPAND.
     */
    static String[][] arrays;

    @Override
    public Resources getResources() {
      Resources base = super.getResources();
      // A new Resources on the base assets keeps every other lookup as usual and replaces only
      // string arrays.
      return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
        @Override
        public String[] getStringArray(int id) {
          // Ids 1 to 4 map to indexes 0 to 3; any other id throws ArrayIndexOutOfBoundsException.
          return arrays[id - 1];
        }
      };
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final CountDownLatch requested = new CountDownLatch(1);
  /**
   * Held by the /slow handler until a test or tearDown counts it down.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  private String feed;
  private Manager service;
  private int startId;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system choose a free port; feed reads it back once the server has started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requested.countDown();
      if (exchange.getRequestURI().getPath().equals("/slow")) {
        try {
          // Waits at most ten seconds, so a test that never releases the request still ends.
          release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      byte[] body = RSS.getBytes(StandardCharsets.UTF_8);
      try {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      } catch (java.io.IOException e) {
        // The client cancelled.
      }
    });
    server.start();
    // Base URL with no path; tests append /feed or /slow.
    feed = "http://127.0.0.1:" + server.getAddress().getPort();
    service = Robolectric.buildService(Manager.class).create().get();
    // The current playlist is static and outlives each test, so it is cleared here.
    Audio314914_PlaylistManager.setCurrentPlaylist(null);
  }

  @After
  public void tearDown() {
    // Released before stopping, so a handler still held on /slow returns rather than waiting out
    // its ten seconds.
    release.countDown();
    server.stop(0);
  }

  private void send(Intent intent) {
    // Start ids rise from 1 across the test, as Android would give them.
    service.onStartCommand(intent, 0, ++startId);
  }

  /** Waits until the worker has handled every Intent sent so far. */
  private void finish() {
    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
    // Waits until the worker's queue is idle, which includes any request still held by the server.
    shadowOf(worker).idle();
  }

  private void run(Intent intent) {
    send(intent);
    finish();
  }

  private static Intent action(String action) {
    // Every action carries the file name, so save and load use the same file unless a test
    // overrides it.
    return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
  }

  private static Intent load(long maxAge) {
    return action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  /** Sets the tracks the screen's arrays hold and the seed list it hands over, as EXPAND does. */
  private static Intent expand(String... files) {
    String[] types = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      types[i] = files[i].startsWith("http") ? "feed" : "asset";
    }
    // Arrays 1 and 2 both hold the file names, so each title equals its uri; array 3 is empty and
    // array 4 holds the types built above.
    Manager.arrays = new String[][] {files, files.clone(), new String[0], types};
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
    seed.path = PATH;
    // The seed only carries PATH and is made current; the expanded list is expected to keep that
    // path as its id.
    Audio314914_PlaylistManager.setCurrentPlaylist(seed.build());
    return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  /** The broadcasts so far, as "ACTION" or "ACTION STATUS". */
  private List<String> broadcasts() {
    List<String> result = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      String status = intent.getStringExtra(EXTRA + "STATUS");
      // Strips the broadcast prefix. For example, PM + "broadcast.PLAYLIST_NOT_LOADED" with STATUS
      // STALE becomes "PLAYLIST_NOT_LOADED STALE".
      result.add(intent.getAction().substring((PM + "broadcast.").length())
          + (status == null ? "" : " " + status));
    }
    return result;
  }

  private static List<String> uris(Playlist playlist) {
    List<String> uris = new ArrayList<>();
    for (int i = 0; i < playlist.size(); i++) {
      uris.add(playlist.getUri(i));
    }
    return uris;
  }

  @Test
  public void savedPlaylistLoadsBackUnlessStaleMissingOrUnreadable() throws Exception {
    Playlist saved = new Playlist.PlaylistExpander(PATH, null)
        .expand(new String[] {"a.ogg", "b.ogg"}, new String[] {"A", "B"}, null, null).build();
    // Non-default modes and a subtitle are set, so the round trip shows they are written and read
    // back.
    saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    saved.subtitle = "Tones";
    Audio314914_PlaylistManager.setCurrentPlaylist(saved);
    run(action("SAVE"));
    // A maximum age of 86400000 ms, one day, keeps the file just saved fresh.
    run(load(86400000L));
    Playlist loaded = Audio314914_PlaylistManager.getCurrentPlaylist();
    // Loading builds a new instance that matches the saved one by id, uris, titles, modes and
    // subtitle.
    assertNotSame(saved, loaded);
    assertTrue(loaded.isSameAs(saved));
    assertEquals(uris(saved), uris(loaded));
    assertEquals("B", loaded.getItem(1).title);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertEquals("Tones", loaded.subtitle);

    // Sleeping 5 ms makes the saved file older than the 1 ms maximum age of the next load, which
    // gives STALE.
    Thread.sleep(5);
    run(load(1));
    run(action("LOAD").putExtra(EXTRA + "FILENAME", "absent.json"));
    try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
      // The JSON is cut off, so the next load reports ERROR_LOADING.
      out.write("{\"timestamp\":\"soon\"".getBytes(StandardCharsets.UTF_8));
    }
    run(load(0));
    assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE",
        "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
    // None of the failed loads replaces the playlist that was loaded earlier.
    assertSame(loaded, Audio314914_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void expandTurnsEachFeedIntoItsEnclosuresAndSaves() {
    // The feed entry is replaced in place by its two enclosures, keeping the asset tracks before
    // and after it.
    run(expand("a.ogg", feed + "/feed", "b.ogg"));
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
    Playlist expanded = Audio314914_PlaylistManager.getCurrentPlaylist();
    assertEquals(PATH, expanded.id);
    assertEquals(Arrays.asList("a.ogg", "http://127.0.0.1/1.ogg", "http://127.0.0.1/2.ogg", "b.ogg"),
        uris(expanded));
    AudioItem two = expanded.getItem(2);
    assertEquals("Two", two.title);
    // A track taken from a feed enclosure counts as remote.
    assertTrue(two.isRemote());
    assertEquals("First", expanded.getItem(1).description);
  }

  @Test
  public void unreachableFeedFailsTheExpansion() throws Exception {
    int closedPort;
    // The port is bound and closed again, so nothing listens on it and the connection is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    Intent intent = expand("a.ogg", "http://127.0.0.1:" + closedPort + "/feed");
    Playlist seed = Audio314914_PlaylistManager.getCurrentPlaylist();
    run(intent);
    assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts());
    // A failed expansion leaves the seed as the current playlist and writes no file.
    assertSame(seed, Audio314914_PlaylistManager.getCurrentPlaylist());
    assertFalse(app.getFileStreamPath(FILE).exists());
  }

  @Test
  public void gettersFollowTheWork() throws Exception {
    // Before any work the status is UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN, Audio314914_PlaylistManager.getStatus(app));
    send(expand(feed + "/slow"));
    // Waits until the worker has reached the server; the server now holds the response, so the
    // expansion stays in progress.
    assertTrue(requested.await(10, TimeUnit.SECONDS));
    // While expanding, the loading and saving getters also report true.
    assertEquals(PlaylistStatus.EXPANDING, Audio314914_PlaylistManager.getStatus(app));
    assertTrue(Audio314914_PlaylistManager.isExpanding(app));
    assertTrue(Audio314914_PlaylistManager.isLoading(app));
    assertTrue(Audio314914_PlaylistManager.isSaving(app));
    release.countDown();
    // Once released, the worker finishes expanding and then saves, because expand() asks for a
    // save after expanding.
    finish();
    assertEquals(PlaylistStatus.SAVED, Audio314914_PlaylistManager.getStatus(app));
    assertFalse(Audio314914_PlaylistManager.isExpanding(app));
    assertFalse(Audio314914_PlaylistManager.isSaving(app));
    // The single feed gives the two enclosures of the RSS.
    assertEquals(2, Audio314914_PlaylistManager.getCurrentPlaylist().size());
    run(load(0));
    // A load right after the save reports the playlist as FRESH.
    assertEquals(PlaylistStatus.FRESH, Audio314914_PlaylistManager.getStatus(app));
    assertFalse(Audio314914_PlaylistManager.isLoading(app));
  }

  @Test
  public void cancelDuringAnExpansionReportsCancelledOnce() throws Exception {
    send(expand(feed + "/slow"));
    assertTrue(requested.await(10, TimeUnit.SECONDS));
    // CANCEL arrives while the worker is held in the feed request; the expected broadcasts show
    // one ERROR and nothing else.
    send(new Intent(PM + "action.CANCEL"));
    finish();
    assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio314914_PlaylistManager.getStatus(app));
  }

  @Test
  public void cancelBeforeAnExpansionReportsCancelledOnce() {
    // CANCEL is sent first and not waited for, yet the EXPAND queued after it still ends as
    // cancelled.
    send(new Intent(PM + "action.CANCEL"));
    run(expand("a.ogg"));
    assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio314914_PlaylistManager.getStatus(app));
  }
}

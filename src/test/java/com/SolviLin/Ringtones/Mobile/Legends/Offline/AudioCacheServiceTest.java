/*
 * Tests the audio cache. AudioCacheService takes DOWNLOAD and DELETE intents, starts IntentService
 * workers and broadcasts status changes; AudioCacheMap holds an entry per URL; AudioCacheSaver and
 * AudioCacheLoader write and read the index file. A local HttpServer serves a good file, a 404 and
 * an HTML page under audio names. runStartedServices does Android's part, running every started
 * worker in turn and idling the main looper so their broadcasts arrive, and it must follow any
 * call that starts work.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * The prefix of the app's actions and extras; cacheBroadcasts strips the cache part and drops
   * any other action that still carries it.
   */
  private static final String P = "com.SolviLin.Ringtones.Mobile.Legends.Offline.";
  /**
   * Filled in startServer with i % 251, a repeating pattern, so a truncated or shifted copy fails
   * assertArrayEquals.
   */
  private static final byte[] TONE = new byte[20000];

  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;

  @Before
  public void startServer() throws Exception {
    for (int i = 0; i < TONE.length; i++) {
      TONE[i] = (byte) (i % 251);
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serve("/tone.wav", 200, "audio/wav", TONE);
    serve("/missing.mp3", 404, "text/plain", new byte[] {'x'});
    // page.mp3 answers 200 but with an HTML type, and the test still expects ERROR, so a success
    // code alone does not make a download.
    serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
    server.start();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private void serve(String path, int code, String type, byte[] body) {
    server.createContext(path, exchange -> {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(code, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Runs the worker services the app started, as Android would, and delivers their broadcasts. */
  private void runStartedServices() throws Exception {
    // Idling first runs whatever the service posted to the main thread before the started-service
    // queue is read.
    shadowOf(Looper.getMainLooper()).idle();
    // Loops until the queue is empty, so services started while earlier ones were handled also
    // run.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      Class<? extends IntentService> worker =
          Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
      // Each worker is created, handles its intent once and is destroyed, as Android does with an
      // IntentService.
      Robolectric.buildIntentService(worker, intent).create().handleIntent().destroy();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void send(ServiceController<AudioCacheService> controller, String action, String uri) throws Exception {
    controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri))
        .startCommand(0, 1);
    runStartedServices();
  }

  /** The service's own broadcasts so far, STATUS_CHANGE with its status. */
  private List<String> cacheBroadcasts() {
    List<String> list = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      // After the cache prefix is removed, an action that still starts with P belongs to another
      // component, such as the loader or the saver, and is dropped.
      String action = intent.getAction().replace(P + "AudioCache.broadcast.", "");
      if (action.equals("STATUS_CHANGE")) {
        action += ":" + intent.getStringExtra(P + "extra.STATUS");
      }
      if (!action.startsWith(P)) {
        list.add(action);
      }
    }
    return list;
  }

  @Test
  public void downloadIntentCachesFileAndIndexSurvivesRestart() throws Exception {
    String url = url("/tone.wav");
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    // The worker this starts is run before any download, which puts LOADED first in the list
    // below.
    controller.get().requestCache("test_cache.dat");
    runStartedServices();
    send(controller, "DOWNLOAD", url);

    AudioCacheService service = controller.get();
    File file = new File(service.getPath(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
    assertTrue(service.isCached(url));
    assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
    assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
    // Each state change arrives as STATUS_CHANGE carrying the state, with separate DOWNLOADING and
    // DOWNLOADED events after it.
    assertEquals(Arrays.asList("LOADED", "STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
        "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), cacheBroadcasts());

    // Runs what destroy started; the restarted instance then finds the same path, so the index has
    // been written by this point.
    controller.destroy();
    runStartedServices();
    AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
    restarted.requestCache("test_cache.dat");
    runStartedServices();
    assertTrue(restarted.isCached(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getStatus(url));
    assertEquals(file.getPath(), restarted.getPath(url));
  }

  @Test
  public void deleteIntentRemovesFileAndFailedDownloadsReportError() throws Exception {
    // Makes AsyncTask work run inline, so work the service hands to a task is finished when send
    // returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    String url = url("/tone.wav");
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    AudioCacheService service = controller.get();
    send(controller, "DOWNLOAD", url);
    File file = new File(service.getPath(url));
    assertTrue(file.exists());

    send(controller, "DELETE", url);
    assertFalse(file.exists());
    assertFalse(service.isCached(url));
    // After the delete the entry stays, in READY, rather than being dropped.
    assertEquals(CacheItem.CacheState.READY, service.getStatus(url));
    assertTrue(cacheBroadcasts().contains("DELETED"));

    for (String failing : new String[] {url("/missing.mp3"), url("/page.mp3")}) {
      // Broadcasts are cleared for each URL, so the last one read is that URL's outcome.
      shadowOf(app).clearBroadcastIntents();
      send(controller, "DOWNLOAD", failing);
      assertEquals(CacheItem.CacheState.ERROR, service.getStatus(failing));
      assertFalse(service.isCached(failing));
      // A failed download must leave no temp file behind.
      assertFalse(new File(service.getTempPath(failing)).exists());
      assertEquals("ERROR", cacheBroadcasts().get(cacheBroadcasts().size() - 1));
    }
  }

  @Test
  public void downloadAnswersCachedFileAtOnceAndNeedsNetworkOtherwise() throws Exception {
    String url = url("/tone.wav");
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    send(controller, "DOWNLOAD", url);
    shadowOf(app).clearBroadcastIntents();
    // A second DOWNLOAD of a cached URL starts no worker and answers straight away.
    send(controller, "DOWNLOAD", url);
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), cacheBroadcasts());

    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    assertTrue(NetworkState.isWifi());
    // With no active network, a download of a new URL is refused, returns false and leaves its
    // status at NONE.
    shadowOf(manager).setActiveNetworkInfo(null);
    assertFalse(NetworkState.isAvailable());
    assertFalse(NetworkState.isDownloadAllowed());
    assertFalse(controller.get().download(url("/other.mp3"), false, false));
    assertEquals(CacheItem.CacheState.NONE, controller.get().getStatus(url("/other.mp3")));
  }

  @Test
  public void mapCreatesEntriesOnStatusOrPathAndTellsStatusChanges() {
    AudioCacheMap map = new AudioCacheMap();
    List<String> heard = new ArrayList<>();
    map.setListener((fromPath, state) -> heard.add(fromPath + ":" + state));
    // setProgress alone makes no entry; getItem still answers for a URL the map lacks, with state
    // NONE.
    map.setProgress("a", 40);
    assertFalse(map.hasItem("a"));
    assertEquals("", map.getPath("a"));
    assertEquals(CacheItem.CacheState.NONE, map.getItem("a").state);

    // setStatus and setPath do make entries, but only the status change reaches the listener, not
    // the path or the progress.
    map.setStatus("a", CacheItem.CacheState.QUEUED);
    map.setPath("b", "/cache/b.mp3");
    map.setProgress("a", 40);
    assertEquals(Arrays.asList("a:QUEUED"), heard);
    assertEquals(40, map.getItem("a").progress);
    assertTrue(map.hasItem("b"));
    assertEquals("b", map.getUrl("/cache/b.mp3"));
    assertEquals("", map.getUrl("/cache/none.mp3"));

    // Temp paths are stable for a URL, sit in the cache directory and keep the URL's extension,
    // falling back to .mp3 when the URL has none.
    String temp = map.getTempPath("http://host/x/song.ogg");
    assertEquals(temp, map.getTempPath("http://host/x/song.ogg"));
    assertTrue(temp.startsWith(map.getCacheDirectory() + "/") && temp.endsWith(".ogg"));
    assertTrue(map.getTempPath("http://host/stream").endsWith(".mp3"));
  }

  @Test
  public void indexSavesAndLoadsEntriesAndReportsBadFiles() throws Exception {
    AudioCacheMap map = new AudioCacheMap();
    map.setPath("a", "/cache/a.mp3");
    map.setFlag("a", true);
    map.setStatus("a", CacheItem.CacheState.DOWNLOADED);
    map.setStatus("b", CacheItem.CacheState.DOWNLOADING);
    // The map is passed through a Parcel first, the form in which it travels inside intents.
    Parcel parcel = Parcel.obtain();
    map.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    map = AudioCacheMap.CREATOR.createFromParcel(parcel);

    runWorker(AudioCacheSaver.class, new Intent().putExtra(P + "extra.AUDIO_CACHE", map));
    assertEquals(P + "AudioCacheSaver.broadcast.SAVED", lastBroadcast().getAction());
    AudioCacheMap loaded = runWorker(AudioCacheLoader.class, new Intent()).getParcelableExtra(P + "extra.AUDIO_CACHE");
    assertTrue(loaded.isCached("a"));
    assertEquals("/cache/a.mp3", loaded.getPath("a"));
    assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus("a"));
    // An entry saved as DOWNLOADING is loaded back as QUEUED.
    assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("b"));

    // With the file gone the loader gives an empty map; with unreadable contents it broadcasts
    // ERROR instead.
    app.deleteFile("index.dat");
    AudioCacheMap empty = runWorker(AudioCacheLoader.class, new Intent()).getParcelableExtra(P + "extra.AUDIO_CACHE");
    assertFalse(empty.hasItem("a"));
    try (FileOutputStream out = app.openFileOutput("index.dat", Context.MODE_PRIVATE)) {
      out.write("{broken".getBytes("UTF-8"));
    }
    assertEquals(P + "AudioCacheLoader.broadcast.ERROR", runWorker(AudioCacheLoader.class, new Intent()).getAction());
  }

  private Intent runWorker(Class<? extends IntentService> worker, Intent intent) {
    // Saver and loader get the same file name, so they share index.dat.
    intent.putExtra(P + "extra.FILENAME", "index.dat");
    Robolectric.buildIntentService(worker, intent).create().handleIntent().destroy();
    return lastBroadcast();
  }

  private Intent lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    return sent.get(sent.size() - 1);
  }
}

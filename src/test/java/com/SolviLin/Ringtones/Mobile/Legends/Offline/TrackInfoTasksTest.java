/*
 * Tests the track-info background tasks directly against a local HttpServer: Downloader for
 * SHOUTcast status pages, StreamMetadataTask for plain files and AssetInfoTask for asset
 * descriptors. Each task reports either to a TrackInfoListener, which Recorder logs event by
 * event, or to a TaskCallbacks that receives raw String or byte data. The server answers every
 * path with the current page field, except 404 for /missing.mp3 and an empty body for HEAD. It
 * logs each request into requests, so tests can check what the task fetched. Results are posted to
 * the main looper, so await idles it while waiting.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The track-info tasks: status-page rules, what each listener hears, and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

  private HttpServer server;
  /**
   * Each entry is the method, URI and User-Agent of one request, in arrival order.
   */
  private final List<String> requests = new ArrayList<>();
  /**
   * volatile because the server's handler thread reads it after the test thread writes it.
   */
  private volatile String page = "";

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
          + exchange.getRequestHeaders().getFirst("User-Agent"));
      // Only /missing.mp3 gets 404; every other path gets 200 with the page.
      boolean found = !exchange.getRequestURI().getPath().equals("/missing.mp3");
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      // For HEAD, a length of -1 tells HttpServer that there is no body.
      exchange.sendResponseHeaders(found ? 200 : 404,
          exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (!exchange.getRequestMethod().equals("HEAD")) {
          out.write(body);
        }
      }
    });
    server.start();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private String base() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Records what a listener hears, and on which thread. */
  private static class Recorder extends TrackInfoTask.TrackInfoListener {
    /**
     * Opens on the first received event, which ends both successful and failed runs.
     */
    final CountDownLatch done = new CountDownLatch(1);
    final List<String> events = new ArrayList<>();
    StreamMetadata metadata;
    String message;
    boolean onUiThread;

    @Override
    public void onTrackInfoReceived(StreamMetadata received) {
      metadata = received;
      // Records whether the result was delivered on the main thread.
      onUiThread = Looper.myLooper() == Looper.getMainLooper();
      events.add("received");
      done.countDown();
    }

    @Override
    public void trackInfoNotFound(String failure) {
      message = failure;
      events.add("notFound");
      super.trackInfoNotFound(failure);
    }

    @Override
    public void onTaskCancelled() {
      events.add("cancelled");
    }

    @Override
    public void onTrackInfoTaskStarted() {
      events.add("started");
    }
  }

  /** Runs the main looper until the latch opens: results are posted to the UI thread. */
  private static void await(CountDownLatch latch) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    // Waits 10 ms at a time and idles the main looper in between, since results are posted there;
    // fails after 20 seconds.
    while (!latch.await(10, TimeUnit.MILLISECONDS)) {
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue("no result in time", System.currentTimeMillis() < end);
    }
  }

  @Test
  public void statusPageRules() {
    // Fields in order: current, status, peak, max, unique, bitrate, then the title; the title is
    // everything after the sixth comma, so "Band - Song, Part 2" keeps its own comma.
    StreamMetadata m = Downloader.parse(
        "<html><body>12,1,40,100,9,128,Band - Song, Part 2</body></html>\n");
    assertEquals(12, m.currentListeners);
    assertEquals(1, m.status);
    assertEquals(40, m.peakListeners);
    assertEquals(100, m.maxListeners);
    assertEquals(9, m.uniqueListeners);
    assertEquals(128, m.bitrate);
    assertEquals("Band - Song, Part 2", m.getStreamTitle());
    // An empty title after the sixth comma gives "" rather than null.
    assertEquals("", Downloader.parse("<html><body>0,0,0,32,0,64,</body></html>").getStreamTitle());
    // Five fields, non-numeric fields and an empty page all return the shared empty instance,
    // compared by identity.
    assertSame(StreamMetadata.empty(), Downloader.parse("<html><body>1,1,2,3,4</body></html>"));
    assertSame(StreamMetadata.empty(), Downloader.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    assertSame(StreamMetadata.empty(), Downloader.parse(""));
  }

  @Test
  public void downloaderReadsTheStatusPageOfTheStreamsServer() throws Exception {
    page = "<html><body>3,1,7,50,2,96,Now Playing</body></html>";
    Recorder recorder = new Recorder();
    // Despite the path and query in the stream URL, the request goes to /7.html on that host.
    new Downloader(recorder).execute(base() + "/stream;stream.mp3?type=.mp3");
    await(recorder.done);

    // The first 23 characters cover "GET /7.html Mozilla/5.0", so only the start of the User-Agent
    // is checked.
    assertEquals("GET /7.html Mozilla/5.0", requests.get(0).substring(0, 23));
    assertEquals("[started, received]", recorder.events.toString());
    assertTrue(recorder.onUiThread);
    assertEquals(3, recorder.metadata.currentListeners);
    assertEquals("Now Playing", recorder.metadata.getStreamTitle());

    final String[] raw = new String[1];
    final CountDownLatch done = new CountDownLatch(1);
    // A TaskCallbacks receives the whole page unparsed through returnString.
    new Downloader(new TaskCallbacks() {
      @Override
      public void returnString(String data) {
        raw[0] = data;
        done.countDown();
      }
    }).execute(base() + "/");
    await(done);
    assertEquals(page, raw[0]);
  }

  @Test
  public void unreadableAndUnreachablePages() throws Exception {
    page = "<html><body>Not a status page</body></html>";
    Recorder garbage = new Recorder();
    new Downloader(garbage).execute(base() + "/");
    await(garbage.done);
    // An unreadable page still counts as received, carrying the empty instance.
    assertSame(StreamMetadata.empty(), garbage.metadata);

    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    Recorder unreachable = new Recorder();
    new Downloader(unreachable).execute("http://127.0.0.1:" + closedPort + "/");
    await(unreachable.done);
    // A connection failure reports notFound with a message, then received with null metadata.
    assertEquals("[started, notFound, received]", unreachable.events.toString());
    assertNotNull(unreachable.message);
    assertNull(unreachable.metadata);

    // Starts non-null, so the assertNull below proves returnString was called with null.
    final String[] raw = {"unset"};
    final CountDownLatch done = new CountDownLatch(1);
    new Downloader(new TaskCallbacks() {
      @Override
      public void returnString(String data) {
        raw[0] = data;
        done.countDown();
      }
    }).execute("http://127.0.0.1:" + closedPort + "/");
    await(done);
    assertNull(raw[0]);
  }

  @Test
  public void aCancelledTaskDeliversNoResult() throws Exception {
    page = "<html><body>3,1,7,50,2,96,Late</body></html>";
    Recorder recorder = new Recorder();
    Downloader task = new Downloader(recorder);
    task.execute(base() + "/");
    // Cancelled straight after execute; the listener must hear cancelled and never received.
    task.cancel(true);
    long end = System.currentTimeMillis() + 5000;
    // Waits up to 5 seconds for the cancelled event; the exact event list is asserted afterwards.
    while (!recorder.events.contains("cancelled") && System.currentTimeMillis() < end) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("[started, cancelled]", recorder.events.toString());
  }

  @Test
  public void assetInfoTaskClosesTheDescriptorAndHasNoStreamDetails() throws Exception {
    File file = File.createTempFile("tone", ".wav");
    byte[] bytes = {1, 2, 3, 4, 5};
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
    // Opened here so that the test can check afterwards whether the task closed it.
    ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    Recorder recorder = new Recorder();
    new AssetInfoTask(recorder).execute(new AssetFileDescriptor(fd, 0, bytes.length));
    await(recorder.done);
    assertNull(recorder.message);
    assertSame(StreamMetadata.empty(), recorder.metadata);
    // The descriptor is no longer valid, so the task closed it after reading.
    assertFalse(fd.getFileDescriptor().valid());

    final byte[][] data = new byte[1][];
    final CountDownLatch done = new CountDownLatch(1);
    new AssetInfoTask(new TaskCallbacks() {
      @Override
      public void returnFileData(byte[] fileData) {
        data[0] = fileData;
        done.countDown();
      }
    }).execute(new AssetFileDescriptor(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 1, 3));
    await(done);
    assertArrayEquals(new byte[] {2, 3, 4}, data[0]);
  }

  @Test
  public void streamMetadataTaskChecksTheFileOrReadsItsStart() throws Exception {
    page = "ID3 tags";
    Recorder found = new Recorder();
    // For a listener the task sends only a HEAD request, and an existing file yields the empty
    // instance.
    new StreamMetadataTask(found).execute(base() + "/song.mp3");
    await(found.done);
    assertSame(StreamMetadata.empty(), found.metadata);
    assertTrue(requests.get(0).startsWith("HEAD /song.mp3"));

    Recorder missing = new Recorder();
    // A 404 gives notFound, then received with null metadata.
    new StreamMetadataTask(missing).execute(base() + "/missing.mp3");
    await(missing.done);
    assertEquals("[started, notFound, received]", missing.events.toString());
    assertNull(missing.metadata);

    final byte[][] data = new byte[1][];
    final CountDownLatch done = new CountDownLatch(1);
    new StreamMetadataTask(new TaskCallbacks() {
      @Override
      public void returnFileData(byte[] fileData) {
        data[0] = fileData;
        done.countDown();
      }
    }).execute(base() + "/song.mp3");
    // Here the returned bytes equal the whole page, which makes up the entire body of the file.
    await(done);
    assertEquals("ID3 tags", new String(data[0], StandardCharsets.UTF_8));
  }
}

/*
 * Drives the Track info path end to end on Audio314914. openPlayer opens the screen from the
 * launcher, and can seed the audio service's playlist with one live stream whose status page comes
 * from a local HttpServer. chooseTrackInfo picks the menu entry and checks the progress dialog.
 * awaitInfoDialog then pumps the main looper until managed dialog 2 appears. Fetches run off the
 * UI thread, so the helpers poll with a 20-second limit instead of idling once. The server field
 * holds the one server a test starts, and stopServer shuts it after each test.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Track info from the launcher: long-press a track of Audio314914, choose "Track info", see the
 * progress dialog, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {

  /**
   * Asset folder of the screen's playlist; the stream item is expanded into it so it belongs to
   * this screen's playlist.
   */
  private static final String PLAYLIST = "Audio314914/playlist_795394_647135_314914";
  /**
   * A latch with count 0 is already open, so await returns at once and the status page answers
   * immediately.
   */
  private static final CountDownLatch AT_ONCE = new CountDownLatch(0);

  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  /** A SHOUTcast server on 127.0.0.1 whose status page answers page once wait opens. */
  private String streamServer(final String page, final CountDownLatch wait) throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The screen requests /7.html on the stream's host. The handler blocks until the latch opens,
    // for at most 20 seconds, which lets a test cancel before the answer arrives.
    server.createContext("/7.html", exchange -> {
      try {
        wait.await(20, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag so the server thread still sees the interruption.
        Thread.currentThread().interrupt();
      }
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // The stream URL has the /;stream.mp3 form on the same host; the status page is fetched from
    // that host.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
  }

  /**
   * Opens Audio314914 from the launcher with the audio service bound. A non-null stream is a live
   * item in the service's copy of this screen's playlist, which the screen adopts on connecting.
   */
  private ActivityController<Audio314914> openPlayer(String stream) {
    PlayerTestSupport host = new PlayerTestSupport(1500);
    // A null stream keeps the screen's own asset playlist, whose first track is what the asset
    // tests inspect.
    if (stream != null) {
      // expand takes parallel arrays of files, titles, descriptions and types, one entry each
      // here, so the stream becomes row 0.
      host.service.setPlaylist(new Playlist.PlaylistExpander(PLAYLIST, null).expand(
          new String[] {stream}, new String[] {"Radio"}, new String[] {"A live station"},
          new String[] {"stream"}).build());
    }
    return host.openFromLauncher(Audio314914.class, R.string.Audio314914_activity_title);
  }

  /** Long-presses the first row and picks "Track info" from its context menu. */
  private static ProgressDialog chooseTrackInfo(Audio314914 screen) {
    // Row 0 is the track that both kinds of test inspect.
    PlayerTestSupport.row(screen, 0).performLongClick();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = menu.getListView();
    String trackInfo = screen.getString(R.string.audio_context_menu_track_info);
    for (int i = 0; i < items.getAdapter().getCount(); i++) {
      if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(trackInfo)) {
        shadowOf(menu).clickOnItem(i);
        // Read straight after the click without idling, so the click must show the progress dialog
        // synchronously.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(screen.getString(R.string.getting_track_info),
            shadowOf(progress).getMessage().toString());
        return progress;
      }
    }
    throw new AssertionError("no Track info in the context menu");
  }

  /** Runs the UI thread until the info dialog (2) is there. */
  private static Dialog awaitInfoDialog(Audio314914 screen) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    // Polls every 10 ms and idles the main looper between checks so the task's posted result can
    // run; fails after 20 seconds.
    while (shadowOf(screen).getDialogById(2) == null) {
      assertTrue("no track info in time", System.currentTimeMillis() < end);
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Robolectric's removeDialog forgets the progress dialog without dismissing it.
    assertNull(shadowOf(screen).getDialogById(3));
    Dialog info = shadowOf(screen).getDialogById(2);
    assertTrue(info.isShowing());
    return info;
  }

  /** A section's text, or null when the section is hidden. */
  private static String section(Dialog dialog, int id) {
    // Hidden sections stay in the layout and may still hold text, so only visibility tells whether
    // a section is shown.
    TextView view = (TextView) dialog.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void assetTrackInfoShowsAndSurvivesRotation() throws Exception {
    // With a null stream, row 0 is the asset track titled Chime.
    ActivityController<Audio314914> controller = openPlayer(null);
    chooseTrackInfo(controller.get());
    Dialog info = awaitInfoDialog(controller.get());
    assertEquals("Chime", section(info, R.id.title_text));
    assertEquals("A high sine tone", section(info, R.id.description_text));
    assertNull(section(info, R.id.artist_text));
    assertNull(section(info, R.id.album_text));
    assertNull(section(info, R.id.year_text));
    assertNull(section(info, R.id.shoutcast_text));
    // For a non-stream track the statistics heading is hidden together with its text.
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

    // Rotation: Android re-creates and re-shows the managed dialog; Robolectric keeps dialogs
    // outside that store, so the test shows it again as Android would.
    controller.recreate();
    // After recreate, controller.get returns the new activity instance.
    Audio314914 rotated = controller.get();
    rotated.showDialog(2);
    Dialog restored = shadowOf(rotated).getDialogById(2);
    assertEquals("Chime", section(restored, R.id.title_text));
    assertEquals("A high sine tone", section(restored, R.id.description_text));

    ((android.support.v7.app.AlertDialog) restored)
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the dismissal run before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(restored.isShowing());
    // showingTrackInfo is cleared, so a later restore does not bring the dialog back.
    assertFalse(rotated.showingTrackInfo);
  }

  @Test
  @Config(shadows = Audio314914FeedTest.FeedArrays.class)
  public void assetTrackInfoPendingOverARestoreWhileTheListLoadsGivesUp() {
    // An executor that drops every task, so the restored screen's list never finishes loading.
    ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
    ActivityController<Audio314914> controller = openPlayer(null);
    // The progress dialog is up when recreate happens.
    chooseTrackInfo(controller.get());
    // The restored screen finds a feed among its tracks, so its list comes from the manager.
    Audio314914FeedTest.FeedArrays.ARRAYS.put(R.array.Audio314914_track_types,
        new String[] {"asset", "asset", "feed"});
    // The arrays are put under the resource ids the restored screen reads, replacing the real
    // values for this test only.
    Audio314914FeedTest.FeedArrays.ARRAYS.put(R.array.Audio314914_track_files,
        new String[] {"a.ogg", "b.ogg", "http://127.0.0.1/feed"});
    try {
      controller.recreate();
      // Re-shows dialog 3 the way Android restores a managed dialog after re-creation.
      controller.get().showDialog(3);
      shadowOf(Looper.getMainLooper()).idle();
      // The screen gives up on the pending info request rather than keeping a progress dialog over
      // a list that never loads.
      assertNull(shadowOf(controller.get()).getDialogById(3));
    } finally {
      // ARRAYS is static, so it is cleared in finally to keep these values out of later tests.
      Audio314914FeedTest.FeedArrays.ARRAYS.clear();
    }
  }

  @Test
  public void liveStreamShowsItsServersStatistics() throws Exception {
    Audio314914 screen = openPlayer(streamServer(
        "<html><body>12,1,40,100,9,128,Band - Song</body></html>", AT_ONCE)).get();
    chooseTrackInfo(screen);
    Dialog info = awaitInfoDialog(screen);
    String newline = System.getProperty("line.separator");
    // The title section joins the item title and the now-playing title with a blank line between
    // them.
    assertEquals("Radio" + newline + newline + "Band - Song", section(info, R.id.title_text));
    // The current-listeners line receives 12 and 9, the current and unique counts.
    assertEquals(screen.getString(R.string.metadata_status_online) + newline
        + screen.getString(R.string.metadata_current_listeners, 12, 9) + newline
        + screen.getString(R.string.metadata_peak_listeners, 40) + newline
        + screen.getString(R.string.metadata_max_listeners, 100) + newline
        + screen.getString(R.string.metadata_bitrate, 128), section(info, R.id.shoutcast_text));
    assertEquals("A live station", section(info, R.id.description_text));
  }

  @Test
  public void streamWithoutAReadableStatusShowsTheTitleOnly() throws Exception {
    // A page without the comma fields yields no statistics, leaving the item title alone.
    Audio314914 garbage = openPlayer(streamServer("<html><body>Welcome</body></html>", AT_ONCE)).get();
    chooseTrackInfo(garbage);
    Dialog info = awaitInfoDialog(garbage);
    assertEquals("Radio", section(info, R.id.title_text));
    assertNull(section(info, R.id.shoutcast_text));

    int closedPort;
    // Binds a free port and closes it again, so the fetch to that port is expected to fail to
    // connect.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    Audio314914 silent = openPlayer("http://127.0.0.1:" + closedPort + "/;stream.mp3").get();
    chooseTrackInfo(silent);
    info = awaitInfoDialog(silent);
    assertEquals("Radio", section(info, R.id.title_text));
    assertNull(section(info, R.id.shoutcast_text));
  }

  @Test
  public void cancellingTheProgressDialogDropsALateResult() throws Exception {
    // A count of 1 holds back the server's answer until the test has cancelled.
    CountDownLatch answer = new CountDownLatch(1);
    Audio314914 screen = openPlayer(streamServer(
        "<html><body>12,1,40,100,9,128,Band - Song</body></html>", answer)).get();
    ProgressDialog progress = chooseTrackInfo(screen);
    // Captured before the cancel so the loop below can wait on this very task.
    TrackInfoTask task = screen.infoTask;
    // Cancels the progress dialog, as the Back key would.
    progress.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(screen).getDialogById(3));

    // Releases the server only now, so the result arrives after the cancel.
    answer.countDown();
    long end = System.currentTimeMillis() + 20000;
    // Waits for the task to finish, so any late result has already been handled before the checks.
    while (task.getStatus() != AsyncTask.Status.FINISHED) {
      assertTrue("the fetch did not end", System.currentTimeMillis() < end);
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertNull(shadowOf(screen).getDialogById(2));
    // No dialog was shown after the progress dialog, so the late result opened nothing.
    assertSame(progress, ShadowDialog.getLatestDialog());
  }
}

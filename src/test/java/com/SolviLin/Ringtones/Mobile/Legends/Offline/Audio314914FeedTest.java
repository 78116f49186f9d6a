/*
 * Serves an RSS feed from a local HttpServer and swaps Audio314914's four track arrays through a
 * Resources shadow, so track 0 is an asset and track 1 is the feed. The test plays the playlist
 * manager's part by hand: it collects the intents the screen starts for the manager, runs each one
 * on a manager built by Robolectric, and then checks how the screen reacts, through the refresh
 * spinner and the list rows. The shadow's static map must be filled before the activity is created
 * and cleared afterwards, because it outlives each test.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.row;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Audio314914 with a feed among its tracks: the screen gets its list through the playlist manager,
 * run here as Android runs it, with the feed served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio314914FeedTest.FeedArrays.class)
public class Audio314914FeedTest {
  /**
   * Cut from the front of each manager action, so managerActions() reports only the last part,
   * such as LOAD.
   */
  private static final String PM = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.action.";
  /**
   * Two items with enclosures, so the single feed entry expands into two rows.
   */
  private static final String RSS = "<rss version=\"2.0\"><channel><title>Tones</title>"
      + "<item><title>One</title><enclosure url=\"http://127.0.0.1/1.ogg\" type=\"audio/ogg\"/></item>"
      + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.ogg\" type=\"audio/ogg\"/></item>"
      + "</channel></rss>";

  /** The screen's four track arrays as the test gives them; every other array is the app's. */
  @Implements(Resources.class)
  public static class FeedArrays extends ShadowResources {
    /**
     * Keyed by array resource id; being static, it is filled in setUp and cleared in tearDown.
     */
    static final Map<Integer, String[]> ARRAYS = new HashMap<>();
    @RealObject private Resources real;

    @Implementation
    protected String[] getStringArray(int id) {
      String[] given = ARRAYS.get(id);
      // Ids not in the map go to the real Resources method through the reflector's @Direct call,
      // which skips this shadow and so does not recurse into it.
      return given != null ? given : reflector(Real.class, real).getStringArray(id);
    }

    @ForType(Resources.class)
    interface Real {
      @Direct
      String[] getStringArray(int id);
    }
  }

  private final PlayerTestSupport host = new PlayerTestSupport(1500);
  private final List<Intent> managerIntents = new ArrayList<>();
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system choose a free port; the feed URL below is built from the port that
    // was actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path gets the same RSS body, so the /feed path is never checked.
    server.createContext("/", exchange -> {
      byte[] body = RSS.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
    // The four arrays are parallel by index: entry 0 is the asset and entry 1 the feed.
    FeedArrays.ARRAYS.put(R.array.Audio314914_track_files, new String[] {"chime.ogg", feed});
    FeedArrays.ARRAYS.put(R.array.Audio314914_track_titles, new String[] {"Chime", "Feed"});
    FeedArrays.ARRAYS.put(R.array.Audio314914_track_descriptions, new String[] {"", ""});
    FeedArrays.ARRAYS.put(R.array.Audio314914_track_types, new String[] {"asset", "feed"});
  }

  @After
  public void tearDown() {
    FeedArrays.ARRAYS.clear();
    // The manager's playlist is static; resetting it keeps one test's list out of the next test.
    Audio314914_PlaylistManager.setCurrentPlaylist(null);
    server.stop(0);
  }

  /** The manager's actions the screen has started since the last call, as "LOAD", "EXPAND", ... */
  private List<String> managerActions() {
    // managerIntents is rebuilt on each call, so get(0) below is the first manager intent of the
    // latest batch.
    managerIntents.clear();
    List<String> actions = new ArrayList<>();
    for (Intent intent : host.otherServiceIntents) {
      if (Audio314914_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
        managerIntents.add(intent);
        actions.add(intent.getAction().substring(PM.length()));
      }
    }
    host.otherServiceIntents.clear();
    return actions;
  }

  @Test
  public void feedPlaylistComesFromTheManagerWhileRefreshSpinsAndIsSavedOnStop() {
    ActivityController<Audio314914> controller =
        host.openFromLauncher(Audio314914.class, R.string.Audio314914_activity_title);
    Audio314914 player = controller.get();
    MenuItem refresh = ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    assertEquals(Arrays.asList("LOAD"), managerActions());
    assertFalse(refresh.isActionViewExpanded());

    // Nothing is saved yet: the manager reports NOT_LOADED and the screen asks for an expansion.
    Audio314914_PlaylistManager manager =
        Robolectric.buildService(Audio314914_PlaylistManager.class).create().get();
    // The manager runs on the test thread; settle lets the screen react to its answer before the
    // actions are read.
    PlayerTestSupport.handle(manager, managerIntents.get(0));
    host.settle();
    assertEquals(Arrays.asList("EXPAND"), managerActions());
    assertTrue(refresh.isActionViewExpanded());
    assertTrue(refresh.getActionView() instanceof ProgressBar);

    // managerIntents now holds EXPAND; running it fetches the feed from the local server, and the
    // spinner collapsing shows that the screen has received the expanded list.
    PlayerTestSupport.handle(manager, managerIntents.get(0));
    assertFalse(refresh.isActionViewExpanded());
    RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
    // One asset row plus the feed's two items: Chime, One, Two.
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Chime", text(row(player, 0), R.id.row_title));
    assertEquals("Two", text(row(player, 2), R.id.row_title));

    // Stopping the screen must start SAVE, so the expanded list is kept.
    controller.pause().stop();
    host.settle();
    assertEquals(Arrays.asList("SAVE"), managerActions());
  }
}

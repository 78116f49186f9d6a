package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the Audio314919 player screen, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio314919JobsTest {
  private static final String PM = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager.";
  private static final String EXTRA = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.";

  private final Application app = RuntimeEnvironment.getApplication();

  /** Hands the intent to the manager as Android does and waits for its worker. */
  private static void run(Audio314919_PlaylistManager manager, Intent intent) {
    manager.onStartCommand(intent, 0, 1);
    Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
    shadowOf(worker).idle();
  }

  private static Intent managerIntent(String action) {
    return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", "Audio314919_playlist.json");
  }

  @Test
  public void playlistManagerExpandsSavesLoadsAndCancels() {
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
    seed.path = "Audio314919/playlist_795394_647135_314919";
    Audio314919_PlaylistManager.setPlaylist(seed.build());
    Audio314919_PlaylistManager manager =
        Robolectric.buildService(Audio314919_PlaylistManager.class).create().get();
    run(manager, managerIntent("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio314919_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio314919_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio314919_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio314919_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    assertEquals(3, Audio314919_PlaylistManager.getPlaylist().size());
    run(manager, managerIntent("LOAD"));
    assertEquals(PlaylistStatus.FRESH, Audio314919_PlaylistManager.getStatus(app));
    run(manager, managerIntent("SAVE"));
    assertEquals(PlaylistStatus.SAVED, Audio314919_PlaylistManager.getStatus(app));
    run(manager, new Intent(PM + "action.CANCEL"));
    run(manager, managerIntent("EXPAND"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio314919_PlaylistManager.getStatus(app));
    List<String> broadcasts = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      String status = intent.getStringExtra(EXTRA + "STATUS");
      broadcasts.add(intent.getAction().substring((PM + "broadcast.").length())
          + (status == null ? "" : " " + status));
    }
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
        "PLAYLIST_SAVED", "ERROR CANCELLED_EXPANDING"), broadcasts);
  }
}

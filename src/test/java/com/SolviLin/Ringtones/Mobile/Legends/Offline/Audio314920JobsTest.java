package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.click;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.handle;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.optionsMenu;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.row;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Audio314920 player's jobs, run from the launcher with the audio service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio314920JobsTest {
  private static final String PM = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.";
  private static final String EXTRA = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.";

  /** Every tone lasts 1.5 s. */
  private final PlayerTestSupport host = new PlayerTestSupport(1500);

  private ActivityController<Audio314920> openController() {
    return host.openFromLauncher(Audio314920.class, R.string.Audio314920_activity_title);
  }

  private Audio314920 open() {
    return openController().get();
  }

  @Test
  public void opensWithItsTracksAndGoesUpToTheLauncher() {
    Audio314920 player = open();
    RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Chirp", text(row(player, 1), R.id.row_title));
    assertEquals("A rising sine sweep", text(row(player, 1), R.id.row_description));
    assertEquals("No track", text(player, R.id.track_title));

    host.menu(player, android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    assertTrue(player.isFinishing());
  }

  @Test
  public void aTappedRowPlaysAndTheControlsDriveIt() {
    Audio314920 player = open();
    host.tapRow(player, 1);
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
    assertEquals("Chirp", text(player, R.id.track_title));
    host.play(500);

    click(player, R.id.pause);
    host.settle();
    assertEquals(AudioService.PlaybackState.Paused, host.service.getState());
    View time = player.findViewById(R.id.time_current);
    int shown = time.getVisibility();
    host.play(500);
    assertNotEquals(shown, time.getVisibility());
    click(player, R.id.play);
    host.settle();
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
    assertEquals(View.VISIBLE, time.getVisibility());

    click(player, R.id.next);
    host.settle();
    assertEquals("Knock", text(player, R.id.track_title));
    click(player, R.id.prev);
    host.settle();
    assertEquals("Chirp", text(player, R.id.track_title));
    SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
    host.settle();
    assertEquals(1200, host.service.getPosition());

    host.menu(player, R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, host.service.getState());
    assertEquals("No track", text(player, R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatFromIndicatorsAndMenusArePersisted() {
    ActivityController<Audio314920> controller = openController();
    Audio314920 player = controller.get();
    click(player, R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getShuffleMode());
    click(player, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service.getRepeatMode());
    host.menu(player, R.id.repeat_mode_all);
    host.menu(player, R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service.getShuffleMode());
    controller.pause().stop().destroy();

    Menu menu = optionsMenu(open());
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
  }

  @Test
  public void optionsMenuSharesThePlayingTrack() {
    Audio314920 player = open();
    host.tapRow(player, 2);
    host.menu(player, R.id.share);
    Intent share = shadowOf(player).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Knock", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void rowMenuSetsTheTrackAsEachSoundAfterThePermissions() {
    FakeMediaStore media = FakeMediaStore.install();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host.setCanWriteSettings(false);
    Audio314920 player = open();
    host.otherServiceIntents.clear();
    host.pickFromRowMenu(player, 0, R.string.audio_context_menu_ringtone);
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    host.settle();
    Intent settings = shadowOf(player).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    host.setCanWriteSettings(true);
    shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);
    String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    assertEquals(storage[0], shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(host.app).grantPermissions(storage);
    player.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
    host.settle();
    host.pickFromRowMenu(player, 1, R.string.audio_context_menu_notification_sound);
    host.pickFromRowMenu(player, 2, R.string.audio_context_menu_alarm_sound);

    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    String[] titles = {"Trill", "Chirp", "Knock"};
    assertEquals(3, host.otherServiceIntents.size());
    for (int i = 0; i < 3; i++) {
      SetRingtoneServiceTest.run(host.otherServiceIntents.get(i));
      long id = ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(player, types[i]));
      assertEquals(titles[i], media.rows.get(id).getAsString(MediaStore.MediaColumns.TITLE));
    }
  }

  @Test
  public void rowMenuShowsTheTrackInfoOfTheAsset() throws InterruptedException {
    Audio314920 player = open();
    host.pickFromRowMenu(player, 1, R.string.audio_context_menu_track_info);
    Dialog info = ShadowDialog.getLatestDialog();
    for (int wait = 0; info.findViewById(R.id.title_text) == null && wait < 500; wait++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
      info = ShadowDialog.getLatestDialog();
    }
    assertEquals("Chirp", text(info.getWindow().getDecorView(), R.id.title_text));
    assertEquals("A rising sine sweep", text(info.getWindow().getDecorView(), R.id.description_text));
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
  }

  private static Intent managerIntent(String action) {
    return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", "Audio314920_playlist.json");
  }

  @Test
  public void playlistManagerExpandsSavesLoadsAndCancels() {
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
    seed.path = "Audio314920/playlist_795394_647135_314920";
    Audio314920_PlaylistManager.setCurrentPlaylist(seed.build());
    Audio314920_PlaylistManager manager =
        Robolectric.buildService(Audio314920_PlaylistManager.class).create().get();
    handle(manager, managerIntent("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio314920_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio314920_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio314920_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio314920_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    assertEquals(3, Audio314920_PlaylistManager.getCurrentPlaylist().size());
    handle(manager, managerIntent("LOAD"));
    assertEquals(PlaylistStatus.FRESH, Audio314920_PlaylistManager.readStatus(manager));
    handle(manager, managerIntent("SAVE"));
    assertEquals(PlaylistStatus.SAVED, Audio314920_PlaylistManager.readStatus(manager));
    handle(manager, new Intent(PM + "action.CANCEL"));
    handle(manager, managerIntent("EXPAND"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio314920_PlaylistManager.readStatus(manager));
    List<String> broadcasts = new ArrayList<>();
    for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
      String status = intent.getStringExtra(EXTRA + "STATUS");
      broadcasts.add(intent.getAction().replace(PM + "broadcast.", "") + (status == null ? "" : " " + status));
    }
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
        "PLAYLIST_SAVED", "ERROR CANCELLED_EXPANDING"), broadcasts);
  }

  @Test
  public void openingRequestsItsCacheAndSyncsThePlaylist() {
    ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
    // An entry marked downloaded whose file is not there.
    host.cacheService.setFlag("trill.ogg", true);
    open();
    Intent load = host.otherServiceIntents.get(host.otherServiceIntents.size() - 1);
    assertEquals("Audio314920_cache.dat",
        load.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME"));
    assertFalse(host.cacheService.isCached("trill.ogg"));
  }

  @Test
  public void leavingAndComingBackShowsTheServiceState() {
    ActivityController<Audio314920> controller = openController();
    Audio314920 player = controller.get();
    host.tapRow(player, 0);
    controller.pause().stop();
    host.play(1600);
    controller.restart().start().resume();
    host.settle();
    assertEquals("Chirp", text(player, R.id.track_title));

    click(player, R.id.pause);
    host.settle();
    controller.pause().stop().destroy();
    player = open();
    assertEquals("Chirp", text(player, R.id.track_title));
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    assertTrue(row(player, 1).isActivated());
  }
}

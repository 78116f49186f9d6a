package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.click;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.handle;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.row;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The jobs of the Audio314919 player, run from the launcher with the audio service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio314919JobsTest {
  private static final String PM = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager.";
  private static final String EXTRA = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.";

  /** Every tone lasts 1.5 s. */
  private final PlayerTestSupport host = new PlayerTestSupport(1500);

  private ActivityController<Audio314919> openController() {
    return host.openFromLauncher(Audio314919.class, R.string.Audio314919_activity_title);
  }

  private Audio314919 open() {
    return openController().get();
  }

  private AudioService.PlaybackState state() {
    return host.service.getState();
  }

  @Test
  public void opensWithItsTracksAndGoesUpToTheLauncher() {
    Audio314919 player = open();
    assertEquals("Pings and sweeps", player.getSupportActionBar().getTitle());
    assertEquals(3, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Chirp", text(row(player, 2), R.id.row_title));
    assertEquals("A rising sweep", text(row(player, 2), R.id.row_description));
    host.menu(player, android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    assertTrue(player.isFinishing());
  }

  @Test
  public void playsTheTappedTrackAndEveryControlAndModeWorks() {
    ActivityController<Audio314919> controller = openController();
    Audio314919 player = controller.get();
    host.tapRow(player, 1);
    assertEquals(AudioService.PlaybackState.Playing, state());
    assertEquals("Buzz", text(player, R.id.track_title));
    click(player, R.id.pause);
    host.settle();
    assertEquals(AudioService.PlaybackState.Paused, state());
    View time = player.findViewById(R.id.time_current);
    int shown = time.getVisibility();
    host.play(500);
    assertNotEquals(shown, time.getVisibility());
    click(player, R.id.play);
    host.settle();
    assertEquals(AudioService.PlaybackState.Playing, state());
    assertEquals(View.VISIBLE, time.getVisibility());
    click(player, R.id.next);
    host.settle();
    assertEquals("Chirp", text(player, R.id.track_title));
    click(player, R.id.prev);
    host.settle();
    assertEquals("Buzz", text(player, R.id.track_title));
    SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
    host.settle();
    assertEquals(1200, host.service.getPosition());
    host.menu(player, R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, state());

    click(player, R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getShuffleMode());
    click(player, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service.getRepeatMode());
    host.menu(player, R.id.repeat_mode_all);
    host.menu(player, R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service.getShuffleMode());
    controller.pause().stop().destroy();
    player = open();
    Menu menu = new PopupMenu(player, player.findViewById(R.id.recycler)).getMenu();
    player.onCreateOptionsMenu(menu);
    player.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void optionsMenuSharesTheTrackPlaying() {
    Audio314919 player = open();
    host.tapRow(player, 2);
    host.menu(player, R.id.share);
    Intent share = shadowOf(player).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    assertEquals("Listening to Chirp", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void longPressSetsTracksAsRingtoneNotificationAndAlarmThroughThePermissions() {
    FakeMediaStore media = FakeMediaStore.install();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host.setCanWriteSettings(false);
    Audio314919 player = open();

    host.contextMenu(player, 0, "Set as ringtone");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    ShadowActivity.IntentForResult settings = shadowOf(player).getNextStartedActivityForResult();
    host.setCanWriteSettings(true);
    shadowOf(player).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest storage = shadowOf(player).getLastRequestedPermission();
    assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        Arrays.asList(storage.requestedPermissions));
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    player.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    host.settle();
    host.contextMenu(player, 1, "Set as notification sound");
    host.contextMenu(player, 2, "Set as alarm sound");

    List<String> titles = new ArrayList<>();
    for (Intent intent : host.otherServiceIntents) {
      if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
        SetRingtoneServiceTest.run(intent);
      }
    }
    for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM}) {
      long id = ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
      titles.add(media.rows.get(id).getAsString(MediaStore.MediaColumns.TITLE));
    }
    assertEquals(Arrays.asList("Ping", "Buzz", "Chirp"), titles);
  }

  @Test
  public void longPressShowsTheTrackInfoOfTheAsset() {
    ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
    Audio314919 player = open();
    host.contextMenu(player, 2, "Track info");
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    View body = info.getWindow().getDecorView();
    assertEquals("Chirp", text(body, R.id.title_text));
    assertEquals("A rising sweep", text(body, R.id.description_text));
    assertEquals(View.GONE, body.findViewById(R.id.shoutcast_text).getVisibility());
  }

  private static Intent managerIntent(String action) {
    return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", "Audio314919_playlist.json");
  }

  @Test
  public void playlistManagerExpandsSavesLoadsAndCancels() {
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
    seed.path = "Audio314919/playlist_795394_647135_314919";
    Audio314919_PlaylistManager.setPlaylist(seed.build());
    Audio314919_PlaylistManager manager =
        Robolectric.buildService(Audio314919_PlaylistManager.class).create().get();
    handle(manager, managerIntent("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio314919_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio314919_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio314919_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio314919_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    assertEquals(3, Audio314919_PlaylistManager.getPlaylist().size());
    handle(manager, managerIntent("LOAD"));
    assertEquals(PlaylistStatus.FRESH, Audio314919_PlaylistManager.getStatus(host.app));
    handle(manager, managerIntent("SAVE"));
    assertEquals(PlaylistStatus.SAVED, Audio314919_PlaylistManager.getStatus(host.app));
    handle(manager, new Intent(PM + "action.CANCEL"));
    handle(manager, managerIntent("EXPAND"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio314919_PlaylistManager.getStatus(host.app));
    List<String> broadcasts = new ArrayList<>();
    for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
      if (intent.getAction().startsWith(PM)) {
        String status = intent.getStringExtra(EXTRA + "STATUS");
        broadcasts.add(intent.getAction().substring((PM + "broadcast.").length())
            + (status == null ? "" : " " + status));
      }
    }
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
        "PLAYLIST_SAVED", "ERROR CANCELLED_EXPANDING"), broadcasts);
  }

  @Test
  public void comingBackReconnectsAndShowsTheServiceState() {
    ActivityController<Audio314919> controller = openController();
    Audio314919 player = controller.get();
    host.tapRow(player, 0);
    controller.pause().stop();
    host.play(1600);
    controller.restart().start().resume();
    host.settle();
    assertEquals("Buzz", text(player, R.id.track_title));
    assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());

    click(player, R.id.pause);
    host.settle();
    controller.pause().stop().destroy();
    player = open();
    assertEquals("Buzz", text(player, R.id.track_title));
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    assertTrue(row(player, 1).isActivated());
  }
}

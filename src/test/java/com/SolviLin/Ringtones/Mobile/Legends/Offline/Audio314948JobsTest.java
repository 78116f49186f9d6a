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
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The Audio314948 player's jobs, run from the launcher with the audio service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio314948JobsTest {

  private static final String PM = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.";
  private static final String EXTRA = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.";

  /** Every tone lasts 1.5 s. */
  private final PlayerTestSupport host = new PlayerTestSupport(1500);

  private ActivityController<Audio314948> openController() {
    return host.openFromLauncher(Audio314948.class, R.string.Audio314948_activity_title);
  }

  private Audio314948 open() {
    return openController().get();
  }

  /** Long-presses a row and picks the entry of its context menu with that title. */
  private void contextMenu(Activity player, int position, int titleRes) {
    assertTrue(row(player, position).performLongClick());
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = menu.getListView();
    int i = 0;
    while (!player.getString(titleRes).equals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
      i++;
    }
    shadowOf(menu).clickOnItem(i);
    host.settle();
  }

  @Test
  public void opensWithItsTracksAndGoesUpToTheLauncher() {
    Audio314948 player = open();
    assertEquals("Alerts", player.getSupportActionBar().getTitle());
    assertEquals(3, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Hum", text(row(player, 1), R.id.row_title));
    assertEquals("A low sawtooth hum", text(row(player, 1), R.id.row_description));

    host.menu(player, android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    assertTrue(player.isFinishing());
  }

  @Test
  public void aTappedRowPlaysAndTheControlsWorkWithTheTimeBlinkingWhilePaused() {
    Audio314948 player = open();
    host.tapRow(player, 1);
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
    assertEquals("Hum", text(player, R.id.track_title));
    View time = player.findViewById(R.id.time_current);
    assertEquals(View.VISIBLE, time.getVisibility());

    click(player, R.id.pause);
    host.settle();
    assertEquals(AudioService.PlaybackState.Paused, host.service.getState());
    int shown = time.getVisibility();
    host.play(500);
    assertNotEquals(shown, time.getVisibility());

    click(player, R.id.play);
    host.settle();
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
    assertEquals(View.VISIBLE, time.getVisibility());
    SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
    host.settle();
    assertEquals(1200, host.service.getPosition());

    click(player, R.id.next);
    host.settle();
    assertEquals("Whistle", text(player, R.id.track_title));
    click(player, R.id.prev);
    host.settle();
    assertEquals("Hum", text(player, R.id.track_title));
    host.menu(player, R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, host.service.getState());
    assertEquals("0:00", text(player, R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFromIndicatorsAndMenusOutliveTheScreen() {
    ActivityController<Audio314948> controller = openController();
    Audio314948 player = controller.get();
    click(player, R.id.indicator_shuffle);
    assertEquals(player.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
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
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
  }

  @Test
  public void sharesThePlayingTrackFromTheOptionsMenu() {
    Audio314948 player = open();
    host.tapRow(player, 2);
    host.menu(player, R.id.share);
    Intent share = shadowOf(player).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    assertEquals("Listening to Whistle", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void setsATrackAsEachSoundThroughThePermissionFlow() {
    FakeMediaStore media = FakeMediaStore.install();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Audio314948 player = open();
    host.setCanWriteSettings(false);
    contextMenu(player, 1, R.string.audio_context_menu_ringtone);
    // Writing settings is asked for first, on the system's screen.
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    Intent settings = shadowOf(player).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    host.setCanWriteSettings(true);
    shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);
    // Then the storage permission.
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    player.onRequestPermissionsResult(shadowOf(player).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    host.settle();
    contextMenu(player, 2, R.string.audio_context_menu_notification_sound);
    contextMenu(player, 0, R.string.audio_context_menu_alarm_sound);

    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < types.length; i++) {
      Intent started = host.otherServiceIntents.get(host.otherServiceIntents.size() - 3 + i);
      handle(Robolectric.buildService(SetRingtoneService.class).create().get(), started);
      titles.add(media.rows.get(ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(player, types[i])))
          .getAsString(MediaStore.MediaColumns.TITLE));
    }
    assertEquals(Arrays.asList("Hum", "Whistle", "Ping"), titles);
  }

  @Test
  public void showsTheTrackInfoOfAnAsset() {
    ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
    Audio314948 player = open();
    contextMenu(player, 2, R.string.audio_context_menu_track_info);
    View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertEquals("Whistle", text(info, R.id.title_text));
    assertEquals("A rising whistle", text(info, R.id.description_text));
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void itsPlaylistManagerExpandsSavesLoadsAndCancels() {
    Audio314948_PlaylistManager manager =
        Robolectric.buildService(Audio314948_PlaylistManager.class).create().get();
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
    seed.path = "Audio314948/playlist_795394_647135_314948";
    Audio314948_PlaylistManager.setCurrentPlaylist(seed.build());
    Intent expand = new Intent(PM + "action.EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio314948_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio314948_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio314948_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio314948_track_types)
        .putExtra(EXTRA + "FILENAME", "Audio314948_playlist.json")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    handle(manager, expand);
    Playlist expanded = Audio314948_PlaylistManager.getCurrentPlaylist();
    assertEquals("Whistle", expanded.getItem(2).title);
    assertEquals(PlaylistStatus.SAVED, Audio314948_PlaylistManager.readStatus(host.app));

    handle(manager, new Intent(PM + "action.SAVE").putExtra(EXTRA + "FILENAME", "Audio314948_playlist.json"));
    handle(manager, new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio314948_playlist.json"));
    assertTrue(Audio314948_PlaylistManager.getCurrentPlaylist().sameAs(expanded));
    assertEquals(PlaylistStatus.FRESH, Audio314948_PlaylistManager.readStatus(host.app));

    handle(manager, new Intent(PM + "action.CANCEL"));
    handle(manager, expand);
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio314948_PlaylistManager.readStatus(host.app));
    List<String> sent = new ArrayList<>();
    for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
      String status = intent.getStringExtra(EXTRA + "STATUS");
      sent.add(intent.getAction().replace(PM + "broadcast.", "") + (status == null ? "" : " " + status));
    }
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
        "ERROR CANCELLED_EXPANDING"), sent);
  }

  @Test
  public void leavingAndComingBackReconnectsAndShowsTheState() {
    ActivityController<Audio314948> controller = openController();
    Audio314948 player = controller.get();
    host.tapRow(player, 0);
    click(player, R.id.pause);
    host.settle();
    controller.pause().stop();
    controller.restart().start().resume();
    host.settle();
    assertEquals("Ping", text(player, R.id.track_title));
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    View time = player.findViewById(R.id.time_current);
    int shown = time.getVisibility();
    host.play(500);
    assertNotEquals(shown, time.getVisibility());

    controller.pause().stop().destroy();
    player = open();
    assertEquals("Ping", text(player, R.id.track_title));
    assertTrue(row(player, 0).isActivated());
    click(player, R.id.play);
    host.settle();
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
    assertEquals(0, host.service.getPlaylist().getCurrentIndex());
  }
}

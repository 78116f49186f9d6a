package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.click;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.row;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Audio314915 player's jobs, run from the launcher with the audio service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio314915JobsTest {

  private static final String PM = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.";
  private static final String EXTRA = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.";

  /** Every tone lasts 1.5 s. */
  private final PlayerTestSupport host = new PlayerTestSupport(1500);

  private ActivityController<Audio314915> openController() {
    return host.openFromLauncher(Audio314915.class, R.string.Audio314915_activity_title);
  }

  private Audio314915 open() {
    return openController().get();
  }

  /** Long-presses a row and picks the context-menu entry with that title. */
  private void longPress(Audio314915 player, int position, int titleRes) {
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
    Audio314915 player = open();
    assertEquals(3, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Buzz", text(row(player, 1), R.id.row_title));
    assertEquals("A low sawtooth buzz", text(row(player, 1), R.id.row_description));

    host.menu(player, android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    assertTrue(player.isFinishing());
  }

  @Test
  public void aTappedRowPlaysAndTheControlsWorkWithTheTimeBlinkingOnlyWhilePaused() {
    Audio314915 player = open();
    host.tapRow(player, 1);
    assertEquals("Buzz", text(player, R.id.track_title));
    View time = player.findViewById(R.id.time_current);
    host.play(500);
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

    click(player, R.id.next);
    host.settle();
    assertEquals("Pulse", text(player, R.id.track_title));
    click(player, R.id.prev);
    host.settle();
    assertEquals("Buzz", text(player, R.id.track_title));
    SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
    host.settle();
    assertEquals(700, host.service.getPosition());
    host.menu(player, R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, host.service.getState());
  }

  @Test
  public void shuffleAndRepeatFromIndicatorsAndMenusOutliveTheScreen() {
    ActivityController<Audio314915> controller = openController();
    Audio314915 player = controller.get();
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
    Audio314915 player = open();
    host.tapRow(player, 2);
    host.menu(player, R.id.share);
    Intent share = shadowOf(player).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Pulse", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void aLongPressedTrackBecomesRingtoneNotificationAndAlarmAfterThePermissions() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    FakeMediaStore media = FakeMediaStore.install();
    host.setCanWriteSettings(false);
    Audio314915 player = open();
    longPress(player, 0, R.string.audio_context_menu_ringtone);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    Intent settings = shadowOf(player).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    host.setCanWriteSettings(true);
    shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    player.onRequestPermissionsResult(shadowOf(player).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
    longPress(player, 1, R.string.audio_context_menu_notification_sound);
    longPress(player, 2, R.string.audio_context_menu_alarm_sound);

    for (Intent intent : host.otherServiceIntents) {
      if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
        SetRingtoneServiceTest.run(intent);
      }
    }
    List<String> titles = new ArrayList<>();
    for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM}) {
      long id = ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
      titles.add(media.rows.get(id).getAsString(android.provider.MediaStore.MediaColumns.TITLE));
    }
    assertEquals(Arrays.asList("Ding", "Buzz", "Pulse"), titles);
  }

  @Test
  public void aLongPressedTrackShowsItsInfo() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Audio314915 player = open();
    longPress(player, 2, R.string.audio_context_menu_track_info);
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    View view = info.getWindow().getDecorView();
    assertEquals("Pulse", text(view, R.id.title_text));
    assertEquals("A pulsing mid tone", text(view, R.id.description_text));
    assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
  }

  @Test
  public void itsPlaylistManagerExpandsSavesLoadsAndCancels() {
    Audio314915_PlaylistManager manager =
        Robolectric.buildService(Audio314915_PlaylistManager.class).create().get();
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
    seed.path = "Audio314915/playlist_795394_647135_314915";
    Audio314915_PlaylistManager.setCurrentPlaylist(seed.build());
    Intent expand = action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio314915_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio314915_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio314915_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio314915_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    PlayerTestSupport.handle(manager, expand);
    assertEquals(PlaylistStatus.SAVED, Audio314915_PlaylistManager.getStatus(host.app));
    PlayerTestSupport.handle(manager, action("LOAD"));
    assertEquals(PlaylistStatus.FRESH, Audio314915_PlaylistManager.getStatus(host.app));
    Playlist loaded = Audio314915_PlaylistManager.getCurrentPlaylist();
    assertEquals("Pulse", loaded.getItem(2).title);
    assertEquals("Audio314915/playlist_795394_647135_314915", loaded.folder);
    PlayerTestSupport.handle(manager, action("SAVE"));
    PlayerTestSupport.handle(manager, new Intent(PM + "action.CANCEL"));
    PlayerTestSupport.handle(manager, expand);
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio314915_PlaylistManager.getStatus(host.app));

    List<String> sent = new ArrayList<>();
    for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
      String status = intent.getStringExtra(EXTRA + "STATUS");
      sent.add(intent.getAction().replace(PM + "broadcast.", "") + (status == null ? "" : " " + status));
    }
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED",
        "ERROR CANCELLED_EXPANDING"), sent);
  }

  private static Intent action(String action) {
    return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", "Audio314915_playlist.json");
  }

  @Test
  public void whileStartedItBindsItsCacheAndSyncsThePlaylistWithIt() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    host.cacheService.setFlag("ding.ogg", true);
    open();
    Intent load = host.otherServiceIntents.get(host.otherServiceIntents.size() - 1);
    assertEquals("Audio314915_cache.dat",
        load.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME"));
    assertFalse(host.cacheService.isCached("ding.ogg"));
  }

  @Test
  public void leavingAndComingBackReconnectsAndShowsTheServiceState() {
    ActivityController<Audio314915> controller = openController();
    Audio314915 player = controller.get();
    host.tapRow(player, 2);
    click(player, R.id.pause);
    host.settle();
    controller.pause().stop();
    controller.restart().start().resume();
    host.settle();
    assertEquals("Pulse", text(player, R.id.track_title));
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    assertTrue(row(player, 2).isActivated());
    click(player, R.id.play);
    host.settle();
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
  }
}

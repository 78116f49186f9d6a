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
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Audio314932 player, run from the launcher with the audio service bound: one test per job. */
@RunWith(RobolectricTestRunner.class)
public class Audio314932JobsTest {

  private static final String PM = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.";
  private static final String EXTRA = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.";
  private static final String RINGTONE = "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.";

  /** Every tone lasts 1.5 s. */
  private final PlayerTestSupport host = new PlayerTestSupport(1500);

  private ActivityController<Audio314932> openController() {
    return host.openFromLauncher(Audio314932.class, R.string.Audio314932_activity_title);
  }

  private Audio314932 open() {
    return openController().get();
  }

  private void tapRow(Audio314932 player, int position) {
    row(player, position).performClick();
    host.settle();
  }

  private void menu(Audio314932 player, int id) {
    player.onOptionsItemSelected(new RoboMenuItem(id));
    host.settle();
  }

  /** Long-presses a row and picks the entry of its context menu with that title. */
  private void rowMenu(Audio314932 player, int position, int titleRes) {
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
    Audio314932 player = open();
    assertEquals(3, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Buzz", text(row(player, 1), R.id.row_title));
    assertEquals("A short sawtooth buzz", text(row(player, 1), R.id.row_description));
    assertEquals("No track", text(player, R.id.track_title));

    menu(player, android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    assertTrue(player.isFinishing());
  }

  @Test
  public void aTappedRowPlaysAndTheControlsWork() {
    Audio314932 player = open();
    tapRow(player, 1);
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
    assertEquals("Buzz", text(player, R.id.track_title));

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

    SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
    host.settle();
    assertEquals(1200, host.service.getPosition());

    click(player, R.id.next);
    host.settle();
    assertEquals("Pluck", text(player, R.id.track_title));
    click(player, R.id.prev);
    host.settle();
    assertEquals("Buzz", text(player, R.id.track_title));
    menu(player, R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, host.service.getState());
    assertEquals("0:00", text(player, R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFromIndicatorsAndMenusOutliveTheScreen() {
    ActivityController<Audio314932> controller = openController();
    Audio314932 player = controller.get();
    click(player, R.id.indicator_shuffle);
    assertEquals(player.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getShuffleMode());
    click(player, R.id.indicator_repeat);
    assertEquals(player.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service.getRepeatMode());
    menu(player, R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
    menu(player, R.id.shuffle_mode_off);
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
  public void optionsMenuSharesTheCurrentTrack() {
    Audio314932 player = open();
    tapRow(player, 2);
    menu(player, R.id.share);
    Intent share = shadowOf(player).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    assertEquals("Listening to Pluck", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void longPressSetsRingtoneNotificationAndAlarmSoundThroughThePermissions() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    allowWriteSettings(AppOpsManager.MODE_ERRORED);
    Audio314932 player = open();
    rowMenu(player, 0, R.string.audio_context_menu_ringtone);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    Intent settings = shadowOf(player).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    allowWriteSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    player.onRequestPermissionsResult(1,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    rowMenu(player, 1, R.string.audio_context_menu_notification_sound);
    rowMenu(player, 2, R.string.audio_context_menu_alarm_sound);

    List<String> started = new ArrayList<>();
    for (Intent intent : host.otherServiceIntents) {
      if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
        AudioItem item = intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM");
        started.add(item.uri + " " + intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0) + " "
            + intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
      }
    }
    String folder = "Audio314932/playlist_795394_647135_314932";
    assertEquals(Arrays.asList("ding.ogg " + RingtoneManager.TYPE_RINGTONE + " " + folder,
        "buzz.ogg " + RingtoneManager.TYPE_NOTIFICATION + " " + folder,
        "pluck.ogg " + RingtoneManager.TYPE_ALARM + " " + folder), started);
  }

  /** The user's answer on the system screen that lets the app modify system settings. */
  private void allowWriteSettings(int mode) {
    shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
  }

  @Test
  public void longPressShowsTrackInfoOfTheAsset() throws Exception {
    Audio314932 player = open();
    rowMenu(player, 2, R.string.audio_context_menu_track_info);
    long end = System.currentTimeMillis() + 10000;
    while (!(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)
        && System.currentTimeMillis() < end) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Pluck", text(info.getWindow().getDecorView(), R.id.title_text));
    assertEquals("A plucked string", text(info.getWindow().getDecorView(), R.id.description_text));
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
  }

  @Test
  public void itsPlaylistManagerSavesLoadsExpandsAndCancels() {
    Audio314932_PlaylistManager manager =
        Robolectric.buildService(Audio314932_PlaylistManager.class).create().get();
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
    seed.path = "Audio314932/playlist_795394_647135_314932";
    Audio314932_PlaylistManager.setCurrentPlaylist(seed.build());
    Intent expand = new Intent(PM + "action.EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio314932_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio314932_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio314932_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio314932_track_types)
        .putExtra(EXTRA + "FILENAME", "Audio314932_playlist.json");
    run(manager, expand);
    run(manager, new Intent(PM + "action.SAVE").putExtra(EXTRA + "FILENAME", "Audio314932_playlist.json"));
    assertEquals(PlaylistStatus.SAVED, Audio314932_PlaylistManager.getStatus(host.app));
    Audio314932_PlaylistManager.setCurrentPlaylist(null);
    run(manager, new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio314932_playlist.json"));
    assertEquals(PlaylistStatus.FRESH, Audio314932_PlaylistManager.getStatus(host.app));
    assertEquals("pluck.ogg", Audio314932_PlaylistManager.getCurrentPlaylist().getUri(2));

    manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 9);
    run(manager, expand);
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
        "ERROR CANCELLED_EXPANDING"), broadcasts());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio314932_PlaylistManager.getStatus(host.app));
  }

  /** Starts an intent on the manager and waits until its worker has handled it. */
  private static void run(Audio314932_PlaylistManager manager, Intent intent) {
    manager.onStartCommand(intent, 0, 1);
    shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
  }

  /** The manager's broadcasts so far, as "ACTION" or "ACTION STATUS". */
  private List<String> broadcasts() {
    List<String> result = new ArrayList<>();
    for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
      if (intent.getAction().startsWith(PM)) {
        String status = intent.getStringExtra(EXTRA + "STATUS");
        result.add(intent.getAction().substring((PM + "broadcast.").length())
            + (status == null ? "" : " " + status));
      }
    }
    return result;
  }

  @Test
  public void whileStartedItRequestsItsCacheAndSyncsThePlaylist() {
    ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
    host.cacheService.setFlag("ding.ogg", true);
    open();
    Intent load = host.otherServiceIntents.get(host.otherServiceIntents.size() - 1);
    assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
    assertEquals("Audio314932_cache.dat",
        load.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME"));
    // The flag of a file that is not in the cache is cleared.
    assertFalse(host.cacheService.isCached("ding.ogg"));
  }

  @Test
  public void leavingAndComingBackShowsTheServiceState() {
    ActivityController<Audio314932> controller = openController();
    Audio314932 player = controller.get();
    tapRow(player, 0);
    click(player, R.id.pause);
    host.settle();
    controller.pause().stop();
    controller.restart().start().resume();
    host.settle();
    assertEquals("Ding", text(player, R.id.track_title));
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());

    controller.pause().stop().destroy();
    player = open();
    assertEquals("Ding", text(player, R.id.track_title));
    assertTrue(row(player, 0).isActivated());
    click(player, R.id.play);
    host.settle();
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
  }
}

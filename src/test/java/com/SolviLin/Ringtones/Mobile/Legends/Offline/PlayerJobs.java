/*
 * Abstract Robolectric test base that runs the same playback, menu, ringtone, track-info,
 * playlist-manager and cache tests against any player screen. A subclass passes the screen class
 * and its resource ids. It also supplies the screen's playlist manager service and access to that
 * manager's static playlist and status. The screen's simple name yields the manager's action
 * prefix and the playlist and cache file names. Every test opens the screen through a shared host
 * whose tones last 1.5 s. FeedArrays lets a test swap a player's arrays, and clearArrays empties
 * them after each test.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.click;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.row;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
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
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every player screen does, run from the launcher with the audio service bound. Each
 * player's test names its screen, its playlist arrays and its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio314914FeedTest.FeedArrays.class)
public abstract class PlayerJobs<T extends AndromoActivity> {

  /**
   * Keys for manager intent extras are this prefix plus a suffix such as FILES_RES_ID, STATUS or
   * FILENAME.
   */
  private static final String EXTRA = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.";

  private final Class<T> player;
  /** The screen's name, "Audio3149NN": it prefixes its manager's actions and its files. */
  private final String name;
  private final int titleRes;
  private final int filesRes;
  private final int titlesRes;
  private final int descriptionsRes;
  private final int typesRes;
  /**
   * Prefix for the manager's action and broadcast names, e.g. pm + "action.LOAD" or pm +
   * "broadcast.PLAYLIST_SAVED".
   */
  private final String pm;

  /** Every tone lasts 1.5 s. */
  final PlayerTestSupport host = new PlayerTestSupport(1500);

  /**
   * Besides the title string, the ids name four parallel arrays (files, titles, descriptions,
   * types); position i of each describes the same track.
   */
  PlayerJobs(Class<T> player, int titleRes, int filesRes, int titlesRes, int descriptionsRes,
      int typesRes) {
    this.player = player;
    this.name = player.getSimpleName();
    this.titleRes = titleRes;
    this.filesRes = filesRes;
    this.titlesRes = titlesRes;
    this.descriptionsRes = descriptionsRes;
    this.typesRes = typesRes;
    // Example: for Audio314914 this gives
    // "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.".
    this.pm = "com.SolviLin.Ringtones.Mobile.Legends.Offline." + name + ".PlaylistManager.";
  }

  /** A started instance of the screen's playlist manager. */
  abstract IntentService manager();

  /** The manager's static current playlist, set and read. */
  abstract void setCurrentPlaylist(Playlist playlist);

  abstract Playlist getCurrentPlaylist();

  abstract PlaylistStatus getStatus();

  /**
   * The titles array entry for a row, which is the text the screen must show for that track.
   */
  private String title(int position) {
    return host.app.getResources().getStringArray(titlesRes)[position];
  }

  ActivityController<T> openController() {
    return host.openFromLauncher(player, titleRes);
  }

  /**
   * Keeps only the activity, for tests that never drive the lifecycle afterwards.
   */
  T open() {
    return openController().get();
  }

  @Test
  public void opensWithItsTracksAndGoesUpToTheLauncher() {
    T player = open();
    // Three rows, one per track in the arrays. No track has been chosen yet, so the header shows
    // the no-track text and 0:00.
    assertEquals(3, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals(title(1), text(row(player, 1), R.id.row_title));
    assertEquals(host.app.getResources().getStringArray(descriptionsRes)[1],
        text(row(player, 1), R.id.row_description));
    assertEquals(player.getString(R.string.no_track), text(player, R.id.track_title));
    assertEquals("0:00", text(player, R.id.time_current));

    // Up must start the launcher and finish the player.
    host.menu(player, android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    assertTrue(player.isFinishing());
  }

  @Test
  public void aTappedRowPlaysAndTheControlsWorkWithTheTimeBlinkingOnlyWhilePaused() {
    T player = open();
    host.tapRow(player, 1);
    assertEquals(title(1), text(player, R.id.track_title));
    View time = player.findViewById(R.id.time_current);
    // While playing, the current time stays visible through 500 ms.
    host.play(500);
    assertEquals(View.VISIBLE, time.getVisibility());

    click(player, R.id.pause);
    host.settle();
    assertEquals(AudioService.PlaybackState.Paused, host.service.getState());
    // While paused the time blinks, so its visibility 500 ms later must differ from the value read
    // here.
    int shown = time.getVisibility();
    host.play(500);
    assertNotEquals(shown, time.getVisibility());
    click(player, R.id.play);
    host.settle();
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
    assertEquals(View.VISIBLE, time.getVisibility());

    click(player, R.id.next);
    host.settle();
    assertEquals(title(2), text(player, R.id.track_title));
    click(player, R.id.prev);
    host.settle();
    assertEquals(title(1), text(player, R.id.track_title));
    SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
    // The listener gets 700 as a user change (fromUser true), and the service must then be at 700
    // ms.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
    host.settle();
    assertEquals(700, host.service.getPosition());
    // Stop resets the shown time to 0:00.
    host.menu(player, R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, host.service.getState());
    assertEquals("0:00", text(player, R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFromIndicatorsAndMenusOutliveTheScreen() {
    ActivityController<T> controller = openController();
    T player = controller.get();
    // From the defaults, one tap on the shuffle indicator turns shuffle on and one tap on the
    // repeat indicator gives ONE_TRACK, each with its toast.
    click(player, R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getShuffleMode());
    assertEquals(player.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(player, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service.getRepeatMode());
    assertEquals(player.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    // The menus then set repeat all and shuffle off, the state that the reopened screen's menu
    // must show checked.
    host.menu(player, R.id.repeat_mode_all);
    host.menu(player, R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service.getShuffleMode());
    // The screen is destroyed while the service keeps the modes, so the next screen has to read
    // them back from the service.
    controller.pause().stop().destroy();

    player = open();
    Menu menu = PlayerTestSupport.optionsMenu(player);
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void aReloadedOrExpandedListKeepsTheTrackPlaying() {
    T player = open();
    host.tapRow(player, 1);
    Playlist playing = host.service.getPlaylist();
    // The manager's copy has the same id but is a new object. After PLAYLIST_LOADED the service
    // must keep track 1 at index 1.
    setCurrentPlaylist(copy(playing));
    host.app.sendBroadcast(new Intent(pm + "broadcast.PLAYLIST_LOADED"));
    host.settle();
    assertEquals(1, host.service.getPlaylist().getCurrentIndex());

    // The expanded copy puts first.ogg in front, so the playing track moves from index 1 to 2 and
    // row 2 lights up. Next then reaches index 3, the track that was index 2, so title(2) shows.
    setCurrentPlaylist(copy(playing, "first.ogg"));
    host.app.sendBroadcast(new Intent(pm + "broadcast.PLAYLIST_EXPANDED"));
    host.settle();
    assertEquals(2, host.service.getPlaylist().getCurrentIndex());
    assertTrue(row(player, 2).isActivated());
    click(player, R.id.next);
    host.settle();
    assertEquals(title(2), text(player, R.id.track_title));
  }

  /** The list as the manager hands it back: a new instance, the same id, the given files first. */
  static Playlist copy(Playlist list, String... first) {
    List<String> files = new ArrayList<>(Arrays.asList(first));
    List<String> titles = new ArrayList<>(Arrays.asList(first));
    for (int i = 0; i < list.size(); i++) {
      files.add(list.getItem(i).uri);
      titles.add(list.getItem(i).title);
    }
    Playlist copy = new Playlist.PlaylistExpander(list.id, list.name)
        .expand(files.toArray(new String[0]), titles.toArray(new String[0]), null, null).build();
    copy.folder = list.folder;
    return copy;
  }

  @Test
  public void optionsMenuSharesTheTrackPlaying() {
    T player = open();
    host.tapRow(player, 2);
    host.menu(player, R.id.share);
    Intent share = shadowOf(player).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to " + title(2), share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void aLongPressedTrackBecomesRingtoneNotificationAndAlarmAfterThePermissions() {
    // Mounted external storage and the fake media provider give the ringtone work a place to write
    // the file and its row.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    FakeMediaStore media = FakeMediaStore.install();
    // Without write-settings permission, picking ringtone shows a dialog whose positive button
    // opens the system write-settings screen for a result.
    host.setCanWriteSettings(false);
    T player = open();
    host.pickFromRowMenu(player, 0, R.string.audio_context_menu_ringtone);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    Intent settings = shadowOf(player).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // Once write settings is allowed and the result comes back, the screen asks for storage. That
    // request is answered by hand through onRequestPermissionsResult with the recorded request
    // code.
    host.setCanWriteSettings(true);
    shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    player.onRequestPermissionsResult(shadowOf(player).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
    // With both permissions held, the notification and alarm picks go straight through.
    host.pickFromRowMenu(player, 1, R.string.audio_context_menu_notification_sound);
    host.pickFromRowMenu(player, 2, R.string.audio_context_menu_alarm_sound);

    // The set-ringtone intents were only recorded, so each one is run here, in order, through
    // SetRingtoneServiceTest.run.
    for (Intent intent : host.otherServiceIntents) {
      if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
        SetRingtoneServiceTest.run(intent);
      }
    }
    List<String> titles = new ArrayList<>();
    for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM}) {
      // Each default URI's id names a row in the fake store; the row's TITLE must match tracks 0,
      // 1 and 2 in turn.
      long id = ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
      titles.add(media.rows.get(id).getAsString(android.provider.MediaStore.MediaColumns.TITLE));
    }
    assertEquals(Arrays.asList(title(0), title(1), title(2)), titles);
  }

  @Test
  public void aLongPressedTrackShowsItsInfo() {
    // The info lookup runs synchronously, so the dialog already shows its text when it is read.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    T player = open();
    host.pickFromRowMenu(player, 2, R.string.audio_context_menu_track_info);
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    View view = info.getWindow().getDecorView();
    assertEquals(title(2), text(view, R.id.title_text));
    assertEquals(host.app.getResources().getStringArray(descriptionsRes)[2],
        text(view, R.id.description_text));
    // The artist line is hidden because the tracks here give none.
    assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
  }

  @Test
  public void trackInfoPendingOverARestoreWhileTheListLoadsGivesUpWithoutACrash() {
    // An executor that drops every task keeps the lookup pending, so the progress dialog stays up.
    ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
    ActivityController<T> controller = openController();
    host.pickFromRowMenu(controller.get(), 2, R.string.audio_context_menu_track_info);
    // Counts up from 0 to the id under which the activity holds the latest dialog, which is the
    // progress dialog.
    int progress = 0;
    while (shadowOf(controller.get()).getDialogById(progress) != ShadowDialog.getLatestDialog()) {
      progress++;
    }
    // The restored screen finds a feed among its tracks, so its list comes from the manager.
    Audio314914FeedTest.FeedArrays.ARRAYS.put(typesRes, new String[] {"asset", "asset", "feed"});
    Audio314914FeedTest.FeedArrays.ARRAYS.put(filesRes, new String[] {"a.ogg", "b.ogg", "http://127.0.0.1/feed"});
    // recreate builds a new instance. Showing the old id there mimics the restored dialog, which
    // must be gone after settling instead of crashing while the list loads from the manager.
    controller.recreate();
    T restored = controller.get();
    restored.showDialog(progress);
    host.settle();
    assertNull(shadowOf(restored).getDialogById(progress));
  }

  /**
   * FeedArrays.ARRAYS is static, so overrides must be cleared after each test or they leak into
   * the next one.
   */
  @After
  public void clearArrays() {
    Audio314914FeedTest.FeedArrays.ARRAYS.clear();
  }

  @Test
  public void itsPlaylistManagerExpandsSavesLoadsAndCancels() {
    // EXPAND with SAVE_AFTER_EXPANDING fills the seed from the four arrays and saves it, leaving
    // SAVED. LOAD reads the file back as FRESH, with the third title and the seed's folder.
    IntentService manager = manager();
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
    // Example: for Audio314914 this is "Audio314914/playlist_795394_647135_314914", since
    // substring(5) drops the first five letters of the name.
    seed.path = name + "/playlist_795394_647135_" + name.substring(5);
    setCurrentPlaylist(seed.build());
    Intent expand = action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", filesRes)
        .putExtra(EXTRA + "TITLES_RES_ID", titlesRes)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsRes)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesRes)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    PlayerTestSupport.handle(manager, expand);
    assertEquals(PlaylistStatus.SAVED, getStatus());
    PlayerTestSupport.handle(manager, action("LOAD"));
    assertEquals(PlaylistStatus.FRESH, getStatus());
    Playlist loaded = getCurrentPlaylist();
    assertEquals(title(2), loaded.getItem(2).title);
    assertEquals(seed.path, loaded.folder);
    PlayerTestSupport.handle(manager, action("SAVE"));
    // CANCEL before the second EXPAND makes it end as CANCELLED_EXPANDING, reported in an ERROR
    // broadcast that carries the status.
    PlayerTestSupport.handle(manager, new Intent(pm + "action.CANCEL"));
    PlayerTestSupport.handle(manager, expand);
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus());

    // Each broadcast becomes its name after the broadcast prefix plus any STATUS extra, e.g.
    // "ERROR CANCELLED_EXPANDING", so the whole order is compared at once.
    List<String> sent = new ArrayList<>();
    for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
      String status = intent.getStringExtra(EXTRA + "STATUS");
      sent.add(intent.getAction().replace(pm + "broadcast.", "") + (status == null ? "" : " " + status));
    }
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED",
        "ERROR CANCELLED_EXPANDING"), sent);
  }

  private Intent action(String action) {
    // Every file action names the playlist file, e.g. Audio314914_playlist.json.
    return new Intent(pm + "action." + action).putExtra(EXTRA + "FILENAME", name + "_playlist.json");
  }

  @Test
  public void whileStartedItBindsItsCacheAndSyncsThePlaylistWithIt() {
    // The sync runs synchronously. The first track is marked cached although its file is absent,
    // and the sync must clear that mark.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    String first = host.app.getResources().getStringArray(filesRes)[0];
    host.cacheService.setFlag(first, true);
    open();
    // The load request is taken to be the newest service intent recorded.
    Intent load = host.otherServiceIntents.get(host.otherServiceIntents.size() - 1);
    assertEquals(name + "_cache.dat",
        load.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME"));
    assertFalse(host.cacheService.isCached(first));
  }

  @Test
  public void leavingAndComingBackReconnectsAndShowsTheServiceState() {
    // Pausing on track 2 and then cycling through stop and restart makes the screen reconnect and
    // redraw from the service: title 2, the play button shown and row 2 activated, with play still
    // working.
    ActivityController<T> controller = openController();
    T player = controller.get();
    host.tapRow(player, 2);
    click(player, R.id.pause);
    host.settle();
    controller.pause().stop();
    controller.restart().start().resume();
    host.settle();
    assertEquals(title(2), text(player, R.id.track_title));
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    assertTrue(row(player, 2).isActivated());
    click(player, R.id.play);
    host.settle();
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
  }
}

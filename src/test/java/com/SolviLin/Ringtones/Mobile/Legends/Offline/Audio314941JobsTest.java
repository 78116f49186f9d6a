package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.click;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.row;
import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** The Audio314941 player's jobs, from the launcher with the audio service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio314941JobsTest {

  private static final String PM = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.";
  private static final String EXTRA = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.";
  private static final String RINGTONE = "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.";
  private static final String FOLDER = "Audio314941/playlist_795394_647135_314941";

  /** Every tone lasts 1.5 s. */
  private final PlayerTestSupport host = new PlayerTestSupport(1500);

  private ActivityController<Audio314941> openController() {
    return host.openFromLauncher(Audio314941.class, R.string.Audio314941_activity_title);
  }

  private void menu(Audio314941 player, int id) {
    player.onOptionsItemSelected(new RoboMenuItem(id));
    host.settle();
  }

  /** Long-presses a row and picks the entry of its context menu that has this title. */
  private void contextItem(Audio314941 player, int position, String title) {
    assertTrue(row(player, position).performLongClick());
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter items = menu.getListView().getAdapter();
    int index = 0;
    while (!title.equals(((MenuItem) items.getItem(index)).getTitle().toString())) {
      index++;
    }
    shadowOf(menu).clickOnItem(index);
    host.settle();
  }

  @Test
  public void opensWithItsTracksAndGoesUpToTheLauncher() {
    Audio314941 player = openController().get();
    assertEquals(3, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Buzz", text(row(player, 1), R.id.row_title));
    assertEquals("A low sawtooth buzz", text(row(player, 1), R.id.row_description));
    assertEquals("No track", text(player, R.id.track_title));
    Intent cache = host.otherServiceIntents.get(host.otherServiceIntents.size() - 1);
    assertEquals("Audio314941_cache.dat", cache.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME"));
    menu(player, android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    assertTrue(player.isFinishing());
  }

  @Test
  public void tappedRowPlaysAndTheControlsWork() {
    Audio314941 player = openController().get();
    row(player, 1).performClick();
    host.settle();
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
    assertEquals("Buzz", text(player, R.id.track_title));
    host.play(1000);
    assertEquals("0:01", text(player, R.id.time_current));

    click(player, R.id.pause);
    host.settle();
    assertEquals(AudioService.PlaybackState.Paused, host.service.getState());
    View time = player.findViewById(R.id.time_current);
    int shown = time.getVisibility();
    host.play(500);
    assertNotEquals(shown, time.getVisibility());
    click(player, R.id.play);
    host.settle();
    assertEquals(View.VISIBLE, time.getVisibility());

    click(player, R.id.next);
    host.settle();
    assertEquals("Pluck", text(player, R.id.track_title));
    click(player, R.id.prev);
    host.settle();
    assertEquals("Buzz", text(player, R.id.track_title));
    SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
    host.settle();
    assertEquals(1200, host.service.getPosition());
    menu(player, R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, host.service.getState());
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shuffleAndRepeatFromIndicatorsAndMenusArePersisted() {
    ActivityController<Audio314941> controller = openController();
    Audio314941 player = controller.get();
    click(player, R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getShuffleMode());
    click(player, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service.getRepeatMode());
    menu(player, R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
    menu(player, R.id.shuffle_mode_off);
    menu(player, R.id.shuffle_mode_on);
    controller.pause().stop().destroy();

    player = openController().get();
    Menu menu = new PopupMenu(player, player.findViewById(R.id.recycler)).getMenu();
    player.onCreateOptionsMenu(menu);
    player.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void optionsMenuSharesThePlayingTrack() {
    Audio314941 player = openController().get();
    row(player, 2).performClick();
    host.settle();
    menu(player, R.id.share);
    Intent share = shadowOf(player).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Pluck", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void longPressSetsRingtoneNotificationAndAlarmThroughThePermissions() throws Exception {
    FakeMediaStore media = FakeMediaStore.install();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    writeSettings(AppOpsManager.MODE_ERRORED);
    Audio314941 player = openController().get();
    contextItem(player, 1, "Set as ringtone");
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    ShadowActivity.IntentForResult settings = shadowOf(player).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(player).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest asked = shadowOf(player).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
    player.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    host.settle();
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    contextItem(player, 1, "Set as notification sound");
    contextItem(player, 1, "Set as alarm sound");

    List<Intent> started = new ArrayList<>();
    for (Intent intent : host.otherServiceIntents) {
      if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
        started.add(intent);
      }
    }
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    assertEquals(3, started.size());
    for (int i = 0; i < types.length; i++) {
      assertEquals(types[i], started.get(i).getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
      SetRingtoneServiceTest.run(started.get(i));
      byte[] set = Files.readAllBytes(
          media.fileOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i])).toPath());
      try (InputStream asset = host.app.getAssets().open(FOLDER + "/buzz.ogg")) {
        assertEquals(asset.available(), set.length);
      }
    }
  }

  /** Whether the user lets the app write system settings (Settings.System.canWrite). */
  private void writeSettings(int mode) {
    shadowOf((AppOpsManager) host.app.getSystemService(AppOpsManager.class))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
  }

  @Test
  public void longPressShowsTrackInfoWithTheTagsOfTheAsset() {
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_TITLE, "Ping");
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    Audio314941 player = openController().get();
    contextItem(player, 0, "Track info");
    Dialog info = awaitTrackInfo();
    assertEquals("Ping", text(info.getWindow().getDecorView(), R.id.title_text));
    assertEquals("Artist: Tone Maker\nAlbum: Tones\nYear: 2024",
        text(info.getWindow().getDecorView(), R.id.description_text));
  }

  @Test
  public void trackInfoWithoutTagsAndStatusPageRules() {
    Audio314941 player = openController().get();
    contextItem(player, 2, "Track info");
    View info = awaitTrackInfo().getWindow().getDecorView();
    assertEquals("This track has no title", text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());

    StreamMetadata page = StreamProvider.parseHtml("<HTML><body>3,1,7,50,2,96,Song, Live</body></html>");
    assertEquals(96, page.bitrate);
    assertEquals("Song, Live", page.getStreamTitle());
    assertEquals(2, StreamProvider.parseShoutcast("3,1,7,50,2,96,Song").uniqueListeners);
    assertSame(StreamMetadata.empty(), StreamProvider.parseHtml("<html><p>offline</p></html>"));
  }

  /** Runs the main thread until the track-info task has handed its dialog over. */
  private static Dialog awaitTrackInfo() {
    long end = System.currentTimeMillis() + 20000;
    Dialog dialog;
    while ((dialog = ShadowDialog.getLatestDialog()) == null || !dialog.isShowing()
        || dialog.findViewById(R.id.title_text) == null) {
      assertTrue("no track info in time", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return dialog;
  }

  @Test
  public void playlistManagerExpandsSavesLoadsAndCancelsThroughItsIntents() {
    Audio314941_PlaylistManager manager =
        Robolectric.buildService(Audio314941_PlaylistManager.class).create().get();
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
    seed.path = FOLDER;
    Audio314941_PlaylistManager.setCurrentPlaylist(seed.build());
    run(manager, pm("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio314941_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio314941_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio314941_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio314941_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    run(manager, pm("LOAD"));
    run(manager, pm("SAVE"));
    manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 0);
    run(manager, pm("EXPAND"));

    List<String> broadcasts = new ArrayList<>();
    for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
      String status = intent.getStringExtra(EXTRA + "STATUS");
      broadcasts.add(intent.getAction().replace(PM + "broadcast.", "") + (status == null ? "" : " " + status));
    }
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED",
        "ERROR CANCELLED_EXPANDING"), broadcasts);
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio314941_PlaylistManager.readStatus(host.app));
    Playlist loaded = Audio314941_PlaylistManager.getCurrentPlaylist();
    assertEquals(FOLDER, loaded.id);
    assertEquals("pluck.ogg", loaded.getUri(2));
  }

  /** Hands the intent to the manager as Android does and runs its worker dry. */
  private static void run(Audio314941_PlaylistManager manager, Intent intent) {
    manager.onStartCommand(intent, 0, 0);
    shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
  }

  private static Intent pm(String action) {
    return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", "Audio314941_playlist.json");
  }

  @Test
  public void leavingAndComingBackShowsTheServiceState() {
    ActivityController<Audio314941> controller = openController();
    Audio314941 player = controller.get();
    row(player, 0).performClick();
    host.settle();
    controller.pause().stop();
    host.play(1600);
    controller.restart().start().resume();
    host.settle();
    assertEquals("Buzz", text(player, R.id.track_title));

    click(player, R.id.pause);
    host.settle();
    controller.pause().stop().destroy();
    player = openController().get();
    assertEquals("Buzz", text(player, R.id.track_title));
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    assertTrue(row(player, 1).isActivated());
  }
}

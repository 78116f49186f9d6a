/*
 * Drives the Audio314914 screen through PlayerTestSupport, which opens it from the launcher and
 * moves playback forward with play(ms). Most steps act on the screen through row taps, buttons,
 * menu ids or the seek bar, call settle, and then assert on both the views and host.service, so
 * the two must agree. The three tracks are Chime, Beep and Bell at indices 0 to 2, each 1500 ms
 * long, so playing 1600 ms reaches a track end and shows what repeat and shuffle pick next.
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

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The Audio314914 player, run from the launcher with the audio service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio314914Test {

  /** Every tone lasts 1.5 s. */
  private final PlayerTestSupport host = new PlayerTestSupport(1500);

  private ActivityController<Audio314914> openController() {
    return host.openFromLauncher(Audio314914.class, R.string.Audio314914_activity_title);
  }

  private Audio314914 open() {
    return openController().get();
  }

  /**
   * Settles before returning, so callers can assert on the service and the views straight away.
   */
  private void tapRow(Audio314914 player, int position) {
    row(player, position).performClick();
    host.settle();
  }

  /**
   * Calls the handler directly with a RoboMenuItem, so only the id matters and the item need not
   * be in the inflated menu.
   */
  private void menu(Audio314914 player, int id) {
    player.onOptionsItemSelected(new RoboMenuItem(id));
    host.settle();
  }

  /**
   * This index comes from the service's playlist, not the screen's list; repeat and shuffle move
   * it.
   */
  private int current() {
    return host.service.getPlaylist().getCurrentIndex();
  }

  @Test
  public void opensWithThePlaylistAndNoTrackAndGoesUpToTheLauncher() {
    Audio314914 player = open();
    RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Beep", text(row(player, 1), R.id.row_title));
    assertEquals("A short square-wave beep", text(row(player, 1), R.id.row_description));
    assertEquals("No track", text(player, R.id.track_title));
    assertEquals("0:00", text(player, R.id.time_current));
    assertEquals("0:00", text(player, R.id.time_total));

    // Home must start MainActivity and finish this screen.
    menu(player, android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    assertTrue(player.isFinishing());
  }

  @Test
  public void tappingARowPlaysItAndTheControlsFollow() {
    Audio314914 player = open();
    tapRow(player, 1);
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
    assertEquals("Beep", text(player, R.id.track_title));
    // Beep lasts 1500 ms yet shows 0:01, so times are shown in whole seconds, rounded down.
    assertEquals("0:01", text(player, R.id.time_total));
    host.play(1000);
    assertEquals("0:01", text(player, R.id.time_current));
    SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
    // The seek bar's range is the track length in ms, and its progress may differ from the 1000 ms
    // played by up to 50.
    assertEquals(1500, seekBar.getMax());
    assertEquals(1000, seekBar.getProgress(), 50);
    assertTrue(row(player, 1).isActivated());
    assertEquals(View.VISIBLE, row(player, 1).findViewById(R.id.row_indicator).getVisibility());
    assertFalse(row(player, 0).isActivated());
  }

  @Test
  public void playPauseStopNextAndPrevious() {
    Audio314914 player = open();
    // With no track chosen, play starts the first one, Chime.
    click(player, R.id.play);
    host.settle();
    assertEquals("Chime", text(player, R.id.track_title));
    assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
    host.play(500);

    click(player, R.id.pause);
    host.settle();
    assertEquals(AudioService.PlaybackState.Paused, host.service.getState());
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    View time = player.findViewById(R.id.time_current);
    // While paused, the current time's visibility toggles: after another 500 ms it must differ
    // from what was shown.
    int shown = time.getVisibility();
    host.play(500);
    assertNotEquals(shown, time.getVisibility());

    click(player, R.id.play);
    host.settle();
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
    // Resuming must leave the time visible and keep the 500 ms already played.
    assertEquals(View.VISIBLE, time.getVisibility());
    assertTrue(host.service.getPosition() >= 500);

    // Two nexts from Chime (0) reach Bell (2); a third next at the last track with repeat off
    // stays at index 2.
    click(player, R.id.next);
    click(player, R.id.next);
    host.settle();
    assertEquals("Bell", text(player, R.id.track_title));
    click(player, R.id.next);
    host.settle();
    assertEquals(2, current());
    click(player, R.id.prev);
    host.settle();
    assertEquals("Beep", text(player, R.id.track_title));

    // From off, two clicks move repeat through one-track to all-tracks.
    click(player, R.id.indicator_repeat);
    click(player, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
    // From Beep (1), two prevs with repeat-all wrap past Chime (0) to Bell (2), and next from Bell
    // wraps to Chime.
    click(player, R.id.prev);
    click(player, R.id.prev);
    host.settle();
    assertEquals("Bell", text(player, R.id.track_title));
    click(player, R.id.next);
    host.settle();
    assertEquals("Chime", text(player, R.id.track_title));

    menu(player, R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, host.service.getState());
    assertEquals("No track", text(player, R.id.track_title));
    assertEquals("0:00", text(player, R.id.time_current));
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void aReloadedOrExpandedListKeepsTheTrackPlaying() {
    Audio314914 player = open();
    tapRow(player, 1);
    Playlist playing = host.service.getPlaylist();
    // The prefix of the manager's broadcast actions; PLAYLIST_LOADED and PLAYLIST_EXPANDED are
    // appended to it below.
    String pm = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.";
    // The manager's list is replaced with a copy, as a reload would do; the playing track must
    // stay current.
    Audio314914_PlaylistManager.setCurrentPlaylist(PlayerJobs.copy(playing));
    host.app.sendBroadcast(new Intent(pm + "PLAYLIST_LOADED"));
    host.settle();
    assertEquals(1, current());
    // The copy with first.ogg puts Beep at index 2, and the current index and the highlighted row
    // must follow it from 1 to 2.
    Audio314914_PlaylistManager.setCurrentPlaylist(PlayerJobs.copy(playing, "first.ogg"));
    host.app.sendBroadcast(new Intent(pm + "PLAYLIST_EXPANDED"));
    host.settle();
    assertEquals(2, current());
    assertTrue(row(player, 2).isActivated());
  }

  @Test
  public void draggingTheSeekBarSeeks() {
    Audio314914 player = open();
    tapRow(player, 2);
    SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
    // Calls the listener with fromUser true, as a drag would; 1200 ms into Bell shows as 0:01.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
    host.settle();
    assertEquals(1200, host.service.getPosition());
    assertEquals("0:01", text(player, R.id.time_current));
    assertEquals(1200, seekBar.getProgress());
  }

  @Test
  public void shuffleAndRepeatFromIndicatorsAndMenusOutliveTheScreen() {
    ActivityController<Audio314914> controller = openController();
    Audio314914 player = controller.get();
    // Each indicator click shows a toast naming the new mode, while the menu items set a mode
    // directly.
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
    // This click turns shuffle back on, so the new screen's menu must reflect the service's
    // shuffle-on and repeat-all.
    click(player, R.id.indicator_shuffle);
    controller.pause().stop().destroy();

    Menu menu = PlayerTestSupport.optionsMenu(open());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    // This playlist gives no refresh item, unlike the feed setup in Audio314914FeedTest.
    assertNull(menu.findItem(R.id.refresh));
  }

  @Test
  public void atTrackEndTheServiceFollowsRepeat() {
    Audio314914 player = open();
    // Repeat one: playing 1600 ms runs past Chime's 1500 ms end and restarts it, so the index
    // stays 0 and the position is near the start.
    click(player, R.id.indicator_repeat);
    tapRow(player, 0);
    host.play(1600);
    assertEquals(0, current());
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
    assertTrue(host.service.getPosition() < 500);

    // A second click gives repeat all, so Bell (2) ends and wraps to Chime.
    click(player, R.id.indicator_repeat);
    tapRow(player, 2);
    host.play(1600);
    assertEquals("Chime", text(player, R.id.track_title));

    // A third click turns repeat off: Chime ends into Beep, then 3200 ms more runs out Beep and
    // Bell, stopping at index 2 with no track shown.
    click(player, R.id.indicator_repeat);
    host.play(1600);
    assertEquals("Beep", text(player, R.id.track_title));
    host.play(3200);
    assertEquals(AudioService.PlaybackState.Stopped, host.service.getState());
    assertEquals(2, current());
    assertEquals("No track", text(player, R.id.track_title));
  }

  @Test
  public void atTrackEndTheServiceFollowsTheShuffledOrder() {
    Audio314914 player = open();
    tapRow(player, 1);
    click(player, R.id.indicator_shuffle);
    Set<Integer> played = new HashSet<>();
    // Each 1600 ms pass ends one track; three passes must visit three different indices and then
    // stop, so with repeat off shuffle plays each track once.
    for (int i = 0; i < 3; i++) {
      played.add(current());
      assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
      host.play(1600);
    }
    assertEquals(3, played.size());
    assertEquals(AudioService.PlaybackState.Stopped, host.service.getState());
  }

  @Test
  public void optionsMenuSharesTheTrackAndDoesWhatItSays() {
    Audio314914 player = open();
    // With no track playing, the share text names Ringtones where a track title would go.
    menu(player, R.id.share);
    Intent share = shadowOf(player).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Ringtones", share.getStringExtra(Intent.EXTRA_TEXT));

    tapRow(player, 1);
    menu(player, R.id.share);
    share = shadowOf(player).getNextStartedActivity();
    assertEquals("text/plain", share.getType());
    assertEquals("Listening to Beep", share.getStringExtra(Intent.EXTRA_TEXT));

    menu(player, R.id.goto_current_track);
    assertEquals(player.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    menu(player, R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, host.service.getState());
  }

  @Test
  public void longPressingARowOpensItsMenuWhoseShareSendsThatTrack() {
    Audio314914 player = open();
    // The row menu lists Share last; choosing it shares that row's track even though none is
    // playing.
    assertTrue(row(player, 1).performLongClick());
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Beep", shadowOf(menu).getTitle());
    ListView items = menu.getListView();
    int last = items.getAdapter().getCount() - 1;
    assertEquals("Share", ((MenuItem) items.getAdapter().getItem(last)).getTitle());
    shadowOf(menu).clickOnItem(last);
    Intent share = shadowOf(player).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Beep", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void leavingAndComingBackShowsTheServiceState() {
    ActivityController<Audio314914> controller = openController();
    Audio314914 player = controller.get();
    tapRow(player, 0);
    // Playback runs 1600 ms while the screen is stopped, moving from Chime to Beep; on return the
    // screen must show the service's track, not the one it last showed.
    controller.pause().stop();
    host.play(1600);
    controller.restart().start().resume();
    host.settle();
    assertEquals("Beep", text(player, R.id.track_title));

    click(player, R.id.pause);
    host.settle();
    // After destroy, a newly opened screen must rebuild the paused state from the service: the
    // title, the play button and the highlighted row.
    controller.pause().stop().destroy();
    player = open();
    assertEquals("Beep", text(player, R.id.track_title));
    assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    assertTrue(row(player, 1).isActivated());
    click(player, R.id.play);
    host.settle();
    assertEquals(AudioService.PlaybackState.Playing, host.service.getState());
    assertEquals(1, current());
  }

  @Test
  public void pausingHandsTheCurrentItemToTheInterstitialHelper() {
    Audio314914 player = open();
    tapRow(player, 1);
    // The receiver is registered only around the pause; awaitingCurrentItem asks the helper to
    // record the next current item it receives, and it clears the flag once it has one.
    InterstitialHelperBase.registerStateReceiver(host.app);
    InterstitialHelperBase.awaitingCurrentItem = true;
    click(player, R.id.pause);
    host.settle();
    InterstitialHelperBase.unregisterStateReceiver(host.app);
    assertFalse(InterstitialHelperBase.awaitingCurrentItem);
    assertEquals("Beep", InterstitialHelperBase.currentItem.title);
    // Reset so the static value does not reach later tests.
    InterstitialHelperBase.currentItem = null;
  }

  @Test
  public void aPlayerErrorStopsAndShowsTheMessage() {
    // Every data source gets a 1500 ms length with an error scheduled at 500 ms, so playing 600 ms
    // passes the error.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1500, 0);
      info.scheduleErrorAtOffset(500, 1, -1004);
      return info;
    });
    Audio314914 player = open();
    tapRow(player, 0);
    host.play(600);
    assertEquals(AudioService.PlaybackState.Stopped, host.service.getState());
    assertEquals(player.getString(R.string.error_playing_track), text(player, R.id.track_title));
  }
}

/*
 * Runs the shared PlayerJobs tests against Audio314941 and replaces the track-info test, because
 * this screen reads an asset's tags itself. Tags are fed through ShadowMediaMetadataRetriever, the
 * row menu picks Track info, and awaitTrackInfo runs the main looper until the task's dialog
 * shows. A second test covers an untagged track and StreamProvider's parsing of status pages.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The Audio314941 player's jobs; it reads an asset's tags itself for its track info. */
public class Audio314941JobsTest extends PlayerJobs<Audio314941> {

  public Audio314941JobsTest() {
    super(Audio314941.class, R.string.Audio314941_activity_title, R.array.Audio314941_track_files,
        R.array.Audio314941_track_titles, R.array.Audio314941_track_descriptions,
        R.array.Audio314941_track_types);
  }

  @Override
  IntentService manager() {
    return Robolectric.buildService(Audio314941_PlaylistManager.class).create().get();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio314941_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio314941_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  PlaylistStatus getStatus() {
    return Audio314941_PlaylistManager.readStatus(host.app);
  }

  @Override
  @Test
  public void aLongPressedTrackShowsItsInfo() {
    // Title goes to the title line; artist, album and year become the description lines asserted
    // below, in that order.
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_TITLE, "Ping");
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    Audio314941 player = open();
    host.pickFromRowMenu(player, 0, R.string.audio_context_menu_track_info);
    View info = awaitTrackInfo().getWindow().getDecorView();
    assertEquals("Ping", text(info, R.id.title_text));
    assertEquals("Artist: Tone Maker\nAlbum: Tones\nYear: 2024", text(info, R.id.description_text));
  }

  @Test
  public void trackInfoWithoutTagsAndStatusPageRules() {
    Audio314941 player = open();
    host.pickFromRowMenu(player, 2, R.string.audio_context_menu_track_info);
    View info = awaitTrackInfo().getWindow().getDecorView();
    assertEquals("This track has no title", text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());

    // Fields split on commas: 96 in the sixth is the bitrate and 2 in the fifth the unique
    // listeners; the title keeps its own comma, and the tags are matched whatever their case.
    StreamMetadata page = StreamProvider.parseHtml("<HTML><body>3,1,7,50,2,96,Song, Live</body></html>");
    assertEquals(96, page.bitrate);
    assertEquals("Song, Live", page.getStreamTitle());
    assertEquals(2, StreamProvider.parseShoutcast("3,1,7,50,2,96,Song").uniqueListeners);
    // A page without the comma list gives the shared empty instance, hence assertSame.
    assertSame(StreamMetadata.empty(), StreamProvider.parseHtml("<html><p>offline</p></html>"));
  }

  /** Runs the main thread until the track-info task has handed its dialog over. */
  private static Dialog awaitTrackInfo() {
    // A 20 s wall-clock limit, so a task that never delivers fails the test instead of looping
    // forever.
    long end = System.currentTimeMillis() + 20000;
    Dialog dialog;
    // It also waits for the dialog to be showing and to hold title_text, so an earlier dialog such
    // as the row menu is not taken for it.
    while ((dialog = ShadowDialog.getLatestDialog()) == null || !dialog.isShowing()
        || dialog.findViewById(R.id.title_text) == null) {
      assertTrue("no track info in time", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return dialog;
  }
}

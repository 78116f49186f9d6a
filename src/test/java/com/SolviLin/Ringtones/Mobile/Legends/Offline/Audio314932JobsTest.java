/*
 * Runs the shared PlayerJobs tests against Audio314932: the constructor passes the screen class,
 * title and four track-array ids, the overrides reach Audio314932_PlaylistManager's static
 * playlist and status methods, and manager() builds a freshly created manager for the base tests'
 * intents.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import org.robolectric.Robolectric;

/** The Audio314932 player's jobs. */
public class Audio314932JobsTest extends PlayerJobs<Audio314932> {

  public Audio314932JobsTest() {
    super(Audio314932.class, R.string.Audio314932_activity_title, R.array.Audio314932_track_files,
        R.array.Audio314932_track_titles, R.array.Audio314932_track_descriptions,
        R.array.Audio314932_track_types);
  }

  @Override
  IntentService manager() {
    return Robolectric.buildService(Audio314932_PlaylistManager.class).create().get();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio314932_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio314932_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  PlaylistStatus getStatus() {
    return Audio314932_PlaylistManager.getStatus(host.app);
  }
}

/*
 * Binds the shared PlayerJobs checks to the Audio314948 player: the constructor passes its
 * activity class and resource ids up, and the overrides route playlist and status access to
 * Audio314948_PlaylistManager's static methods.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import org.robolectric.Robolectric;

/** The Audio314948 player's jobs. */
public class Audio314948JobsTest extends PlayerJobs<Audio314948> {

  public Audio314948JobsTest() {
    super(Audio314948.class, R.string.Audio314948_activity_title, R.array.Audio314948_track_files,
        R.array.Audio314948_track_titles, R.array.Audio314948_track_descriptions,
        R.array.Audio314948_track_types);
  }

  @Override
  IntentService manager() {
    // Robolectric builds the service and calls create(), so its onCreate has already run when the
    // instance is returned.
    return Robolectric.buildService(Audio314948_PlaylistManager.class).create().get();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio314948_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio314948_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  PlaylistStatus getStatus() {
    return Audio314948_PlaylistManager.readStatus(host.app);
  }
}

/*
 * Runs the shared PlayerJobs tests against Audio314920 with its title and track arrays; the
 * overrides route playlist access to Audio314920_PlaylistManager, whose status is read with
 * readStatus and the test application as context, and manager() returns a newly created service.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import org.robolectric.Robolectric;

/** The Audio314920 player's jobs. */
public class Audio314920JobsTest extends PlayerJobs<Audio314920> {

  public Audio314920JobsTest() {
    super(Audio314920.class, R.string.Audio314920_activity_title, R.array.Audio314920_track_files,
        R.array.Audio314920_track_titles, R.array.Audio314920_track_descriptions,
        R.array.Audio314920_track_types);
  }

  @Override
  IntentService manager() {
    return Robolectric.buildService(Audio314920_PlaylistManager.class).create().get();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio314920_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio314920_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  PlaylistStatus getStatus() {
    return Audio314920_PlaylistManager.readStatus(host.app);
  }
}

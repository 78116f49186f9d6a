/*
 * Runs the shared PlayerJobs tests against Audio314919 with its title and track arrays; this
 * manager's static accessors are setPlaylist and getPlaylist, which the overrides map to the base
 * names, and manager() gives a freshly created service for intents.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import org.robolectric.Robolectric;

/** The Audio314919 player's jobs. */
public class Audio314919JobsTest extends PlayerJobs<Audio314919> {

  public Audio314919JobsTest() {
    super(Audio314919.class, R.string.Audio314919_activity_title, R.array.Audio314919_track_files,
        R.array.Audio314919_track_titles, R.array.Audio314919_track_descriptions,
        R.array.Audio314919_track_types);
  }

  @Override
  IntentService manager() {
    return Robolectric.buildService(Audio314919_PlaylistManager.class).create().get();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio314919_PlaylistManager.setPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio314919_PlaylistManager.getPlaylist();
  }

  @Override
  PlaylistStatus getStatus() {
    return Audio314919_PlaylistManager.getStatus(host.app);
  }
}

/*
 * Runs the shared PlayerJobs tests against Audio314915: the constructor passes the screen class,
 * its title and its four track-array ids, and the overrides send playlist access and status reads
 * to Audio314915_PlaylistManager's static methods, while manager() builds a freshly created
 * manager for the base tests to run intents on.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import org.robolectric.Robolectric;

/** The Audio314915 player's jobs. */
public class Audio314915JobsTest extends PlayerJobs<Audio314915> {

  public Audio314915JobsTest() {
    super(Audio314915.class, R.string.Audio314915_activity_title, R.array.Audio314915_track_files,
        R.array.Audio314915_track_titles, R.array.Audio314915_track_descriptions,
        R.array.Audio314915_track_types);
  }

  @Override
  IntentService manager() {
    return Robolectric.buildService(Audio314915_PlaylistManager.class).create().get();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio314915_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio314915_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  PlaylistStatus getStatus() {
    return Audio314915_PlaylistManager.getStatus(host.app);
  }
}

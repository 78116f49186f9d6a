/*
 * Binds the shared PlayerJobs checks to the Audio314951 player, passing its activity class and
 * resource ids up and routing playlist and status access to Audio314951_PlaylistManager's static
 * setPlaylist, getPlaylist and getStatus.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import org.robolectric.Robolectric;

/** The Audio314951 player's jobs. */
public class Audio314951JobsTest extends PlayerJobs<Audio314951> {

  public Audio314951JobsTest() {
    super(Audio314951.class, R.string.Audio314951_activity_title, R.array.Audio314951_track_files,
        R.array.Audio314951_track_titles, R.array.Audio314951_track_descriptions,
        R.array.Audio314951_track_types);
  }

  @Override
  IntentService manager() {
    // Calling create() runs the service's onCreate before the instance is handed back.
    return Robolectric.buildService(Audio314951_PlaylistManager.class).create().get();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio314951_PlaylistManager.setPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist() {
    return Audio314951_PlaylistManager.getPlaylist();
  }

  @Override
  PlaylistStatus getStatus() {
    return Audio314951_PlaylistManager.getStatus(host.app);
  }
}

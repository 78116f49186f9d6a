/*
 * Checks that opening the Audio314914 player from the launcher starts an AudioCacheLoader with
 * that player's cache file name, and that the playlist sync then corrects the cache entries. The
 * cache service is seeded before the screen opens, so the sync meets the bad flag on its first
 * run.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.concurrent.Executor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A player binds the audio cache while it is started, and syncs its playlist with it. */
@RunWith(RobolectricTestRunner.class)
public class CacheBindingTest {

  @Test
  public void playerRequestsItsCacheAndSyncsThePlaylist() {
    // AsyncTask work runs on the calling thread, so any sync the screen starts has finished before
    // the assertions read the cache.
    ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
    PlayerTestSupport host = new PlayerTestSupport(3000);
    String[] files = host.app.getResources().getStringArray(R.array.Audio314914_track_files);
    // An entry marked downloaded whose file is not there.
    host.cacheService.setFlag(files[0], true);

    Audio314914 player = host.openFromLauncher(Audio314914.class, R.string.Audio314914_activity_title).get();

    // The load request is taken to be the last service intent recorded, so it must be the latest
    // service start once the screen is up.
    Intent load = host.otherServiceIntents.get(host.otherServiceIntents.size() - 1);
    assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
    assertEquals("Audio314914_cache.dat",
        load.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME"));
    // The sync cleared the unconfirmed flag and added nothing for the other asset tracks.
    assertTrue(host.cacheService.hasItem(files[0]));
    assertFalse(host.cacheService.isCached(files[0]));
    // Only track 0 was seeded, so the loop starts at 1: no other track may gain an entry.
    for (int i = 1; i < files.length; i++) {
      assertFalse(host.cacheService.hasItem(files[i]));
    }
    // A missing file must not make the screen finish.
    assertFalse(player.isFinishing());
  }
}

/*
 * Mutable record for one cache entry. AudioCacheMap keeps these and changes their fields in place
 * under its lock.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/** One entry of the audio cache: the local file, its state and whether the file is in the cache. */
public class CacheItem {

  /** Download states, plus the playback marks the player screens put on their rows. */
  public enum CacheState {
    /**
     * All names are stored by name() in JSON and parcels, so renaming a constant breaks previously
     * saved indexes.
     */
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
  }

  /** Local path of the cached file, "" when none. */
  public String path = "";
  public CacheState state = CacheState.NONE;
  /** Listening progress; 0 = not listened to yet. */
  public int progress;
  /** True while the file is in the cache. */
  public boolean flagged;

  /** An entry for an unknown key: state NONE, no file. */
  public static CacheItem empty() {
    // A new object is returned on each call, so a caller that changes it affects no one else.
    return new CacheItem();
  }
}

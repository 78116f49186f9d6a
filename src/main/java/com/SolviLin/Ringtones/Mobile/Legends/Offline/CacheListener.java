/*
 * AudioCacheMap calls the listener after releasing its lock, with the new state.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/** Told of each status set on a cache entry, on the thread that set it. */
public interface CacheListener {
  void onStatusChanged(String fromPath, CacheItem.CacheState state);
}

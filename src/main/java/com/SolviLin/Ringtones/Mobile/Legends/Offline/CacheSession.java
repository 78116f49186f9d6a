/*
 * Read-and-update contract for cache entries keyed by source URI. In AudioCacheMap, getters answer
 * defaults for unknown keys, while the status, path and flag setters create entries.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/** The audio cache's entries by source URI, as AudioCacheService and its map offer them. */
public interface CacheSession {
  CacheItem getItem(String fromPath);

  String getCacheDirectory();

  void setListener(CacheListener cacheListener);

  void setProgress(String fromPath, int progressPercent);

  void setProgressStatus(String fromPath, int progressPercent, CacheItem.CacheState state);

  void setStatus(String fromPath, CacheItem.CacheState state);

  void setPath(String fromPath, String toPath);

  void setFlag(String fromPath, boolean isSet);

  boolean hasItem(String fromPath);

  boolean isCached(String fromPath);

  CacheItem.CacheState getStatus(String fromPath);

  String getPath(String fromPath);

  String getUrl(String toPath);

  /**
   * Derives a file path from the URI alone and records nothing, so the entry is linked to that
   * file only through setPath.
   */
  String getTempPath(String fromPath);
}

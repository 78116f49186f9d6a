/*
 * Holds the audio cache entries keyed by source URI, together with the folder their files go to.
 * Entries travel three ways: as JSON for the index file (toJson and fromJson, used by the saver
 * and loader services), as a Parcel inside intents, and live through the CacheSession methods.
 * Every getter answers a default for an unknown key without creating it. The status setters tell
 * the listener after releasing the lock. The listener is never written to JSON or the parcel, so a
 * map rebuilt from either starts without one.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by source URI and the folder their files go to. Status, path and flag sets
 * create a missing entry; every method is synchronized, since the UI and background tasks share it.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
  /** Shared empty map; never given a listener. */
  static final AudioCacheMap EMPTY = new AudioCacheMap();

  /**
   * Keyed by source URI. Values are mutable CacheItems changed in place, so every access must hold
   * this object's lock.
   */
  private final Map<String, CacheItem> items = new HashMap<>();
  /**
   * Computed lazily by getCacheDirectory. It is carried through the parcel, so a rebuilt map keeps
   * the folder that was in use.
   */
  private String directory;
  private CacheListener listener;

  public AudioCacheMap() {
  }

  /**
   * Get-or-create helper with no lock of its own. Its callers either hold the lock or work on a
   * fresh map no other thread can see yet (fromJson, createFromParcel).
   */
  private CacheItem entry(String fromPath) {
    CacheItem item = items.get(fromPath);
    if (item == null) {
      item = new CacheItem();
      items.put(fromPath, item);
    }
    return item;
  }

  @Override
  public synchronized CacheItem getItem(String fromPath) {
    CacheItem item = items.get(fromPath);
    // For an unknown key a new, unstored CacheItem comes back, so changing it has no effect on the
    // map.
    return item != null ? item : CacheItem.empty();
  }

  /** The app's external files folder "audio_cache", or the internal one without external storage. */
  @Override
  public synchronized String getCacheDirectory() {
    if (directory == null) {
      Context context = RingtonesApplication.getAppContext();
      // getExternalFilesDir returns null when external storage is not available, hence the
      // fallback to internal storage.
      File base = context.getExternalFilesDir(null);
      if (base == null) {
        base = context.getFilesDir();
      }
      directory = new File(base, "audio_cache").getAbsolutePath();
    }
    return directory;
  }

  @Override
  public synchronized void setListener(CacheListener cacheListener) {
    listener = cacheListener;
  }

  /** Stores the listening progress of a known entry; the listener is not told. */
  @Override
  public synchronized void setProgress(String fromPath, int progressPercent) {
    CacheItem item = items.get(fromPath);
    // Unlike the other setters, this one does not create a missing entry: progress for an unknown
    // URI is dropped.
    if (item != null) {
      item.progress = progressPercent;
    }
  }

  @Override
  public void setProgressStatus(String fromPath, int progressPercent, CacheItem.CacheState state) {
    CacheListener current;
    synchronized (this) {
      CacheItem item = entry(fromPath);
      item.progress = progressPercent;
      item.state = state;
      current = listener;
    }
    // The listener reference is captured under the lock but called after it is released, so other
    // threads are not held up while listener code runs.
    if (current != null) {
      current.onStatusChanged(fromPath, state);
    }
  }

  @Override
  public void setStatus(String fromPath, CacheItem.CacheState state) {
    CacheListener current;
    synchronized (this) {
      entry(fromPath).state = state;
      current = listener;
    }
    if (current != null) {
      current.onStatusChanged(fromPath, state);
    }
  }

  @Override
  public synchronized void setPath(String fromPath, String toPath) {
    entry(fromPath).path = toPath;
  }

  @Override
  public synchronized void setFlag(String fromPath, boolean isSet) {
    entry(fromPath).flagged = isSet;
  }

  @Override
  public synchronized boolean hasItem(String fromPath) {
    return items.containsKey(fromPath);
  }

  @Override
  public synchronized boolean isCached(String fromPath) {
    CacheItem item = items.get(fromPath);
    return item != null && item.flagged;
  }

  @Override
  public synchronized CacheItem.CacheState getStatus(String fromPath) {
    CacheItem item = items.get(fromPath);
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  @Override
  public synchronized String getPath(String fromPath) {
    CacheItem item = items.get(fromPath);
    return item != null && item.path != null ? item.path : "";
  }

  /** The source URI whose entry points at toPath, or "". */
  @Override
  public synchronized String getUrl(String toPath) {
    // Linear scan over all entries. If several entries share a path, the first one in HashMap
    // iteration order wins, and that order is unspecified.
    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
      if (e.getValue().path != null && e.getValue().path.equals(toPath)) {
        return e.getKey();
      }
    }
    return "";
  }

  /** Stable file for a URI in the cache folder: hex SHA-1 of the URI plus its extension (mp3 by default). */
  @Override
  public String getTempPath(String fromPath) {
    // getFileExtensionFromUrl returns "" when the URL has no extension. For example,
    // ".../song.ogg" gives "ogg", while ".../live" gives "" and so falls back to "mp3".
    String extension = MimeTypeMap.getFileExtensionFromUrl(fromPath);
    if (extension.length() == 0) {
      extension = "mp3";
    }
    try {
      StringBuilder name = new StringBuilder();
      // SHA-1 gives 20 bytes, so the name is 40 hex characters. %02x pads and treats the byte as
      // unsigned: the byte 10 becomes "0a" and the byte -1 becomes "ff". The same URI therefore
      // always maps to the same file.
      for (byte b : MessageDigest.getInstance("SHA-1").digest(fromPath.getBytes("UTF-8"))) {
        name.append(String.format("%02x", b));
      }
      // The method itself is not synchronized; it touches shared state only through
      // getCacheDirectory, which is.
      return new File(getCacheDirectory(), name + "." + extension).getAbsolutePath();
    } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
      // Both SHA-1 and UTF-8 must exist on every Java platform, so these checked exceptions are
      // rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  /** The entries as the cache index file holds them. */
  synchronized JSONObject toJson() throws JSONException {
    JSONArray entries = new JSONArray();
    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
      CacheItem item = e.getValue();
      entries.put(new JSONObject().put("url", e.getKey()).put("path", item.path)
          .put("state", item.state.name()).put("progress", item.progress).put("flagged", item.flagged));
    }
    return new JSONObject().put("entries", entries);
  }

  /** Reads an index written by toJson; a download cut off by the process's end comes back QUEUED. */
  static AudioCacheMap fromJson(JSONObject json) throws JSONException {
    AudioCacheMap map = new AudioCacheMap();
    // getJSONArray throws if "entries" is missing, and the loader treats that as an ERROR.
    JSONArray entries = json.getJSONArray("entries");
    for (int i = 0; i < entries.length(); i++) {
      JSONObject o = entries.getJSONObject(i);
      // If the same url appears twice, entry() returns the existing item, so the later record
      // overwrites the earlier one.
      CacheItem item = map.entry(o.getString("url"));
      item.path = o.getString("path");
      item.state = CacheItem.CacheState.valueOf(o.getString("state"));
      // No download can still be running in a freshly loaded index, so DOWNLOADING is turned back
      // into QUEUED.
      if (item.state == CacheItem.CacheState.DOWNLOADING) {
        item.state = CacheItem.CacheState.QUEUED;
      }
      item.progress = o.getInt("progress");
      item.flagged = o.getBoolean("flagged");
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public synchronized void writeToParcel(Parcel dest, int flags) {
    // The field order written here must match the read order in createFromParcel exactly.
    dest.writeString(directory);
    dest.writeInt(items.size());
    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
      CacheItem item = e.getValue();
      dest.writeString(e.getKey());
      dest.writeString(item.path);
      dest.writeString(item.state.name());
      dest.writeInt(item.progress);
      dest.writeInt(item.flagged ? 1 : 0);
    }
  }

  public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
      AudioCacheMap map = new AudioCacheMap();
      map.directory = in.readString();
      // Reads the entry count written by writeToParcel and then that many five-field records.
      for (int i = in.readInt(); i > 0; i--) {
        CacheItem item = map.entry(in.readString());
        item.path = in.readString();
        item.state = CacheItem.CacheState.valueOf(in.readString());
        item.progress = in.readInt();
        item.flagged = in.readInt() != 0;
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}

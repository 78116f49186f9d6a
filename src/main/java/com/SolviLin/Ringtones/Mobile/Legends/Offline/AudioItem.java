/*
 * Value type for one playlist track, passed between components as a Parcelable. Type says where
 * the track comes from, and the is* methods sort types into asset, remote and cacheable. Equality
 * uses uri, title and source. matches() compares only the uri and never treats the shared EMPTY
 * item as a match.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its uri (an asset name under the playlist's folder, or a URL), texts and
 * tags, and the kind of source it comes from.
 */
public class AudioItem implements Parcelable {

  /** Where a track comes from, as the playlists' track-type arrays name it. */
  public enum Type {
    /** A file under the app's assets. */
    ASSET,
    /** A remote file. */
    LINK,
    /** A live stream. */
    STREAM,
    /** A feed that lists tracks; expanded into them. */
    FEED;

    /** Reads a track-type value; an empty or unknown one is taken from the uri. */
    public static Type parse(String value, String uri) {
      // The comparison ignores case and surrounding spaces, so " stream " parses to STREAM.
      if (value != null) {
        for (Type type : values()) {
          if (type.name().equalsIgnoreCase(value.trim())) {
            return type;
          }
        }
      }
      return uri != null && uri.contains("://") ? LINK : ASSET;
    }

    public boolean isLiveStream() {
      return this == STREAM;
    }
  }

  /**
   * One shared instance, recognized by identity in matches().
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.LINK);

  public String uri;
  public String title;
  public String description;
  public String artist = "";
  public String album = "";
  public String year = "";
  public String composer = "";
  public Type source;

  public AudioItem(String uri, String title, String description, Type source) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.source = source;
  }

  /** The item that matches nothing. */
  public static AudioItem empty() {
    return EMPTY;
  }

  /** Null-safe equality: two nulls are the same track. */
  public static boolean sameTrack(AudioItem a, AudioItem b) {
    // Delegates to equals, so uri, title and source must all match.
    return a == null ? b == null : a.equals(b);
  }

  public boolean isAsset() {
    return source == Type.ASSET;
  }

  /** A remote track, whose uri can be shared. */
  public boolean isRemote() {
    // ASSET and FEED count as neither.
    return source == Type.LINK || source == Type.STREAM;
  }

  /** A remote file that can be downloaded to the cache. */
  public boolean isCacheable() {
    // Only LINK can be cached: a STREAM is remote but has no fixed file to download.
    return source == Type.LINK;
  }

  /** The same track: the same non-empty uri; the empty item matches nothing. */
  public boolean matches(AudioItem other) {
    // Looser than equals: titles and sources may differ. An empty or null uri never matches, not
    // even the same item.
    return other != null && this != EMPTY && other != EMPTY && !TextUtils.isEmpty(uri)
        && uri.equals(other.uri);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AudioItem)) {
      return false;
    }
    AudioItem other = (AudioItem) o;
    // TextUtils.equals treats two nulls as equal. Description, artist, album, year and composer
    // are ignored.
    return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
        && source == other.source;
  }

  @Override
  public int hashCode() {
    // Built from uri and title only, which equals also compares, so equal items always hash alike.
    return (uri == null ? 0 : uri.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the reads in createFromParcel.
    dest.writeString(uri);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(artist);
    dest.writeString(album);
    dest.writeString(year);
    dest.writeString(composer);
    dest.writeString(source.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // The source is left null here and set from the last string read below.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.composer = in.readString();
      item.source = Type.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}

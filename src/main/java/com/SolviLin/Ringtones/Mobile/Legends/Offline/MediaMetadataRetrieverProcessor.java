/*
 * Feeds a track's bytes to MediaMetadataRetriever and copies four tags into an AssetInfo. On
 * Android 6 and later the bytes are read from memory through BytesSource; before that they go
 * through a temporary cache file. The finally block releases the retriever and deletes any
 * temporary file, whether extraction worked or threw.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.annotation.TargetApi;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Reads the tags of a track's data with MediaMetadataRetriever. */
public final class MediaMetadataRetrieverProcessor {

  private MediaMetadataRetrieverProcessor() {
  }

  /** The title, album, artist and year of the audio data; null when it has none of them. */
  public static AssetInfo process(byte[] data) throws IOException {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    File file = null;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        retriever.setDataSource(new BytesSource(data));
      } else {
        // Before Android 6 the retriever reads only files.
        file = File.createTempFile("track", null, RingtonesApplication.getAppContext().getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        try {
          out.write(data);
        } finally {
          out.close();
        }
        retriever.setDataSource(file.getPath());
      }
      AssetInfo info = new AssetInfo();
      info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      if (info.title == null && info.album == null && info.artist == null && info.year == null) {
        return null;
      }
      return info;
    } finally {
      retriever.release();
      // file is set only on the pre-Android 6 path, so in-memory reads leave nothing to delete.
      if (file != null) {
        file.delete();
      }
    }
  }

  /** The data in memory as the retriever's source. */
  @TargetApi(Build.VERSION_CODES.M)
  private static final class BytesSource extends MediaDataSource {
    private final byte[] data;

    BytesSource(byte[] data) {
      this.data = data;
    }

    /**
     * Example with 10 bytes: position 8 and size 4 copy bytes 8–9 and return 2, and position 10
     * returns -1 for end of data. The int cast of position is exact because position is below
     * data.length at that point.
     */
    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
      if (position >= data.length) {
        return -1;
      }
      int count = (int) Math.min(size, data.length - position);
      System.arraycopy(data, (int) position, buffer, offset, count);
      return count;
    }

    @Override
    public long getSize() {
      // The full length, so the retriever knows where the data ends.
      return data.length;
    }

    /**
     * Nothing to free: the source only holds the caller's array.
     */
    @Override
    public void close() {
    }
  }
}

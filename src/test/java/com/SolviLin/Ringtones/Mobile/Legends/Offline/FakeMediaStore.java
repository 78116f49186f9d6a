/*
 * Stands in for the system media provider. insert hands out growing ids and stores a copy of the
 * values, update merges into a row, delete removes rows by column equality, and openFile opens the
 * file that a row's RELATIVE_PATH and DISPLAY_NAME point to. Tests install it, let the app write
 * through a content resolver, then read the rows straight from the map.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;

/**
 * The device's part in the tests: a media provider (authority "media") that keeps rows in memory
 * and, like Android's, places a row's file at RELATIVE_PATH/DISPLAY_NAME under external storage.
 */
public class FakeMediaStore extends ContentProvider {

  /**
   * Keyed by row id in insertion order, and package-visible so tests can read a row's columns
   * directly.
   */
  final Map<Long, ContentValues> rows = new LinkedHashMap<>();
  /**
   * Ids start at 1 and only grow, so a deleted row's id is never handed out again.
   */
  private long nextId = 1;

  /** Registers a fresh provider for the "media" authority. */
  static FakeMediaStore install() {
    return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
  }

  /** The file a row stands for. */
  File fileOf(Uri uri) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    // A trailing slash is stripped, e.g. a RELATIVE_PATH of "Music/" becomes the directory
    // "Music".
    String dir = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).replaceAll("/$", "");
    return new File(Environment.getExternalStoragePublicDirectory(dir),
        row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = nextId++;
    // The values are copied, so later changes by the caller leave the stored row alone.
    rows.put(id, new ContentValues(values));
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    // Merges into the row found by id and always reports one row changed.
    rows.get(ContentUris.parseId(uri)).putAll(values);
    return 1;
  }

  /** Deletes the rows whose columns equal the arguments of a "a=? AND b=?" selection. */
  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // Example: "owner=? AND name=?" becomes the columns owner and name, compared in order with
    // args[0] and args[1].
    String[] columns = selection.replace("=?", "").split(" AND ");
    int count = 0;
    // Removing through the iterator deletes entries during the walk without a
    // ConcurrentModificationException.
    for (Iterator<ContentValues> it = rows.values().iterator(); it.hasNext(); ) {
      ContentValues row = it.next();
      boolean match = true;
      for (int i = 0; i < columns.length; i++) {
        match &= args[i].equals(row.getAsString(columns[i]));
      }
      if (match) {
        it.remove();
        count++;
      }
    }
    return count;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The mode string, such as "w" or "rw", becomes ParcelFileDescriptor flags for the path that
    // fileOf computes.
    return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    // The type is whatever MIME_TYPE the caller inserted for that row.
    return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
  }
}

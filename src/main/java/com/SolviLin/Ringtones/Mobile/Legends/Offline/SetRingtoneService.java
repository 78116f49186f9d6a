/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * the playlist's asset folder and a RingtoneManager type from the intent, and setSound then copies
 * the file, inserts the MediaStore row and changes the default. An IOException or runtime failure
 * ends exactly like a false return: the ERROR broadcast and the failure toast. Callers learn the
 * outcome only through these broadcasts.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to the public folder of a sound type (ringtone, notification or alarm), adds it
 * to the MediaStore as that kind of sound and makes it the default for the type. Broadcasts
 * RINGTONE_SET or ERROR and tells the user the outcome with a toast.
 */
public class SetRingtoneService extends IntentService {

  private static final String PREFIX = "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.";
  static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
  static final String ERROR = PREFIX + "ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
    String folder = intent.getStringExtra(AUDIO_FOLDER);
    // A missing extra gives -1, which matches no RingtoneManager type, so getDirectory returns
    // null and setSound returns false.
    int type = intent.getIntExtra(RINGTONE_TYPE, -1);
    boolean done;
    try {
      done = setSound(item, folder, type);
    } catch (IOException | RuntimeException e) {
      done = false;
    }
    Intent result = new Intent(done ? RINGTONE_SET : ERROR);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // Limited to this package, so other apps do not receive the result.
    result.setPackage(getPackageName());
    sendBroadcast(result);
    String title = item == null ? "" : item.title;
    final String message = getString(done ? R.string.set_ringtone_done : R.string.set_ringtone_failed, title);
    // A toast needs a Looper thread, and the worker thread has none, so the toast is posted to the
    // main thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
      }
    });
  }

  /** Returns false when the item or type can't be set; throws when copying or storing fails. */
  private boolean setSound(AudioItem item, String folder, int type) throws IOException {
    String directory = getDirectory(type);
    if (item == null || directory == null || item.uri == null
        || (item.source != AudioItem.Type.ASSET && item.source != AudioItem.Type.LINK)) {
      // Live streams and feeds have no file to copy.
      return false;
    }
    // Assets keep their file name; for a link, a path ending in /tones/bell.mp3 gives bell.mp3. A
    // link with no path segment gives null, which the check below rejects.
    String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
    if (TextUtils.isEmpty(name)) {
      return false;
    }
    // Takes the text after the last dot and lowercases it: "Bell.MP3" gives "mp3". A name with no
    // dot (lastIndexOf is -1) yields the whole name, and the MIME lookup may then find nothing.
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);

    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
    values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
    // Exactly one of the three flags is true, because getDirectory already matched the type to one
    // of these three cases.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

    ContentResolver resolver = getContentResolver();
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Uri uri;
    // The stream is opened before the try, so a failed open leaves nothing to close; once it is
    // open, the finally closes it on every path, including the early false returns.
    InputStream in = openTrack(item, folder);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Scoped storage: the MediaStore places the file under RELATIVE_PATH.
        String relativePath = directory + "/";
        // Removes an earlier copy with the same folder and name, so the insert below does not
        // collide with it.
        resolver.delete(table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
            + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {relativePath, name});
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING 1 hides the row from other apps until the bytes are written; the update to 0
        // afterwards publishes it.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        uri = resolver.insert(table, values);
        if (uri == null) {
          return false;
        }
        OutputStream out = resolver.openOutputStream(uri);
        if (out == null) {
          throw new IOException("No output stream for " + uri);
        }
        copy(in, out);
        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, published, null, null);
      } else {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, name);
        copy(in, new FileOutputStream(file));
        // Drops any row that already points at this path before the insert, so the file is not
        // listed twice.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        uri = resolver.insert(table, values);
        if (uri == null) {
          return false;
        }
      }
    } finally {
      in.close();
    }
    // This runs only after an insert succeeded. Changing the default writes system settings;
    // without that permission the call throws a SecurityException, which onHandleIntent catches as
    // a RuntimeException and reports as ERROR.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    return true;
  }

  /** The public directory for a RingtoneManager type, or null for any other value. */
  private static String getDirectory(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return Environment.DIRECTORY_RINGTONES;
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        return null;
    }
  }

  /** An asset under the playlist's folder (or at the top when it has none), or a remote file. */
  private InputStream openTrack(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // Asset paths are relative to the assets root: folder "tones" and uri "bell.mp3" open
      // "tones/bell.mp3".
      return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
    }
    return new URL(item.uri).openStream();
  }

  /** Copies in to out and closes out. */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    } finally {
      // Only out is closed here; the caller still owns in.
      out.close();
    }
  }
}

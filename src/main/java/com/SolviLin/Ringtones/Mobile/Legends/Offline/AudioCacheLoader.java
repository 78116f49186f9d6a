/*
 * Loads the cache index in the background and reports the result by broadcast. The file's bytes
 * are read whole, decoded as UTF-8 and parsed by AudioCacheMap.fromJson. The LOADED intent carries
 * the map as a parcel. Every reply, success or not, carries the requested FILENAME, so a receiver
 * can tell which load finished.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the app-private file FILENAME and broadcasts LOADED with FILENAME and
 * AUDIO_CACHE, or ERROR with FILENAME. A missing file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME");
    Intent broadcast = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheLoader.broadcast.LOADED");
    // try-with-resources closes the file stream on every path, including when the parse below
    // throws.
    try (InputStream in = openFileInput(filename)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        bytes.write(buffer, 0, n);
      }
      // Decoding happens only after every byte is collected, so a multi-byte UTF-8 character split
      // across two reads of the 8192-byte buffer still decodes correctly.
      broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUDIO_CACHE",
          AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8"))));
    } catch (FileNotFoundException e) {
      // A missing file is not an error: the action stays LOADED and receivers get a fresh, empty
      // map.
      broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUDIO_CACHE", new AudioCacheMap());
    } catch (IOException | JSONException e) {
      // The action is swapped to ERROR and no AUDIO_CACHE extra is added, so receivers must not
      // expect a map with this action.
      broadcast.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheLoader.broadcast.ERROR");
    }
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME", filename);
    sendBroadcast(broadcast);
  }
}

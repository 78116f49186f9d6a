/*
 * Saves the cache index in the background. The map arrives as a parcel under AUDIO_CACHE, is
 * written through toJson as UTF-8 JSON into the app-private file FILENAME, and the outcome is
 * broadcast with that FILENAME. AudioCacheLoader reads the same format back.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map (extra AUDIO_CACHE) as JSON to the app-private file FILENAME, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super(AudioCacheSaver.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME");
    AudioCacheMap map = intent.getParcelableExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUDIO_CACHE");
    String result = "SAVED";
    // MODE_PRIVATE replaces any existing file, so each save writes the whole index again.
    try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
      out.write(map.toJson().toString().getBytes("UTF-8"));
    } catch (IOException | JSONException e) {
      // I/O and JSON failures both become the single ERROR result; the partly written file is left
      // as it is.
      result = "ERROR";
    }
    // The action suffix is the result, giving either ...broadcast.SAVED or ...broadcast.ERROR.
    Intent broadcast = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME", filename);
    sendBroadcast(broadcast);
  }
}

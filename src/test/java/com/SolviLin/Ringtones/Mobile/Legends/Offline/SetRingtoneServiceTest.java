/*
 * Exercises SetRingtoneService directly. start builds the intent with the extras the player
 * screens use, and run drives it through create, onStartCommand and its worker looper. The tests
 * then inspect the fake media store, RingtoneManager defaults, the last toast and the last
 * broadcast. setUp installs a fresh FakeMediaStore and adds two asset files holding TONE, one
 * under FOLDER and one at the asset root, so ASSET items have known bytes to copy. The service
 * reports its outcome as a broadcast whose action is SERVICE plus a name, which lastBroadcast
 * strips off.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** SetRingtoneService started with the extras the player screens put in its intent. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

  /**
   * Prefix of both the extra keys and the broadcast actions; the trailing dot makes SERVICE +
   * "AUDIO_ITEM" the full key.
   */
  private static final String SERVICE = "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.";
  private static final String FOLDER = "Audio314914/playlist";
  /**
   * The content of every asset and served file here, compared byte for byte with what the service
   * writes.
   */
  private static final byte[] TONE = {'R', 'I', 'F', 'F', 1, 2, 3};

  private Application app;
  private FakeMediaStore media;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    media = FakeMediaStore.install();
    // tone.wav sits in FOLDER for items started with that folder; top.wav sits at the asset root
    // for an item started with a null folder.
    addAssets(app, FOLDER + "/tone.wav", "top.wav");
  }

  /** Adds assets holding TONE to the app's assets, through an extra asset path. */
  private static void addAssets(Application app, String... names) throws Exception {
    // A temp zip laid out like an APK: entries under assets/ are what AssetManager serves once the
    // path is added.
    File apk = File.createTempFile("assets", ".apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry("assets/" + name));
        zip.write(TONE);
      }
    }
    // addAssetPath is a hidden AssetManager method, so it is called through reflection; afterwards
    // app.getAssets().open finds the new names.
    ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath",
        ReflectionHelpers.ClassParameter.from(String.class, apk.getAbsolutePath()));
  }

  /** Starts the service with the extras the player screens put in its intent. */
  private void start(AudioItem item, String folder, int type) {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(SERVICE + "AUDIO_ITEM", item);
    intent.putExtra(SERVICE + "AUDIO_FOLDER", folder);
    intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
    // run is static and package-visible because SetRingtoneJobsTest also uses it to execute the
    // intents the screen starts.
    run(intent);
  }

  /** Runs a started intent through the service as Android would: onStartCommand, then its worker. */
  static void run(Intent intent) {
    // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
    SetRingtoneService service =
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
    // The service queues its work on its own looper, held in mServiceLooper; idling that looper
    // runs the job synchronously on the test thread.
    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    // The main looper then delivers what the worker posted back, such as the toast.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String lastBroadcast() {
    // getBroadcastIntents keeps every broadcast since the test began, so the last entry is the
    // most recent result; with none sent, get(-1) throws.
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    Intent last = sent.get(sent.size() - 1);
    // Every result broadcast the tests read must carry CATEGORY_DEFAULT.
    assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
    return last.getAction().replace(SERVICE, "");
  }

  @Test
  public void storesThePublishedTrackAsThatSoundOnlyAndReplacesItsRowWhenSetAgain() throws Exception {
    // Started twice with the same item and type; the single row asserted below shows the second
    // run replaced the first row instead of adding one.
    for (int i = 0; i < 2; i++) {
      start(new AudioItem("tone.wav", "Tone", "", AudioItem.Type.ASSET), FOLDER, RingtoneManager.TYPE_NOTIFICATION);
    }
    assertEquals("RINGTONE_SET", lastBroadcast());
    assertEquals("\"Tone\" is now the default sound", ShadowToast.getTextOfLatestToast());
    assertEquals(1, media.rows.size());
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
    ContentValues row = media.rows.get(ContentUris.parseId(uri));
    // Only the flag of the requested type is true, and IS_MUSIC is false as well.
    assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    assertEquals(true, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
    assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    // An IS_PENDING of 0 means the row was published after the file was written.
    assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    File file = media.fileOf(uri);
    assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
        "tone.wav"), file);
    assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void copiesALinkAndATopLevelAsset() throws Exception {
    // Port 0 lets the system pick a free port; the URL below is built from the port actually
    // bound.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/sounds/link.wav", exchange -> {
      // The content length equals TONE.length, so the client reads exactly those bytes.
      exchange.sendResponseHeaders(200, TONE.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(TONE);
      }
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/link.wav";
      // start returns only after the worker looper has run, so the download is complete before
      // finally stops the server.
      start(new AudioItem(url, "Link", "", AudioItem.Type.LINK), FOLDER, RingtoneManager.TYPE_ALARM);
    } finally {
      server.stop(0);
    }
    File link = media.fileOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    // A LINK item is saved under the last path segment of its URL.
    assertEquals("link.wav", link.getName());
    assertArrayEquals(TONE, Files.readAllBytes(link.toPath()));

    // With a null folder, the asset name is looked up at the asset root, where setUp put top.wav.
    start(new AudioItem("top.wav", "Top", "", AudioItem.Type.ASSET), null, RingtoneManager.TYPE_NOTIFICATION);
    File top = media.fileOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    assertEquals("top.wav", top.getName());
    assertEquals("RINGTONE_SET", lastBroadcast());
  }

  @Test
  public void aLiveStreamOrAMissingAssetSendsErrorAndSetsNothing() {
    // Both cases must end with an ERROR broadcast and leave the store and the defaults untouched.
    start(new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.Type.STREAM), FOLDER,
        RingtoneManager.TYPE_RINGTONE);
    assertEquals("ERROR", lastBroadcast());
    assertEquals("Unable to set \"Live\" as the default sound", ShadowToast.getTextOfLatestToast());

    // missing.wav was never added to the assets, so opening it fails.
    start(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), FOLDER, RingtoneManager.TYPE_RINGTONE);
    assertEquals("ERROR", lastBroadcast());
    assertTrue(media.rows.isEmpty());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
  }
}

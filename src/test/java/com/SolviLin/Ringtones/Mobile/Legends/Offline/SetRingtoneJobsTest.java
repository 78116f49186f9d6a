/*
 * Drives Audio314914's row context menu under Robolectric and checks which default sounds end up
 * set. Each test long-presses a row and picks an entry through choose, then answers any
 * support-library dialog through answer. It then runs the SetRingtoneService intents the screen
 * queued through runStartedServices, and inspects the fake media store and RingtoneManager. setUp
 * starts every test from the state where everything is allowed: a fresh FakeMediaStore, mounted
 * storage, the storage permission granted and WRITE_SETTINGS allowed. Each test takes away only
 * what it checks. The host, media and player fields carry that state between the helpers within
 * one test.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static com.SolviLin.Ringtones.Mobile.Legends.Offline.PlayerTestSupport.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from Audio314914's row menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneJobsTest {

  /**
   * Kept as an array because grantPermissions, denyPermissions and onRequestPermissionsResult all
   * take the permission list in that form; STORAGE[0] is used where a single name is needed.
   */
  private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

  /**
   * JUnit builds a new test instance per test method, so each test gets its own host and its own
   * list of recorded service intents.
   */
  private final PlayerTestSupport host = new PlayerTestSupport(1500);
  private FakeMediaStore media;
  private Audio314914 player;

  @Before
  public void setUp() {
    // Installed before the player opens, so rows the service inserts land in this test's store;
    // assertNothingSet relies on it starting empty.
    media = FakeMediaStore.install();
    // job4 switches this to MEDIA_REMOVED to reach the no-storage toast, then back to this value.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(host.app).grantPermissions(STORAGE);
    // With storage granted and WRITE_SETTINGS allowed, menu entries go straight to the service;
    // job2 and job3 revoke these to reach the permission dialogs.
    allowWriteSettings(true);
    player = host.openFromLauncher(Audio314914.class, R.string.Audio314914_activity_title).get();
  }

  private void allowWriteSettings(boolean allowed) {
    // Sets the WRITE_SETTINGS app-op for this package's uid in the shadow AppOpsManager, with
    // MODE_ERRORED standing for denied; job2 shows the screen consults it to decide whether to
    // open the system settings first.
    AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** Long-presses a row and picks the entry of its menu with that title. */
  private void choose(int position, int titleRes) {
    // A true return means the row consumed the long-press, which is what opens the menu dialog
    // read next.
    assertTrue(row(player, position).performLongClick());
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter items = menu.getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      // Matches by displayed title rather than position, so the order of the menu does not matter;
      // the adapter's items are MenuItems.
      if (player.getString(titleRes).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
        shadowOf(menu).clickOnItem(i);
        // settle runs the work the click posted, so the dialog or service start it triggers is
        // visible to the caller.
        host.settle();
        return;
      }
    }
    // Reached only when no entry carries that title.
    fail("no menu entry " + player.getString(titleRes));
  }

  /** Answers the support-library dialog the screen shows last. */
  private String answer(int button) {
    // Casts to the support-library AlertDialog, so a platform dialog here fails with
    // ClassCastException rather than being answered.
    android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    // Read before clicking, because the click dismisses the dialog.
    String message = ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    dialog.getButton(button).performClick();
    host.settle();
    return message;
  }

  /** Runs the SetRingtoneService intents the screen started; returns how many there were. */
  private int runStartedServices() {
    int count = 0;
    // Only SetRingtoneService intents are run and counted, but the clear below drops every
    // recorded intent.
    for (Intent intent : host.otherServiceIntents) {
      if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
        // SetRingtoneServiceTest.run goes through create, onStartCommand and the worker looper, so
        // the media row and default URI exist once it returns.
        SetRingtoneServiceTest.run(intent);
        count++;
      }
    }
    // Cleared so the next call counts only services started since; job1 relies on this to expect
    // exactly 1 per iteration.
    host.otherServiceIntents.clear();
    return count;
  }

  /**
   * Checks the three traces a set would leave: a started service, a media row, and a default URI
   * for any of the three sound types.
   */
  private void assertNothingSet() {
    assertEquals(0, runStartedServices());
    assertTrue(media.rows.isEmpty());
    for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM}) {
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }
  }

  @Test
  public void job1_eachMenuEntrySetsTheTrackAsThatDefaultSound() throws Exception {
    byte[] beep;
    // Reads the bundled asset to compare against the copied file; available() is taken as the full
    // size, and the assertion checks one read returned all of it.
    try (InputStream in = host.app.getAssets().open("Audio314914/playlist_795394_647135_314914/beep.ogg")) {
      beep = new byte[in.available()];
      assertEquals(beep.length, in.read(beep));
    }
    // The four arrays are parallel: index i pairs a menu entry with its RingtoneManager type,
    // public directory and MediaStore flag column.
    int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
        R.string.audio_context_menu_alarm_sound};
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        MediaStore.Audio.AudioColumns.IS_ALARM};
    for (int i = 0; i < types.length; i++) {
      // Row 1 is used for every entry; the assertions below expect its file to be beep.ogg titled
      // Beep.
      choose(1, entries[i]);
      assertEquals(1, runStartedServices());

      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
      // The default URI points at the inserted row; parseId takes the id from its last segment,
      // which keys media.rows.
      ContentValues row = media.rows.get(ContentUris.parseId(uri));
      assertTrue(row.getAsBoolean(flags[i]));
      assertEquals("Beep", row.getAsString(MediaStore.MediaColumns.TITLE));
      File file = media.fileOf(uri);
      // The copy goes to that type's public folder under the asset's file name; for i = 0 that is
      // the Ringtones directory plus beep.ogg.
      assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "beep.ogg"), file);
      assertArrayEquals(beep, Files.readAllBytes(file.toPath()));
      assertEquals("\"Beep\" is now the default sound", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void job2_withoutWriteSettingsTheSettingsScreenComesFirst() {
    // Both WRITE_SETTINGS and storage are taken away, so the test can see that WRITE_SETTINGS is
    // asked first and storage only afterwards.
    allowWriteSettings(false);
    shadowOf(host.app).denyPermissions(STORAGE);
    choose(1, R.string.audio_context_menu_ringtone);
    // The positive answer on the explanation dialog must send the user to the system
    // WRITE_SETTINGS screen for this package.
    assertEquals(player.getString(R.string.write_settings_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
    ShadowActivity.IntentForResult settings = shadowOf(player).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
    // The screen must match the returning result by this request code.
    assertEquals(50, settings.requestCode);

    // Back without the permission: the action is dropped, even if it is allowed later.
    shadowOf(player).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    // Allowing the permission and delivering RESULT_OK for the same intent afterwards tests that
    // the cancelled result already cleared the pending action.
    allowWriteSettings(true);
    shadowOf(player).receiveResult(settings.intent, Activity.RESULT_OK, null);
    // No storage request was made, which proves the pending action did not survive.
    assertNull(shadowOf(player).getLastRequestedPermission());
    assertNothingSet();

    // Back with it: the storage permission is asked next, and granting it sets the sound.
    allowWriteSettings(false);
    choose(1, R.string.audio_context_menu_ringtone);
    answer(DialogInterface.BUTTON_POSITIVE);
    // Permission granted while the user is away, so the returning result lets the screen move on
    // to the storage request.
    allowWriteSettings(true);
    shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    // After the settings detour the storage request uses code 1.
    assertEquals(1, shadowOf(player).getLastRequestedPermission().requestCode);
    // Robolectric does not answer permission requests itself, so the test delivers a grant through
    // the callback.
    player.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
    host.settle();
    assertEquals(1, runStartedServices());
    assertFalse(media.rows.isEmpty());
  }

  @Test
  public void job3_storageDeniedOrRationaleAnsweredNoSetsNothing() {
    shadowOf(host.app).denyPermissions(STORAGE);
    // With the rationale flag set, the screen explains first instead of asking the system.
    shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
    choose(1, R.string.audio_context_menu_alarm_sound);
    // A negative answer must drop the action without a system permission request.
    assertEquals(player.getString(R.string.file_save_permission_request), answer(DialogInterface.BUTTON_NEGATIVE));
    assertNull(shadowOf(player).getLastRequestedPermission());

    // Without the rationale flag the screen asks directly, and this direct path uses request code
    // 2.
    shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
    choose(1, R.string.audio_context_menu_notification_sound);
    assertEquals(2, shadowOf(player).getLastRequestedPermission().requestCode);
    // Delivers the denial; assertNothingSet then checks that neither attempt started a service.
    player.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
    host.settle();
    assertNothingSet();
  }

  @Test
  public void job4_eachFailedCheckShowsItsToastAndSetsNothing() {
    // With storage removed, the screen refuses before any service is started.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    choose(1, R.string.audio_context_menu_ringtone);
    assertEquals("No external storage to save the ringtone to", ShadowToast.getTextOfLatestToast());
    // Restored so the following checks reach their own failures.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

    // The phone service goes away while the menu is open.
    TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
    // choose is not used here because it long-presses again, which would build a new menu after
    // the phone type has changed.
    assertTrue(row(player, 1).performLongClick());
    shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(player.getString(R.string.audio_context_menu_ringtone),
        ((MenuItem) menu.getListView().getAdapter().getItem(1)).getTitle().toString());
    shadowOf(menu).clickOnItem(1);
    host.settle();
    // A phone type of NONE at click time leads to this toast.
    assertEquals(player.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

    ((AudioItem) ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) player.findViewById(R.id.recycler))
        .getAdapter()).getItem(1)).source = AudioItem.Type.STREAM;
    // The item object in the adapter was changed in place to STREAM, so the screen now treats row
    // 1 as a live stream.
    choose(1, R.string.audio_context_menu_alarm_sound);
    assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    // Covers all three attempts: none of them may start a service, add a row or set a default.
    assertNothingSet();
  }
}

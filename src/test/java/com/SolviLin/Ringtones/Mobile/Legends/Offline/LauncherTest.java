/*
 * Drives MainActivity and PodcastPreferences under Robolectric: the toolbar title and list, the
 * preferences screen that stores the play mode, and the store link in its normal form, its web
 * fallback and its manufacturer-specific form. tapStoreLink is shared by the store tests; it
 * checks that the last list entry is the store link before clicking it. Shadows of the activity,
 * package manager and application capture the started intents and stand in for installed apps.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

  private MainActivity startLauncher() {
    // setup() runs create, start and resume, so the list and the toolbar exist when the tests look
    // them up.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Taps the last entry of the launcher's list: the store link. */
  private Intent tapStoreLink(MainActivity launcher) {
    ListView list = (ListView) launcher.findViewById(R.id.list);
    int last = list.getAdapter().getCount() - 1;
    assertEquals(launcher.getString(R.string.Market246206_title), list.getAdapter().getItem(last));
    // The view argument is null; only the position and the id reach the click handler.
    list.performItemClick(null, last, last);
    // Returns null if the click started no activity.
    return shadowOf(launcher).getNextStartedActivity();
  }

  @Test
  public void startShowsTheListUnderTheToolbar() {
    MainActivity launcher = startLauncher();
    assertEquals(launcher.getString(R.string.app_name), launcher.getSupportActionBar().getTitle());
    ListView list = (ListView) launcher.findViewById(R.id.list);
    assertTrue(list.getAdapter().getCount() >= 1);
  }

  @Test
  public void preferencesStoreThePlayMode() {
    MainActivity launcher = startLauncher();
    launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
    Intent started = shadowOf(launcher).getNextStartedActivity();
    assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

    PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
        prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    // The summary shows a display label while the stored value is the enum name, so setting
    // DOWNLOAD's name shows "Download".
    assertEquals("Stream", playMode.getSummary().toString());
    assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(prefs));

    playMode.setValue(PlayerType.DOWNLOAD.name());
    assertEquals("Download", playMode.getSummary().toString());
    assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(prefs));

    // The home button must finish the preferences screen.
    prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertTrue(prefs.isFinishing());
  }

  @Test
  public void storeLinkOpensPlayOrItsWebPage() {
    MainActivity launcher = startLauncher();
    Intent view = tapStoreLink(launcher);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("market://details?id=com.SolviLin.Ringtones.Mobile.Legends.Offline", view.getDataString());

    // With no store app, the web page opens instead.
    String web = "http://play.google.com/store/apps/details?id=com.SolviLin.Ringtones.Mobile.Legends.Offline";
    // This ResolveInfo makes the package manager report an app only for the web URL; nothing
    // resolves the market URL.
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(launcher.getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
    // With checkActivities on, starting an intent that no activity resolves throws, which sends
    // the launcher to the web URL instead.
    shadowOf(launcher.getApplication()).checkActivities(true);
    assertEquals(web, tapStoreLink(launcher).getDataString());
  }

  @Test
  public void storeLinkOnAmazonDevices() {
    // Build.MANUFACTURER is a static field, so it is set by reflection before the launcher starts;
    // the link then uses the amzn scheme.
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
    MainActivity launcher = startLauncher();
    assertEquals("amzn://apps/com.SolviLin.Ringtones.Mobile.Legends.Offline",
        tapStoreLink(launcher).getDataString());

    // A sub-link with no app id opens nothing and says so.
    final Context app = launcher.getApplicationContext();
    // These Resources return a sub-link with no app id for R.string.Market246206_sublink, so
    // runIntent meets that case; every other id falls through to the real resources.
    final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
        app.getResources().getConfiguration()) {
      @Override
      public String getString(int id) {
        return id == R.string.Market246206_sublink ? "developer?id=SolviLin" : super.getString(id);
      }
    };
    // Only the wrapper's application context carries the overriding resources, so the replaced
    // string reaches runIntent through getApplicationContext alone.
    new Market246206().runIntent(new ContextWrapper(launcher) {
      @Override
      public Context getApplicationContext() {
        return new ContextWrapper(app) {
          @Override
          public Resources getResources() {
            return resources;
          }
        };
      }
    });
    assertEquals(launcher.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(launcher).getNextStartedActivity());
  }
}

/*
 * Opens screens under Robolectric and reads the recorded events back to check what Analytics sent:
 * app_launch with the package name, the package_name session property, and a page_view for the
 * screen that ends up shown. Both tests take the last event as the page view, so they rely on it
 * being logged after any launch events.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertEquals;

import com.flurry.android.a;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the app reports to the analytics stand-in, which keeps the events in memory. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
  /**
   * The package_name value expected in every event; it is not the Java package these classes live
   * in.
   */
  private static final String PACKAGE = "com.example.Ringtones.Mobile.Legends.Offline";

  @Test
  public void launchLogsAppLaunchAndThePageViewOfTheScreen() {
    Robolectric.buildActivity(MainActivity.class).setup();

    List<a.Event> events = a.getEvents();
    assertEquals("app_launch", events.get(0).name);
    assertEquals(Collections.singletonMap("package_name", PACKAGE), events.get(0).params);
    assertEquals(PACKAGE, a.getSessionProperties().get("package_name"));
    a.Event pageView = events.get(events.size() - 1);
    assertEquals("page_view", pageView.name);
    // The launcher's activity type is empty, so activity_type is left out.
    assertEquals(Collections.singletonMap("package_name", PACKAGE), pageView.params);
  }

  @Test
  public void pageViewOfAPlayerCarriesItsActivityType() {
    // The player is opened through the launcher, so the last event must be the player's page view,
    // logged after whatever the launch step records.
    new PlayerTestSupport(1000).openFromLauncher(Audio314914.class, R.string.Audio314914_activity_title);

    List<a.Event> events = a.getEvents();
    Map<String, String> expected = new HashMap<>();
    expected.put("package_name", PACKAGE);
    expected.put("activity_type", "Audio");
    assertEquals("page_view", events.get(events.size() - 1).name);
    assertEquals(expected, events.get(events.size() - 1).params);
  }
}

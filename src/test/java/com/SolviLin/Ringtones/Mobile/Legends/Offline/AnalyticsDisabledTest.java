/*
 * Calls Analytics on a plain JVM, without the Robolectric runner, so no application has started,
 * and checks through isSessionActive and getEvents that no session began and no event was kept.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.flurry.android.a;
import org.junit.Test;

/**
 * Analytics before it is set up: a plain JVM run, where no RingtonesApplication has started the
 * analytics stand-in.
 */
public class AnalyticsDisabledTest {

  @Test
  public void nothingIsLoggedWhenAnalyticsIsNotSetUp() {
    // All three calls must return quietly; any exception here fails the test before the asserts.
    Analytics.startSession();
    Analytics.trackPageView("Audio");
    Analytics.trackBannerAd();

    assertFalse(a.isSessionActive());
    assertEquals(0, a.getEvents().size());
  }
}

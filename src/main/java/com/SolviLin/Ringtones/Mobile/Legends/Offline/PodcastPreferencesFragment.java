package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public final void a() {
    // Throws if a_4 is still null.
    final PreferenceManager prefManager = this.a_4;
    if (prefManager == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    } else {
      final PreferenceScreen screen =
          prefManager.a(d_3, b());
      final PreferenceManager prMgr = this.a_4;
      boolean changed;
      // The screen is swapped only if it differs. The old screen gets l() first, and an identical
      // screen leaves changed false.
      if (screen != prMgr.c) {
        if (prMgr.c != null) {
          prMgr.c.l();
        }

        prMgr.c = screen;
        changed = true;
      } else {
        changed = false;
      }

      if (changed && screen != null) {
        b = true;
        if (c_3) {
          // A what-1 message is posted only if none is queued, so repeated calls do not stack.
          if (!e.hasMessages(1)) {
            e.obtainMessage(1).sendToTarget();
          }
        }
      }
      // This must be set before onResume, which dereferences it.
      playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPrefs != null) {
      sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    // The listener is registered only while resumed and paired with the unregister in onPause.
    super.onResume();

    playModePreference.a((CharSequence) playModePreference.f().toString());

    final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPrefs != null) {
      sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sharedPrefs,
                                        final String key) {
    // Only ListPreference keys refresh their summary. Keys not on this screen give null and are
    // skipped.
    final Preference pref = a(key);
    if (pref instanceof ListPreference) {
      final ListPreference listPref = (ListPreference) pref;
      pref.a(listPref.f());
    }
  }
}

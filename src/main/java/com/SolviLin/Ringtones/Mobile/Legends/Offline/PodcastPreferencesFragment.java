/*
 * Preference screen built from an XML resource. Each list preference's summary shows the label of
 * its selected value. The play mode summary is refreshed on every resume. Other list changes are
 * caught through a shared-preferences listener that is registered only between onResume and
 * onPause.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);
    // Kept so onResume can refresh its summary without looking it up again.
    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();
    final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPrefs != null) {
      // Unregistering here pairs with the registration in onResume, so changes are handled only
      // while the fragment is in the foreground.
      sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Shows the label for the stored value, not the raw value.
    playModePreference.setSummary(playModePreference.getEntry().toString());

    final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPrefs != null) {
      sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sharedPrefs,
                                        final String key) {
    // Keys with no preference on this screen, or non-list preferences, are ignored.
    final Preference pref = findPreference(key);
    if (pref instanceof ListPreference) {
      final ListPreference listPref = (ListPreference) pref;
      pref.setSummary(listPref.getEntry());
    }
  }
}

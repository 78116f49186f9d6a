/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up button. It
 * reports to AdManager when it stops. The static getPlayMode lets other code read the chosen play
 * mode from the default shared preferences that the fragment edits.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  protected Toolbar toolbar;

  public static PlayerType getPlayMode(final Context context) {
    // STREAM is used when no preference has been stored yet.
    PlayerType playMode = PlayerType.STREAM;
    final SharedPreferences sharedPrefs =
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
    if (sharedPrefs != null) {
      final String modeString = sharedPrefs.getString("DEFAULT_PLAY_MODE",
          PlayerType.STREAM.name());
      // valueOf throws IllegalArgumentException if the stored string is not a PlayerType name.
      playMode = PlayerType.valueOf(modeString);
    }
    return playMode;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);

    // replace leaves exactly one preferences fragment in the container each time the activity is
    // created.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
        .commit();

    toolbar = findViewById(R.id.toolbar);
    // The toolbar becomes the action bar only if the layout has one; the null check below covers
    // the case where there is none.
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    final ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayShowCustomEnabled(false);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayShowTitleEnabled(true);
      ab.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The up arrow closes the screen; the item is still passed to the superclass.
    if (id == android.R.id.home) {
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Lets AdManager act on this activity being stopped.
    AdManager.onActivityStopped(this);
  }
}

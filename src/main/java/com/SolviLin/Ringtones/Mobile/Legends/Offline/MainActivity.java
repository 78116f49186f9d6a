/*
 * Builds a single list whose first rows open the player screens and whose last row opens the store
 * link, pairing the PLAYERS classes with the PLAYER_TITLES strings by index. A click position is
 * mapped back through the same index, so the two arrays must keep the same length and order. The
 * options menu gets one preferences entry, added in code.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher ("activity 000"): lists the player screens and the store link, and opens the
 * preferences from its options menu. The players name it as their parent.
 */
public class MainActivity extends AndromoActivity {

  private static final Class<?>[] PLAYERS = {
      Audio314914.class,
      Audio314915.class,
      Audio314919.class,
      Audio314920.class,
      Audio314932.class,
      Audio314941.class,
      Audio314948.class,
      Audio314951.class,
  };

  private static final int[] PLAYER_TITLES = {
      R.string.Audio314914_activity_title,
      R.string.Audio314915_activity_title,
      R.string.Audio314919_activity_title,
      R.string.Audio314920_activity_title,
      R.string.Audio314932_activity_title,
      R.string.Audio314941_activity_title,
      R.string.Audio314948_activity_title,
      R.string.Audio314951_activity_title,
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.app_name);

    // One row per player plus one for the store link: with the eight players, rows 0–7 open
    // players and row 8 runs Market246206.
    final String[] entries = new String[PLAYERS.length + 1];
    for (int i = 0; i < PLAYERS.length; i++) {
      entries[i] = getString(PLAYER_TITLES[i]);
    }
    entries[PLAYERS.length] = getString(R.string.Market246206_title);

    // findViewById relies on the main_activity layout being in place by the time super.onCreate
    // returns.
    final ListView list = findViewById(R.id.list);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < PLAYERS.length) {
          startActivity(new Intent(MainActivity.this, PLAYERS[position]));
        } else {
          new Market246206().runIntent(MainActivity.this);
        }
      }
    });
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.main_activity);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Added before calling super, so the preferences entry comes ahead of any items the base class
    // adds.
    menu.add(Menu.NONE, R.id.menu_preferences, Menu.NONE, R.string.options_menu_preferences);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_preferences) {
      startActivity(new Intent(this, PodcastPreferences.class));
      // Returning true consumes the click; other items go to the base class.
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}

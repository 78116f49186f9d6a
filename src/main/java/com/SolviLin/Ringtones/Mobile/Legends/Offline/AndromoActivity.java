/*
 * Base screen that sets up the shared window parts in onCreate. The subclass's layout is set
 * first, then a toolbar found in it becomes the action bar, with the Up arrow shown only when
 * isParentReachable allows it. onStart reports a page view under the subclass's analytics type.
 * Pressing Up resolves the parent class through ParentChecker from getParentClassNamesArray.
 * Subclasses change behaviour by overriding small hooks, whose defaults give no parent and a
 * toolbar.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: the layout hook, the toolbar as action bar, the title, Up to the
 * parent screen and the page view for analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether the parent screen of an activity can be reached: one of the classes that
   * getParentClassNamesArray names loads. The style name is not looked at.
   */
  public static class ParentChecker {
    public boolean isReachable(Activity activity, String styleName) {
      return parentClass(activity) != null;
    }

    /**
     * Tries the names in array order and returns the first class that loads. A
     * non-AndromoActivity, an empty list, or a list where no name loads gives null. For example,
     * {missing, found} yields found's class.
     */
    static Class<?> parentClass(Activity activity) {
      if (!(activity instanceof AndromoActivity)) {
        return null;
      }
      for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
        try {
          return Class.forName(name);
        } catch (ClassNotFoundException e) {
          // Try the next name.
        }
      }
      return null;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be in place before the findViewById call below, or no toolbar can be found.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        // The arrow follows the hook alone, so it can appear even when no parent class loads. Up
        // then just finishes the screen.
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.trackPageView(getActivityTypeForAnalytics());
  }

  /** Sets the layout of the screen. */
  protected abstract void setContentView();

  protected void setToolbarTitle(int stringRes) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(stringRes);
    } else {
      setTitle(stringRes);
    }
  }

  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected String getActivityTitleForAnalytics() {
    return getTitle().toString();
  }

  protected String getActivityTypeForAnalytics() {
    return "";
  }

  /** Colours from the toolbar's image; -1 when not known. Nothing calls it here. */
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
  }

  /** Called last by the screens after they inflated their own menu items. */
  public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean handled) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() != android.R.id.home) {
      return super.onOptionsItemSelected(item);
    }
    // Navigation needs both the hook and a loadable parent class; otherwise Up only finishes this
    // screen.
    Class<?> parent = isParentReachable() ? ParentChecker.parentClass(this) : null;
    if (parent != null) {
      Intent intent = new Intent(this, parent);
      // With CLEAR_TOP and SINGLE_TOP, an existing parent instance in the task is brought back
      // instead of a new one being stacked on top.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
    }
    // finish runs on both branches, and returning true marks Up as handled.
    finish();
    return true;
  }
}

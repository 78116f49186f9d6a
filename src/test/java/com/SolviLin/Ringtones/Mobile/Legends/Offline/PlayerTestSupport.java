/*
 * Robolectric helper that wires the player screens to real service instances. The constructor
 * fakes every track's media info, creates AudioService and AudioCacheService, and registers their
 * binders so bindService reaches them. Screens are opened through the launcher list. Every user
 * action (row tap, menu pick, context-menu item) is followed by settle, which drains the main
 * looper and feeds each started AudioService intent to the service, keeping other services'
 * intents for the test. play moves the looper clock before settling, so timed work falls due.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the player tests: the launcher, the audio service bound and started the way
 * Android would, and the media info the device's player would find in each track.
 */
final class PlayerTestSupport {

  /**
   * The Robolectric application that records bindings and started services; settle reads its
   * started-service queue.
   */
  final Application app = RuntimeEnvironment.getApplication();
  final AudioService service;
  final AudioCacheService cacheService;
  /** Started intents for services other than AudioService, in order. */
  final List<Intent> otherServiceIntents = new ArrayList<>();

  /** Every track lasts durationMillis and is ready at once. */
  PlayerTestSupport(int durationMillis) {
    // Set before the services are created, so any data source opened afterwards reports this
    // duration.
    feedMedia(durationMillis);
    service = Robolectric.buildService(AudioService.class).create().get();
    // Binding by this component now hands out the created service's own binder, so a screen that
    // binds talks to this very instance.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), service.onBind(null));
    cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    // AudioCacheService is registered for this exact intent as well as its component, so a bind
    // made with that intent gets this instance's binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
  }

  static void feedMedia(final int durationMillis) {
    // Every data source gets the same info: the given duration and a preparation delay of 0, so
    // prepare completes at once.
    ShadowMediaPlayer.setMediaInfoProvider(
        dataSource -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
  }

  /** Opens the launcher, taps the player's entry and starts the screen it opens. */
  <T extends Activity> ActivityController<T> openFromLauncher(Class<T> player, int titleRes) {
    // setup runs the full create-to-resume sequence, so the launcher's list is already filled.
    MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = (ListView) launcher.findViewById(R.id.list);
    String title = app.getString(titleRes);
    int position = 0;
    // Linear search for the adapter item equal to the title; the loop has no bound of its own, so
    // the title must be in the list.
    while (!title.equals(list.getAdapter().getItem(position))) {
      position++;
    }
    // No view is passed, and the id is given the same value as the position.
    list.performItemClick(null, position, position);
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    // The tap must have opened the requested player class, or the test stops here.
    assertEquals(player.getName(), intent.getComponent().getClassName());
    // The player is built from the launcher's actual intent, so its extras reach the screen.
    ActivityController<T> controller = Robolectric.buildActivity(player, intent).setup();
    // Services started while the screen was set up are handed over before the test continues.
    settle();
    return controller;
  }

  /** Hands the started AudioService commands to the service and runs what is due on the main thread. */
  void settle() {
    // Idled first, so posted work that starts services runs before the queue is read.
    ShadowLooper.idleMainLooper();
    Intent intent;
    // Runs until the started-service queue is empty. A command may start further services, and
    // these are picked up in the same loop because the looper is idled after each one.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
        // Every command is delivered with flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
      } else {
        otherServiceIntents.add(intent);
      }
      ShadowLooper.idleMainLooper();
    }
  }

  /** Lets playback time pass, then settles. */
  void play(long millis) {
    // Advances the main looper's clock by millis, running each task that falls due within that
    // span.
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    settle();
  }

  /** Taps a row of the player's list, then settles. */
  void tapRow(Activity activity, int position) {
    row(activity, position).performClick();
    settle();
  }

  /** Picks an options-menu item of the player, then settles. */
  void menu(Activity activity, int id) {
    activity.onOptionsItemSelected(new RoboMenuItem(id));
    settle();
  }

  /** Whether the user lets the app change system settings, as Settings.System.canWrite reports. */
  void setCanWriteSettings(boolean allowed) {
    // MODE_ERRORED is used as the refused state for this uid and package.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** Hands an intent to a started IntentService and waits until its worker has handled it. */
  static void handle(IntentService service, Intent intent) {
    service.onStartCommand(intent, 0, 1);
    // IntentService work runs on its own looper, read by reflection from mServiceLooper. Idling it
    // runs every queued intent, and the main looper then runs what the worker posted back.
    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    ShadowLooper.idleMainLooper();
  }

  static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
  }

  static String text(Activity activity, int id) {
    return text(activity.getWindow().getDecorView(), id);
  }

  static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** The row view of a list position, laid out. */
  static View row(Activity activity, int position) {
    // A fixed 480 by 800 measure and layout makes the adapter bind view holders. Only positions
    // that fit on that screen get a holder; otherwise findViewHolderForAdapterPosition returns
    // null.
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** The options menu as the screen builds and prepares it. */
  static Menu optionsMenu(Activity activity) {
    // PopupMenu supplies a real Menu without an action bar; the recycler serves only as the anchor
    // view PopupMenu needs.
    Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
    activity.onCreateOptionsMenu(menu);
    // Prepare runs after create, as on a device, so the state set in onPrepareOptionsMenu is part
    // of the result.
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  /** Long-presses a row and picks the item of its context menu with that title. */
  void pickFromRowMenu(Activity activity, int position, int titleRes) {
    row(activity, position).performLongClick();
    // The long press must have shown an AlertDialog; the latest dialog is taken as the row's menu.
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter items = menu.getListView().getAdapter();
    String title = app.getString(titleRes);
    int item = 0;
    // The adapter's items are MenuItems matched by title text; the loop has no bound, so the title
    // must exist.
    while (!title.equals(((MenuItem) items.getItem(item)).getTitle().toString())) {
      item++;
    }
    shadowOf(menu).clickOnItem(item);
    settle();
  }
}

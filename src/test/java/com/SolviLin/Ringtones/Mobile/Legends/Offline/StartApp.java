/*
 * Launches MainActivity through Robolectric, prints the action bar title and each list item, then
 * lays out the decor view at a fixed 480×800 size and renders it to target/start.png. NATIVE
 * graphics mode is what makes draw produce real pixels rather than a blank bitmap.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, the way Android starts it: builds the launcher
 * activity, prints what its list shows and saves a screenshot to target/start.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    // setup runs the activity through create, start, resume and visible, as a launch would.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
    ListView list = (ListView) activity.findViewById(R.id.list);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      System.out.println("  " + list.getAdapter().getItem(i));
    }
    View root = activity.getWindow().getDecorView();
    // With no real window to size it, the view is measured and laid out by hand at the same
    // 480×800 as the bitmap.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new android.graphics.Canvas(bitmap));
    // A relative path resolved against the working directory; if target/ does not exist,
    // FileOutputStream throws and the test fails.
    File out = new File("target/start.png");
    try (FileOutputStream stream = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    assertNotNull(list);
    System.out.println("Screenshot: " + out.getAbsolutePath());
  }
}

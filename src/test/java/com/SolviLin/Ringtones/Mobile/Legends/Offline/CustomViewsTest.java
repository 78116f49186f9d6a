/*
 * Builds AspectRatioImageView, MaxTextureSizeLinearLayout and NestedScrollWebView through
 * LayoutInflater.createView with Robolectric attribute sets, then drives measure, draw and touch
 * directly to check sizing, texture-limit recording and nested scrolling. Each test inflates a
 * fresh view into a plain Activity set up before it. The texture tests reset the static
 * TextureLimits fields first, because those fields outlive any one view.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The three layout views, each made the way a layout inflates it, from XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
  private Activity activity;

  @Before
  public void setUp() {
    // The activity is rebuilt through create, start and resume before every test, so each test
    // inflates into its own context.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * createView gets the full class name and no prefix, as for a fully qualified tag in a layout,
   * so the view's attribute-reading constructor runs; the cast throws ClassCastException if the
   * result is not of viewClass.
   */
  private <T extends View> T inflate(Class<T> viewClass, AttributeSet attrs) throws Exception {
    return viewClass.cast(LayoutInflater.from(activity).createView(viewClass.getName(), null, attrs));
  }

  /**
   * A drawable with only an intrinsic size is enough to give the image view a known ratio, e.g.
   * 200x100 is 2:1.
   */
  private static ShapeDrawable drawable(int width, int height) {
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(width);
    drawable.setIntrinsicHeight(height);
    return drawable;
  }

  /**
   * An EXACTLY spec, so the size passed in is the size the parent imposes.
   */
  private static int exactly(int size) {
    return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
  }

  @Test
  public void aspectRatioImageViewFitsTheDrawableRatioInItsBounds() throws Exception {
    AspectRatioImageView view = inflate(AspectRatioImageView.class, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.dimensionFlags, "width|height").build());
    view.setImageDrawable(drawable(200, 100));

    // Both dimensions may adjust. Inside a 300x300 box the 2:1 drawable keeps the full width of
    // 300 and a height of 300 / 2 = 150.
    view.measure(exactly(300), exactly(300));

    assertEquals(300, view.getMeasuredWidth());
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void aspectRatioImageViewIsCappedAtAFractionOfItsAncestor() throws Exception {
    AspectRatioImageView view = inflate(AspectRatioImageView.class, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.dimensionFlags, "width")
        .addAttribute(R.attr.relativeTo, "@android:id/content")
        .addAttribute(R.attr.widthRatio, "0.5").build());
    view.setImageDrawable(drawable(200, 100));
    // The ancestor carries the id that relativeTo names, and its 400x400 layout params supply the
    // size the ratio is taken from.
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(android.R.id.content);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    ancestor.addView(view);

    view.measure(exactly(300), exactly(300));

    // Width cap 400 * 0.5 = 200; the height follows at the drawable's 2:1.
    assertEquals(100, view.getMeasuredHeight());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void maxTextureSizeLinearLayoutRecordsTheLimitsOnItsFirstHardwareDraw() throws Exception {
    MaxTextureSizeLinearLayout layout =
        inflate(MaxTextureSizeLinearLayout.class, Robolectric.buildAttributeSet().build());
    // The limits are static, so they are zeroed to detect a write made by this draw rather than
    // one left over from an earlier test.
    TextureLimits.maxBitmapWidth = 0;
    TextureLimits.maxBitmapHeight = 0;
    // A RenderNode's recording canvas is hardware accelerated, the case in which the layout
    // records limits. Native graphics mode makes it report real maximum bitmap sizes.
    RenderNode node = new RenderNode("test");
    RecordingCanvas canvas = node.beginRecording(100, 100);

    layout.draw(canvas);
    node.endRecording();

    assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxBitmapWidth);
    assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxBitmapHeight);
    assertTrue(TextureLimits.maxBitmapWidth > 0);
    assertTrue(layout.willNotDraw());
  }

  @Test
  public void maxTextureSizeLinearLayoutLeavesTheLimitsAloneOnASoftwareDraw() throws Exception {
    MaxTextureSizeLinearLayout layout =
        inflate(MaxTextureSizeLinearLayout.class, Robolectric.buildAttributeSet().build());
    TextureLimits.maxBitmapWidth = 0;

    // A bitmap-backed canvas is not hardware accelerated, so the width limit must stay at the zero
    // set above.
    layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));

    assertEquals(0, TextureLimits.maxBitmapWidth);
    assertTrue(layout.willNotDraw());
  }

  @Test
  public void nestedScrollWebViewPassesTheDragItCannotScrollToItsParent() throws Exception {
    NestedScrollWebView webView =
        inflate(NestedScrollWebView.class, Robolectric.buildAttributeSet().build());
    // The web view sits above a 300 px spacer inside a 100 px tall NestedScrollView, so the parent
    // can scroll 400 - 100 = 300 px. Scrolling to 100 first leaves room to move back up.
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.addView(webView, new LinearLayout.LayoutParams(100, 100));
    content.addView(new View(activity), new LinearLayout.LayoutParams(100, 300));
    NestedScrollView parent = new NestedScrollView(activity);
    parent.addView(content);
    parent.measure(exactly(100), exactly(100));
    parent.layout(0, 0, 100, 100);
    parent.scrollTo(0, 100);

    // DOWN starts the gesture. The MOVE from y 50 to y 80 is a 30 px drag down.
    webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
    // The page is at its top, so a 30 px pull down goes to the parent.
    webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 80, 0));

    // The parent took the whole drag: 100 - 30 = 70.
    assertEquals(70, parent.getScrollY());
    // After UP the nested scroll has ended, so no nested scrolling parent remains.
    webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 80, 0));
    assertFalse(webView.hasNestedScrollingParent());
  }
}

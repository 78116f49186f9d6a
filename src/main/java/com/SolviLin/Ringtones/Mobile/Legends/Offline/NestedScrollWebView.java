/*
 * WebView that takes part in support-library nested scrolling as a child, so a scrolling parent
 * such as a collapsing toolbar layout can react to its vertical drags. Every NestedScrollingChild
 * method is delegated to a NestedScrollingChildHelper created in the constructors. onTouchEvent
 * turns each vertical move into a pre-scroll offered to the parent, then into the WebView's own
 * scroll, and then offers any leftover distance back to the parent. It also shifts the events it
 * hands to WebView by how far the parent has moved this view.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

  public static final String TAG = NestedScrollWebView.class.getSimpleName();

  /**
   * Output arrays reused across moves, filled by the helper; index 1 holds the vertical value.
   */
  private final int[] scrollConsumed = new int[2];
  private final int[] scrollOffset = new int[2];
  private int lastMotionY;
  /**
   * Total window offset for the current gesture, added to incoming events so touch coordinates
   * stay consistent while a parent moves this view.
   */
  private int scrollOffsetY;
  private NestedScrollingChildHelper childHelper;

  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initNestedScrolling();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initNestedScrolling();
  }

  private void initNestedScrolling() {
    childHelper = new NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return childHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
    return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                      int dyUnconsumed, int[] offsetInWindow) {
    return childHelper.dispatchNestedScroll(
        dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }

  @Override
  public boolean hasNestedScrollingParent() {
    // Type 0 is the touch scroll type, matching startNestedScroll and stopNestedScroll below.
    return childHelper.hasNestedScrollingParent(0);
  }

  @Override
  public boolean isNestedScrollingEnabled() {
    return childHelper.isNestedScrollingEnabled();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean returnValue = false;
    // Copy whose location is shifted by parent offsets during a move, leaving the caller's event
    // unchanged for that step.
    MotionEvent vtev = MotionEvent.obtain(event);

    final int actionMasked = event.getActionMasked();

    if (actionMasked == MotionEvent.ACTION_DOWN) {
      // Each new gesture starts with no offset.
      scrollOffsetY = 0;
    }

    final int y = (int) event.getY();
    event.offsetLocation(0, scrollOffsetY);

    switch (actionMasked) {
      case MotionEvent.ACTION_DOWN:
        lastMotionY = y;
        startNestedScroll(SCROLL_AXIS_VERTICAL);
        returnValue = super.onTouchEvent(event);
        break;
      case MotionEvent.ACTION_MOVE:
        // Calculate the distance moved
        int deltaY = lastMotionY - y;

        // Dispatch scroll events to nested scrolling, allowing other views to use the event first
        if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
          // Only the part the parent did not take is left for the WebView; for example, a 30px
          // upward drag with 20px consumed leaves deltaY = 10.
          deltaY -= scrollConsumed[1];
          vtev.offsetLocation(0, scrollOffset[1]);
          scrollOffsetY += scrollOffset[1];
        }

        final int oldY = getScrollY();
        // Removes the parent's shift from the stored position so the next move measures only the
        // finger's travel.
        lastMotionY = y - scrollOffset[1];

        // Clamps at the top: with oldY = 5 and deltaY = -12, newScrollY = 0, dyConsumed = -5 and
        // dyUnconsumed = -7, which is offered to the parent.
        int newScrollY = Math.max(0, oldY + deltaY);

        // Deal with overscroll
        int dyConsumed = newScrollY - oldY;
        int dyUnconsumed = deltaY - dyConsumed;

        if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
          lastMotionY -= scrollOffset[1];
          vtev.offsetLocation(0, scrollOffset[1]);
          scrollOffsetY += scrollOffset[1];
        }

        // WebView gets the shifted copy so its own scrolling uses the corrected coordinates.
        returnValue = super.onTouchEvent(vtev);
        vtev.recycle();
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        // A second finger, lift or cancel ends the nested scroll, so the parent stops tracking
        // this gesture.
        stopNestedScroll();
        returnValue = super.onTouchEvent(event);
        break;

    }
    return returnValue;
  }

  @Override
  public void setNestedScrollingEnabled(boolean enabled) {
    childHelper.setNestedScrollingEnabled(enabled);
  }

  @Override
  public boolean startNestedScroll(int axes) {
    return childHelper.startNestedScroll(axes, 0);
  }

  @Override
  public void stopNestedScroll() {
    childHelper.stopNestedScroll(0);
  }
}

/*
 * A WebView that reports vertical touch scrolling to a nested-scrolling parent before and after
 * scrolling itself. onTouchEvent starts a nested scroll on down and offers each move to the parent
 * first. It then applies what the WebView can take and passes the rest on, and stops the nested
 * scroll when the gesture ends. The interface methods all delegate to childHelper.
 */
package com.dalmeno.buildML2;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView
  implements NestedScrollingChild
{
  public static final String TAG = NestedScrollWebView.class.getSimpleName();
  private NestedScrollingChildHelper childHelper;
  private int lastTouchY;
  private int nestedOffsetY;
  private final int[] scrollConsumed = new int[2];
  private final int[] scrollOffset = new int[2];

  public NestedScrollWebView(Context context)
  {
    super(context);
    initScrollHelper();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initScrollHelper();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initScrollHelper();
  }

  private void initScrollHelper()
  {
    // Every constructor calls this, because all the nested-scrolling methods dereference
    // childHelper.
    this.childHelper = new NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }

  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
  {
    return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  public boolean dispatchNestedPreFling(float velocityX, float velocityY)
  {
    return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
  {
    return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
  {
    return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }

  public boolean hasNestedScrollingParent()
  {
    return this.childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
  }

  public boolean isNestedScrollingEnabled()
  {
    return this.childHelper.isNestedScrollingEnabled();
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    boolean handled = false;
    int action = event.getActionMasked();
    // nestedOffsetY adds up how far the parent moved this view during one gesture; it restarts at
    // ACTION_DOWN.
    if (action == MotionEvent.ACTION_DOWN)
      this.nestedOffsetY = 0;
    int y = (int)event.getY();
    // Shifting the event by nestedOffsetY keeps its coordinates steady while the parent moves this
    // view.
    event.offsetLocation(0.0F, this.nestedOffsetY);
    // The move branch adjusts this copy and hands it to the WebView.
    MotionEvent trackedEvent = MotionEvent.obtain(event);
    switch (action)
    {
    case MotionEvent.ACTION_DOWN:
      this.lastTouchY = y;
      startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
      handled = super.onTouchEvent(event);
      break;
    // Up, cancel and secondary pointer down/up all end the nested scroll.
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_POINTER_DOWN:
    case MotionEvent.ACTION_POINTER_UP:
      stopNestedScroll();
      handled = super.onTouchEvent(event);
      break;
    case MotionEvent.ACTION_MOVE:
    {
      // deltaY is positive when the finger moves up, which means the content should scroll down.
      int deltaY = this.lastTouchY - y;
      // When the parent takes part of the move first, that part is removed from deltaY. The
      // parent's shift is also applied to the tracked event and added to nestedOffsetY.
      if (dispatchNestedPreScroll(0, deltaY, this.scrollOffset, this.scrollConsumed))
      {
        deltaY -= this.scrollOffset[1];
        trackedEvent.offsetLocation(0.0F, this.scrollConsumed[1]);
        this.nestedOffsetY += this.scrollConsumed[1];
      }
      int scrollY = getScrollY();
      this.lastTouchY = (y - this.scrollConsumed[1]);
      // The WebView's own scroll is treated as stopping at 0 at the top. Example: scrollY 10 and
      // deltaY -30 give newScrollY 0, so 10 counts as consumed and the remaining -20 is offered to
      // the parent as unconsumed.
      int newScrollY = Math.max(0, scrollY + deltaY);
      int unconsumedY = deltaY - (newScrollY - scrollY);
      if (dispatchNestedScroll(0, newScrollY - scrollY, 0, unconsumedY, this.scrollConsumed))
      {
        this.lastTouchY -= this.scrollConsumed[1];
        trackedEvent.offsetLocation(0.0F, this.scrollConsumed[1]);
        this.nestedOffsetY += this.scrollConsumed[1];
      }
      // The adjusted copy, not the original event, drives the WebView's own scrolling.
      handled = super.onTouchEvent(trackedEvent);
      trackedEvent.recycle();
      break;
    }
    default:
      break;
    }
    return handled;
  }

  public void setNestedScrollingEnabled(boolean enabled)
  {
    this.childHelper.setNestedScrollingEnabled(enabled);
  }

  public boolean startNestedScroll(int axes)
  {
    return this.childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
  }

  public void stopNestedScroll()
  {
    this.childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
  }
}

/*
 * A frame layout that keeps the latest insets from fitSystemWindows. After its children are drawn,
 * it paints the styled insetForeground drawable over the top, bottom, left and right strips those
 * insets cover. Drawing is enabled only once insets arrive and a drawable exists. The drawable's
 * callback is bound to the view only while it is attached.
 */
package com.dalmeno.buildML2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws a scrim drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
  /**
   * Callback type stored by setOnInsetsCallback. It declares no methods.
   */
  public interface InsetsCallback {  }

  private Drawable scrimDrawable;
  private Rect insets;
  /**
   * Reused for every strip, so drawing allocates no new rectangles.
   */
  private Rect tempRect = new Rect();
  private InsetsCallback insetsCallback;


  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readStyledAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readStyledAttributes(context, attrs, defStyleAttr);
  }

  /**
   * Drawing stays off until fitSystemWindows supplies insets.
   */
  private void readStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    // The drawable comes from the insetForeground attribute, with defStyleAttr's style as the
    // fallback.
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
    if (array != null) {
      scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
      array.recycle();
      setWillNotDraw(true);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      final int saveCount = canvas.save();
      // Translating by the scroll offset keeps the strips fixed on screen while the content
      // scrolls. restoreToCount undoes the translation.
      canvas.translate(getScrollX(), getScrollY());

      // Only draw scrims in areas forbidden by insets: top, bottom, left, right.
      tempRect.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(tempRect);
      scrimDrawable.draw(canvas);

      // Example: in a 1080×1920 view with top inset 63 and bottom inset 126, the strips cover rows
      // 0–63 and 1794–1920. The side strips span rows 63–1794, so the corners are not painted
      // twice.
      tempRect.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(tempRect);
      scrimDrawable.draw(canvas);

      tempRect.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(tempRect);
      scrimDrawable.draw(canvas);

      tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(tempRect);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(saveCount);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // The insets are copied and kept for draw. Returning true marks them consumed, so they are not
    // passed on to children.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // Binding the callback lets the drawable request redraws of this view. Detaching unbinds it,
      // so the drawable no longer refers to the view.
      scrimDrawable.setCallback(this);
    }
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }
}

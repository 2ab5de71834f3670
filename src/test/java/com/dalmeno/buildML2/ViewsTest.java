/*
 * Robolectric tests that drive the app's custom views directly. A vertically nesting parent
 * records the vertical deltas NestedScrollWebView offers and hands on, while a WebView shadow
 * records where the shifted touch lands. The scrim layout is drawn into bitmaps before and after
 * insets arrive, and the root layout is drawn on plain and hardware-accelerated canvases to check
 * the copy into TextureLimits. Static state lives in ShadowTouchedWebView.lastY and the
 * TextureLimits fields, and it outlasts a single test.
 */
package com.dalmeno.buildML2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The custom views of the screens' layout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
	/** A nested scrolling parent that takes and scrolls by half of each vertical drag before its child. */
	private static class Parent extends FrameLayout {
		/**
		 * These counters only accumulate across callbacks, so assertions read totals since the
		 * view was added.
		 */
		int offeredDy;
		int dyConsumed;
		int dyUnconsumed;
		boolean stopped;

		Parent(Context context) {
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			// Accepting only the vertical axis is what lets the touch down find this parent;
			// otherwise hasNestedScrollingParent below fails.
			return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
		}

		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			offeredDy += dy;
			// Integer division truncates toward zero: a dy of -20 gives -10, and an odd -5 gives
			// -2.
			consumed[1] = dy / 2;
			// A negative scroll moves the parent's content, and so the child, down by that amount.
			scrollBy(0, consumed[1]);
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			this.dyConsumed += dyConsumed;
			this.dyUnconsumed += dyUnconsumed;
		}

		@Override
		public void onStopNestedScroll(View child) {
			stopped = true;
		}
	}

	/** Keeps the y of the last event that reached WebView's own onTouchEvent. */
	@Implements(WebView.class)
	public static class ShadowTouchedWebView extends ShadowWebView {
		/**
		 * Static so the test reads it without reaching the shadow instance.
		 */
		static float lastY;

		@Implementation
		protected void onTouchEvent(MotionEvent event) {
			lastY = event.getY();
		}
	}

	@Test
	@Config(shadows = ShadowTouchedWebView.class)
	public void webViewHandsPartOfAVerticalDragToItsParent() {
		Parent parent = new Parent(RuntimeEnvironment.getApplication());
		NestedScrollWebView webView = new NestedScrollWebView(RuntimeEnvironment.getApplication());
		parent.addView(webView);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
		webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
		assertTrue(webView.hasNestedScrollingParent());
		// A drag down at the top of the page: the parent takes half first, and the view, which
		// cannot scroll above 0, consumes nothing and hands the rest on.
		webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 520, 0));
		// Trace: the down at y 500 and the move to 520 give dy = 500 - 520 = -20, of which the
		// parent takes -10 and the remaining -10 goes unconsumed.
		assertEquals(-20, parent.offeredDy);
		assertEquals(0, parent.dyConsumed);
		assertEquals(-10, parent.dyUnconsumed);
		// The parent has moved the view down 10, and moves it 10 more in this move: the WebView
		// gets the event shifted by both.
		webView.onTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_MOVE, 10, 530, 0));
		assertEquals(550, ShadowTouchedWebView.lastY, 0);
		webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 520, 0));
		assertTrue(parent.stopped);
	}

	private static Bitmap draw(View view) {
		// The bitmap takes the view's laid-out size, so the view must already be measured.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void scrimCoversTheInsetsOnceTheyAreKnown() {
		Activity activity = ScreensTest.launch(Html83141.class, null).get();
		ScrimInsetsFrameLayout scrim = (ScrimInsetsFrameLayout) ScreensTest.webView(activity).getParent();
		int x = scrim.getWidth() / 2;
		// With no insets known yet, the strip near the top edge is left undrawn.
		assertEquals(Color.TRANSPARENT, draw(scrim).getPixel(x, 5));
		// A top inset of 10 puts y 5 inside the scrim and y 20 below it.
		scrim.fitSystemWindows(new Rect(0, 10, 0, 0));
		Bitmap drawn = draw(scrim);
		assertEquals(activity.getResources().getColor(R.color.scrim), drawn.getPixel(x, 5));
		assertEquals(Color.TRANSPARENT, drawn.getPixel(x, 20));
	}

	@Test
	public void layoutCopiesTheBitmapLimitsOnAHardwareAcceleratedDraw() {
		Activity activity = ScreensTest.launch(Html83141.class, null).get();
		View layout = ScreensTest.webView(activity).getRootView().findViewById(android.R.id.content);
		MaxTextureSizeLinearLayout limits = (MaxTextureSizeLinearLayout) ((FrameLayout) layout).getChildAt(0);
		// Resetting first keeps a value left by an earlier draw from passing the next assertion.
		TextureLimits.maxWidth = 0;
		// A plain bitmap canvas is not hardware accelerated, so no limits are copied.
		limits.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(0, TextureLimits.maxWidth);
		// Only the acceleration flag is overridden; the limits still come from this canvas's own
		// getters.
		Canvas accelerated = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}
		};
		limits.onDraw(accelerated);
		assertEquals(accelerated.getMaximumBitmapWidth(), TextureLimits.maxWidth);
		assertEquals(accelerated.getMaximumBitmapHeight(), TextureLimits.maxHeight);
	}
}

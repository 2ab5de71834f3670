/*
 * Checks when InterstitialHelperBase runs a caller's action under each AdState value, that
 * AdLoader's own interstitial runs the action once and logs, and how the playback status receiver
 * handles the current audio item. Each test starts from a launched home screen, so AdLoader.loadAd
 * has created the shared interstitial before showInterstitial is called.
 */
package com.dalmeno.buildML2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The interstitial's ad states, and the playback status receiver. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * Counts action runs across a whole test; in the ad-state test each assertion is the previous
	 * total plus that step's runs, so the expected values only climb.
	 */
	private int runs;
	private final Runnable action = new Runnable() {
		public void run() {
			runs++;
		}
	};

	/** An interstitial whose ad state and availability the test sets. */
	private static class Interstitial extends InterstitialHelperBase {
		final int state;
		final boolean available;

		Interstitial(int state, boolean available) {
			this.state = state;
			this.available = available;
		}

		/**
		 * canShow always allows, so only the ad state and availability decide what show does.
		 */
		protected boolean canShow(Activity activity) {
			return true;
		}

		protected int getAdState() {
			return state;
		}

		protected boolean isAvailable() {
			return available;
		}

		/**
		 * isLoaded mirrors available, so an unavailable ad also counts as not loaded.
		 */
		protected boolean isLoaded() {
			return available;
		}

		protected void load() {
		}
	}

	@Before
	public void launch() {
		// The launch creates AdLoader's interstitial; clearing the log afterwards leaves only the
		// lines this test causes.
		ScreensTest.launch(Html83141.class, null);
		ShadowLog.clear();
	}

	@Test
	public void theProgramsInterstitialRunsTheActionOnceAndReportsDone() {
		AdLoader.showInterstitial(action);
		assertEquals(1, runs);
		// The test needs at least one line under that tag, not any particular text.
		assertFalse(ShadowLog.getLogsForTag("AdNetworkStandIn").isEmpty());
	}

	@Test
	public void adStatesChooseWhenTheActionRuns() {
		// RUN_FIRST runs the action inside show; the later onAdShown must not run it again, so the
		// count stays at 1.
		Interstitial first = new Interstitial(AdState.RUN_FIRST, true);
		assertTrue(first.show(action));
		first.onAdShown();
		assertEquals(1, runs);

		assertTrue(new Interstitial(AdState.RUN_AFTER_REQUEST, true).show(action));
		assertEquals(2, runs);

		// RUN_ON_SHOWN waits for onAdShown, and a second onAdShown does not repeat the action: 2
		// becomes 3, not 4.
		Interstitial onShown = new Interstitial(AdState.RUN_ON_SHOWN, true);
		onShown.show(action);
		assertEquals(2, runs);
		onShown.onAdShown();
		onShown.onAdShown();
		assertEquals(3, runs);

		Interstitial failedBeforeShown = new Interstitial(AdState.RUN_ON_SHOWN, true);
		failedBeforeShown.show(action);
		// Under RUN_ON_SHOWN a failure before the ad shows drops the action, so the count stays at
		// 3.
		failedBeforeShown.onAdFailed();
		assertEquals(3, runs);

		Interstitial onFinish = new Interstitial(AdState.RUN_ON_FINISH, true);
		onFinish.show(action);
		// Under RUN_ON_FINISH a failure counts as finishing, so the action runs: 3 becomes 4.
		onFinish.onAdFailed();
		assertEquals(4, runs);

		Interstitial closed = new Interstitial(AdState.RUN_ON_FINISH, true);
		closed.show(action);
		// Being shown is not finishing under RUN_ON_FINISH; only onAdClosed runs the action, 4
		// becomes 5.
		closed.onAdShown();
		assertEquals(4, runs);
		closed.onAdClosed();
		assertEquals(5, runs);

		// With no ad available show returns false yet still runs the action at once, 5 becomes 6.
		assertFalse(new Interstitial(AdState.RUN_ON_FINISH, false).show(action));
		assertEquals(6, runs);
	}

	@Test
	public void pausedBroadcastKeepsItsItemOnceAfterAReceiverPause() {
		InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
		AudioItem before = new AudioItem();
		InterstitialHelperBase.currentAudioItem = before;
		InterstitialHelperBase.pausedByReceiver = true;
		// After a pause the receiver itself caused, a Playing broadcast leaves both the item and
		// the flag as they were.
		receiver.onReceive(null, new Intent("").putExtra("", "Playing"));
		assertSame(before, InterstitialHelperBase.currentAudioItem);
		assertTrue(InterstitialHelperBase.pausedByReceiver);

		// The state and the item are both sent under the hidden extra name, which stays empty.
		Intent paused = new Intent("").putExtra("", "Paused");
		// The Paused broadcast that follows clears the item and resets the flag.
		receiver.onReceive(null, paused);
		assertNull(InterstitialHelperBase.currentAudioItem);
		assertFalse(InterstitialHelperBase.pausedByReceiver);
	}
}

package com.dalmeno.buildML2;

import android.app.Activity;
import android.widget.LinearLayout;

import com.dalmeno.buildML2.ads.AdConfig;
import com.dalmeno.buildML2.ads.AdNetworkStandIn;

/**
 * Puts the ad network's banner into the screens and runs in-app screen changes through the
 * app's interstitial.
 */
public final class AdLoader {
	private static InterstitialHelperBase interstitial;

	private AdLoader() {
	}

	public static void loadAd(Activity activity, LinearLayout layout, AdConfig config) {
		layout.addView(new AdNetworkStandIn.Banner(activity));
		if (interstitial == null) {
			interstitial = new AdNetworkStandIn.Interstitial();
		}
	}

	/** Runs the action through the interstitial, which picks the moment by its ad state. */
	static void showInterstitial(Runnable action) {
		interstitial.show(action);
	}

	public static void onInterstitialDone() {
		if (!interstitial.isLoaded()) {
			interstitial.load();
		}
	}
}

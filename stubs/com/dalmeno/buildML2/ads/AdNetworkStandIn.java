package com.dalmeno.buildML2.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.dalmeno.buildML2.InterstitialHelperBase;

/**
 * Stand-in for an ad network, which this app does not have: a placeholder banner and an
 * interstitial whose ad is never available.
 */
public final class AdNetworkStandIn {
	private AdNetworkStandIn() {
	}

	/** A plain placeholder banner: one dark bar with the word "Ad". */
	public static class Banner extends TextView {
		public Banner(Context context) {
			super(context);
			setText("Ad");
			setGravity(Gravity.CENTER);
			setTextColor(Color.WHITE);
			setBackgroundColor(Color.DKGRAY);
			setHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		}
	}

	/** With no ad network there is never an ad, so show() runs the action at once. */
	public static class Interstitial extends InterstitialHelperBase {
		protected boolean canShow(android.app.Activity activity) {
			return false;
		}

		protected int getAdState() {
			return com.dalmeno.buildML2.AdState.RUN_AFTER_REQUEST;
		}

		protected boolean isAvailable() {
			return false;
		}

		protected boolean isLoaded() {
			return false;
		}

		protected void load() {
			android.util.Log.d("AdNetworkStandIn", "no ad network: no interstitial to load");
		}
	}
}

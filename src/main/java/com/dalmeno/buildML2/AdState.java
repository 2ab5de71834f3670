package com.dalmeno.buildML2;

/**
 * When an interstitial runs the caller's action (see InterstitialHelperBase.show).
 */
public final class AdState {
	public static final int RUN_FIRST = 0;
	public static final int RUN_AFTER_REQUEST = 1;
	public static final int RUN_ON_SHOWN = 2;
	public static final int RUN_ON_FINISH = 3;

	private AdState() {
	}
}

package com.dalmeno.buildML2;

import android.net.Uri;

/**
 * Tells in-app and bundled links apart and turns links into text for messages.
 */
public final class UriUtils {
	private static final String ASSET_PREFIX = "file:///android_asset/";

	private UriUtils() {
	}

	/** The in-app link scheme: andromo://Screen/page. */
	public static boolean isAndromoUri(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/** The link as text, percent-decoded. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** True for the app's own bundled pages. */
	public static boolean isInternalUri(Uri uri) {
		return uri.toString().startsWith(ASSET_PREFIX);
	}

	/** Shortens a bundled page's link to its path inside the asset folder. */
	public static String formatForDisplay(String url) {
		return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
	}
}

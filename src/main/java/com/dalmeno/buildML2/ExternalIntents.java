package com.dalmeno.buildML2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens links in other apps, and in-app links (andromo://Screen/page) in this app's screens.
 */
public final class ExternalIntents {
	private ExternalIntents() {
	}

	/**
	 * Views the URL in another app. ActivityNotFoundException goes to the caller.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Opens the screen that an andromo://Screen[/page] link names, at that page, through the
	 * app's interstitial. Returns false when the link names no screen of this app or the start
	 * fails.
	 */
	public static boolean openUri(final Activity activity, Uri uri) {
		String className = "com.dalmeno.buildML2." + uri.getHost();
		if (!isAppActivity(activity, className)) {
			return false;
		}
		final Intent intent = new Intent().setClassName(activity, className);
		String page = uri.getPath();
		if (page != null && !page.equals("")) {
			intent.putExtra("com.dalmeno.buildML2.NAVIGATION_PAGE", page);
		}
		try {
			AdLoader.showInterstitial(new Runnable() {
				public void run() {
					activity.startActivity(intent);
				}
			});
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	/** True when the class is an activity declared in this app's manifest. */
	static boolean isAppActivity(Context context, String className) {
		try {
			context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}

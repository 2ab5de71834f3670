package com.dalmeno.buildML2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * This app has no analytics service: a log line stands in for each screen report.
 */
public final class AnalyticsHelper {
	private static final String TAG = "AnalyticsHelper";

	private AnalyticsHelper() {
	}

	/**
	 * 1 for a debuggable build, 0 otherwise.
	 */
	public static int getAppMode(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;
	}

	public static void reportScreen(Context context, String title, String type) {
		Log.i(TAG, "screen " + type + ": " + title + " (mode " + getAppMode(context) + ")");
	}
}

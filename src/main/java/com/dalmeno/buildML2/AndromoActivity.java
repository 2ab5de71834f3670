package com.dalmeno.buildML2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the screens: lays out the content, makes the toolbar the action bar with Up to the
 * parent screen, and reports each start to AnalyticsHelper.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether the parent screen can be reached. The answer is worked out on the first call
	 * and kept, so each screen class holds one shared instance.
	 */
	public static class ParentReachability {
		private Boolean reachable;

		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			if (reachable == null) {
				String[] parents = activity.getParentClassNamesArray();
				reachable = parents.length > 0 && !parents[0].equals(activity.getClass().getName())
						&& ExternalIntents.isAppActivity(activity, parents[0]);
			}
			return reachable;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen that paints its own window colour gets no theme background behind it.
		if (getHandleCustomWindowColor()) {
			getWindow().setBackgroundDrawable(null);
		}
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar(findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleId) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(titleId);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.reportScreen(this, getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent();
			intent.setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

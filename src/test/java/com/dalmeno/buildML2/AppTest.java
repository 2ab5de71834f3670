/*
 * Checks app-wide behaviour under Robolectric: the manifest's launcher entry resolves to
 * Html83141, Up shows only where a parent is reachable and goes back to the home screen with
 * CLEAR_TOP, and each screen start writes its analytics report to the log.
 */
package com.dalmeno.buildML2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

/** The start, Up to the home screen, and the screen report. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void launcherEntryOpensTheHomeScreen() {
		// setPackage limits resolution to this app, so no other package's launcher entry can
		// answer.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.dalmeno.buildML2");
		assertEquals(Html83141.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo.name);
	}

	@Test
	public void upReturnsToTheHomeScreenWhichHasNoUp() {
		AndromoActivity home = ScreensTest.launch(Html83141.class, null).get();
		// onCreate enables Up from isDetailActivity or isParentReachable, so this zero means both
		// are false for the home screen.
		assertEquals(0, home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		AndromoActivity screen = ScreensTest.launch(Html83142.class, null).get();
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Up is consumed: it starts the first parent class name with CLEAR_TOP and finishes this
		// screen, which the next started intent and isFinishing show.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Html83141.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void startingAScreenReportsItsTypeAndTitle() {
		ScreensTest.launch(Html83143.class, null);
		boolean reported = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsHelper")) {
			// reportScreen logs the type, a colon, then the title, so this match needs type HTML
			// Archive and title HTML Archive 3, whatever the mode number.
			reported |= item.type == Log.INFO && item.msg.contains("HTML Archive: HTML Archive 3");
		}
		assertTrue(reported);
	}
}

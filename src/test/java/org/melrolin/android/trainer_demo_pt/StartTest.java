/*
 * Starts the app from its splash under Robolectric, with the update url pointed at a closed local
 * port so no update server answers. The first test polls the main looper until the continue button
 * shows, follows it to the drill list and expects three drills. The second checks the start
 * counters, the intents the splash buttons start, and the automatic continue to the drill list
 * when skipping is set.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app from its launcher: the splash loads the database, Continue opens the drill list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashLoadsDatabaseAndContinuesToDrills() throws Exception {
		// no update server is asked: a closed port on this machine
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("Debug:Misc:UrlPrefix2", "http://127.0.0.1:9/update").commit();
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// Up to 200 rounds of 20 ms, about four seconds, wait for the database load; visibility 0
		// is View.VISIBLE, and idling the main looper runs what the load posted.
		for (int i = 0; i < 200 && splash.findViewById(R.id.splash_continue).getVisibility() != 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// performClick returns true only when a click listener ran, so this also checks that the
		// button is wired.
		assertTrue(splash.findViewById(R.id.splash_continue).performClick());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityBrowse.class.getName(), next.getComponent().getClassName());

		ActivityBrowse browse = Robolectric.buildActivity(ActivityBrowse.class, next).setup().get();
		ListAdapter rows = browse.getListView().getAdapter();
		// The rows are printed to the test output for inspection; only their count is asserted.
		for (int i = 0; i < rows.getCount(); i++) {
			android.view.View row = rows.getView(i, null, browse.getListView());
			System.out.println(((android.widget.TextView) row.findViewById(android.R.id.text1)).getText() + " | "
					+ ((android.widget.TextView) row.findViewById(android.R.id.text2)).getText());
		}
		assertEquals(3, rows.getCount());
	}

	@Test
	public void splashLinksCountsStartsAndSkips() throws Exception {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		settings.edit().putString("Debug:Misc:UrlPrefix2", "http://127.0.0.1:9/update").commit();
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// The first start stores an invocation count of 1 and version 1.0, both as strings.
		assertEquals("1", settings.getString("Debug:Track:Invocations", ""));
		assertEquals("1.0", settings.getString("Debug:Track:Version", ""));

		splash.buttonRateApp(null);
		// Each link button starts a view intent whose data is checked.
		assertEquals("market://details?id=org.melrolin.android.trainer_demo_pt", shadowOf(splash).getNextStartedActivity().getDataString());
		splash.buttonAppFAQ(null);
		assertEquals("http://www.vendor.example/faq", shadowOf(splash).getNextStartedActivity().getDataString());
		splash.buttonMoreApps(null);
		assertEquals("http://www.vendor.example/overview", shadowOf(splash).getNextStartedActivity().getDataString());
		splash.buttonTellFriend(null);
		// The tell-a-friend mail carries the store url percent-encoded, so its '?' and '=' appear
		// as %3F and %3D.
		assertTrue(shadowOf(splash).getNextStartedActivity().getDataString().contains("details%3Fid%3Dorg.melrolin"));
		splash.buttonSuggestions(null);
		// Suggestions goes through a confirm dialog; the mail intent starts only after its
		// positive button and an idle.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(splash).getNextStartedActivity().getDataString().startsWith("mailto:contact@vendor.example?subject="));

		// with SkipSplash the splash goes on by itself once the database is loaded
		settings.edit().putBoolean("Debug:Misc:SkipSplash", true).putBoolean("Debug:Track:Disable", true).commit();
		splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(20);
			// idleFor advances the main looper's clock by 100 ms each round, so delayed messages
			// the splash posted get run.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(ActivityBrowse.class.getName(), next.getComponent().getClassName());
		// Tracking was disabled before this second start, so the count stays at 1.
		assertEquals("1", settings.getString("Debug:Track:Invocations", ""));
	}
}

/*
 * Builds the about activity under Robolectric, checks the version, package, storage and database
 * lines of its two info texts, then presses each link button and checks the data of the intent it
 * starts.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The about screen: version, device and database info, and its links. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void showsInfoAndOpensLinks() {
		// Written with commit before the activity is built, so the value is in place by the time
		// setup runs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("Debug:Misc:UrlPrefix2", "http://127.0.0.1:9/update").commit();
		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		String info = ((TextView) about.findViewById(R.id.about_info)).getText().toString();
		assertTrue(info.startsWith("This version: 10 (1.0) \nLatest version: 0\nPackage: org.melrolin.android.trainer_demo_pt\n"));
		String extra = ((TextView) about.findViewById(R.id.about_extra)).getText().toString();
		assertTrue(extra.startsWith("Storage: /"));
		assertTrue(extra.contains("/org.melrolin.android.trainer_demo_pt\nDB version: pt-demo 1.0 31:10 ["));

		// The button handlers accept a null view; each started intent is taken off the shadow's
		// queue by the next getNextStartedActivity, so every check must follow its own button.
		about.buttonSuggestions(null);
		String mail = shadowOf(about).getNextStartedActivity().getDataString();
		// The mail body is percent-encoded: a space as %20, a colon as %3A.
		assertTrue(mail.startsWith("mailto:contact@vendor.example?subject=Portuguese%20Verb%20Trainer%20Demo&body="));
		assertTrue(mail.contains("Package%3A%20org.melrolin.android.trainer_demo_pt"));
		about.buttonRateApp(null);
		assertEquals("market://details?id=org.melrolin.android.trainer_demo_pt", shadowOf(about).getNextStartedActivity().getDataString());
		about.buttonTellFriend(null);
		assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("mailto:?subject="));
		about.buttonMoreApps(null);
		assertEquals("http://www.vendor.example/overview", shadowOf(about).getNextStartedActivity().getDataString());
		about.buttonAppFAQ(null);
		assertEquals("http://www.vendor.example/faq", shadowOf(about).getNextStartedActivity().getDataString());
	}
}

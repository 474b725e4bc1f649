/*
 * Drives the html viewer activity under Robolectric, opened with a local page address carried as
 * the intent's type. The test hands its WebView's client one local link and one external link in
 * turn. The local link must be consumed and rendered in the same WebView without starting
 * anything. The external one must leave as a view intent. A pause and resume afterwards must start
 * nothing new and keep the last rendered page.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Help and grammar pages from the html archive; local links stay inside, others are handed on. */
@RunWith(RobolectricTestRunner.class)
public class HtmlTest {
	@Test
	public void showsPagesAndFollowsLinks() {
		ActivityController<ActivityHtml> controller = Robolectric.buildActivity(ActivityHtml.class,
				new Intent().setType("local://local/help_browser.html")).setup();
		ActivityHtml html = controller.get();
		// The WebView is taken as the first child of the content root, so the test relies on it
		// being the activity's top view.
		WebView web = (WebView) ((ViewGroup) html.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Your drills</h2>"));

		// A true return means the client consumed the link itself, and the next assertion shows
		// the page was loaded into the same WebView as data.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "local://local/conjugation.html"));
		// The local page is the conjugation table, so one table row of the first person forms is
		// enough to tell it from the help page.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<td>falo</td><td>como</td><td>parto</td>"));
		// getNextStartedActivity removes what it returns from the queue, so null here means
		// following the local link started nothing.
		assertEquals(null, shadowOf(html).getNextStartedActivity());

		// The return value is not checked for the external link; only the view intent it starts
		// is.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.vendor.example/faq");
		Intent out = shadowOf(html).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://www.vendor.example/faq", out.getDataString());
		controller.pause().resume();   // back from the browser: the page stays
		// Null again means resuming did not start the browser a second time.
		assertEquals(null, shadowOf(html).getNextStartedActivity());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<td>falo</td><td>como</td><td>parto</td>"));
	}
}

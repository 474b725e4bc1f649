/*
 * Runs UpdateServer on a free port over a temporary folder and points the app's update url at it.
 * The splash's background refresh then fetches what a test publishes into that folder. Each
 * published line is a key, a space and a value, which the tests expect to find stored in the
 * default shared preferences. The tests check those stored keys, the update or expiry dialog on
 * the next splash start, and that the about screen refreshes even when no check is due.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/** Update info from the update server's stand-in, the update dialog and the expiry dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule public TemporaryFolder mFolder = new TemporaryFolder();
	private HttpServer mServer;
	private SharedPreferences mSettings;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress to build the url.
		mServer = UpdateServer.Start(mFolder.getRoot(), 0);
		mSettings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		mSettings.edit().putString("Debug:Misc:UrlPrefix2",
				"http://127.0.0.1:" + mServer.getAddress().getPort() + "/update").commit();
	}

	@After
	public void stopServer() {
		// The server is stopped without delay after every test, so each test starts its own.
		mServer.stop(0);
	}

	private void Publish(String info) throws Exception {
		// The file name joins the package name, en and 10; it must match what the app requests.
		Files.write(new File(mFolder.getRoot(), "org.melrolin.android.trainer_demo_pt.en.10").toPath(), info.getBytes());
	}

	/** starts the splash, whose background refresh fetches the update info, and waits for it */
	private ActivitySplash StartAndRefresh() throws Exception {
		// A last check date long past makes a refresh due, and the refresh is detected by this
		// value changing.
		mSettings.edit().putString("Debug:Misc:LastCheck", "2009/01/01").commit();
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// The wait is up to 250 rounds of 20 ms, about five seconds, for the background refresh.
		for (int i = 0; i < 250 && mSettings.getString("Debug:Misc:LastCheck", "").startsWith("2009"); i++)
			Thread.sleep(20);
		return splash;
	}

	@Test
	public void servedNewerVersionBringsUpdateDialogAtNextStart() throws Exception {
		Publish("Debug:Misc:LatestVersion 11\nAd:Misc:Message Try this\n");
		StartAndRefresh();
		assertEquals("11", mSettings.getString("Debug:Misc:LatestVersion", ""));
		assertEquals("Try this", mSettings.getString("Ad:Misc:Message", ""));

		// reset drops earlier dialogs so getLatestDialog sees only the one from this start.
		ShadowAlertDialog.reset();
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.update_available), org.robolectric.Shadows.shadowOf(dialog).getMessage());
	}

	@Test
	public void servedExpiryStopsTheSplash() throws Exception {
		Publish("Debug:Misc:Expired true\n");
		StartAndRefresh();
		assertTrue(mSettings.getBoolean("Debug:Misc:Expired", false));

		ShadowAlertDialog.reset();
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.expired), org.robolectric.Shadows.shadowOf(dialog).getMessage());
		// An expired splash has no continue button at all, so the lookup returns null.
		assertNull(splash.findViewById(R.id.splash_continue));
	}

	@Test
	public void nothingPublishedChangesNoServedKey() throws Exception {
		StartAndRefresh();
		assertFalse(mSettings.getString("Debug:Misc:LastCheck", "").startsWith("2009"));
		// With nothing published, the check date still moves on, while the version and expiry keys
		// read "0" and false.
		assertEquals("0", mSettings.getString("Debug:Misc:LatestVersion", ""));
		assertFalse(mSettings.getBoolean("Debug:Misc:Expired", true));
	}

	@Test
	public void aboutForcesRefresh() throws Exception {
		Publish("Debug:Misc:LatestVersion 12\n");
		// The last check is set far ahead, so the refresh seen below is caused by the about screen
		// and not by the date.
		mSettings.edit().putString("Debug:Misc:LastCheck", "2100/01/01").commit();
		Robolectric.buildActivity(ActivityAbout.class).setup();
		for (int i = 0; i < 250 && mSettings.getString("Debug:Misc:LastCheck", "").startsWith("2100"); i++)
			Thread.sleep(20);
		assertEquals("12", mSettings.getString("Debug:Misc:LatestVersion", ""));
	}
}

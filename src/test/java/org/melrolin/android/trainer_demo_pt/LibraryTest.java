/*
 * Exercises the base library directly, without an activity driving it: files with numbered backups
 * and a header length, gzip round trips, cache reads and deletes, writers racing on one file,
 * preference sets, random ads fed to an ad button, word list sections, statistics formatting,
 * contact and store urls, and language fallback in the html archive. Each test builds its own
 * objects from the application context. The temporary folder rule gives the file test a fresh
 * directory that JUnit removes afterwards.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.melrolin.android.base.AdButton;
import org.melrolin.android.base.BaseActivityAbout;
import org.melrolin.android.base.FileCache;
import org.melrolin.android.base.FileIO;
import org.melrolin.android.base.FlashCardSet;
import org.melrolin.android.base.HtmlArchive;
import org.melrolin.android.base.PreferenceHelper;
import org.melrolin.android.base.WordListAdapterThumb;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The base library's calls: files, preferences, statistics, about urls, html archive, ad button. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Rule public TemporaryFolder mFolder = new TemporaryFolder();
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void filesKeepHeaderGzipBackupsAndCopies() throws Exception {
		// After four writes with backups on, the newest text stays in the file itself and older
		// ones move to numbered copies: after one, two, three and four, the file holds four, [001]
		// holds three and [003] holds one.
		String path = mFolder.getRoot() + "/drill";
		for (String s : new String[] {"one", "two", "three", "four"})
			FileIO.WriteToFile(path, s, true, 0x6F, true);
		assertEquals("four", FileIO.ReadFromFile(path, true, true));
		assertEquals("three", FileIO.ReadFromFile(path + "[001]", true, true));
		assertEquals("one", FileIO.ReadFromFile(path + "[003]", true, true));
		// ReadRiffHeader is expected to return the file length minus 8 and minus the same 0x6F
		// value that was given to WriteToFile, so the two calls must agree on that value.
		assertEquals(new File(path).length() - 8 - 0x6F, FileIO.ReadRiffHeader(new FileInputStream(path)));
		assertEquals("hi", new String(FileIO.UngzipBytes(FileIO.GzipBytes("hi".getBytes()))));

		// The copy is read back through FileCache, and after Delete both FileIO and FileCache must
		// report it gone, so the cache may not keep serving the deleted file.
		FileIO.FileCopy(path, path + "2");
		assertEquals("four", FileCache.ReadFromFile(path + "2", true, true));
		assertTrue(FileCache.Delete(path + "2"));
		assertFalse(FileIO.FileExists(path + "2"));
		assertNull(FileCache.ReadFromFile(path + "2", true, true));

		// overlapping writes of one file leave one of them whole
		final byte[][] data = new byte[4][1000000];
		// Ten rounds with fresh seeded data make a torn write likelier to show; each seed round *
		// 10 + i is distinct, for example round 2, writer 3 uses seed 23, so the four buffers
		// differ.
		for (int round = 0; round < 10; round++) {
			// One latch, released once all four threads are running, lets their writes start
			// together instead of in start order.
			final CountDownLatch go = new CountDownLatch(1);
			Thread[] writers = new Thread[data.length];
			for (int i = 0; i < data.length; i++) {
				new Random(round * 10 + i).nextBytes(data[i]);
				final byte[] mine = data[i];
				writers[i] = new Thread() {
					public void run() {
						try {
							go.await();
							// A writer that throws is silently dropped; the check below only needs
							// one buffer to have landed whole.
							FileIO.WriteToFile(path, mine, false, 0x6F, true);
						} catch (Exception e) {
						}
					}
				};
				writers[i].start();
			}
			go.countDown();
			// Every writer is joined before the read so none is still writing while the file is
			// compared.
			for (Thread writer : writers)
				writer.join();
			byte[] read = (byte[]) FileIO.ReadFromFile(path, false, true);
			// The file must equal one buffer byte for byte; a mix of two writes would match none
			// of them.
			assertTrue(Arrays.asList(data).stream().anyMatch(d -> Arrays.equals(d, read)));
		}
	}

	@Test
	public void preferencesSetsNumbersDefaultsAndAds() {
		PreferenceHelper prefs = new PreferenceHelper(mContext);
		// AddPref registers a default and MaybeInitPrefs applies it; the default "a@b" then reads
		// back as the set {a, b}.
		prefs.AddPref("Test:Misc:Set", "a@b", PreferenceHelper.PREF_TYPE_STRING);
		prefs.MaybeInitPrefs();
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), prefs.getStringSetPreference("Test:Misc:Set"));
		prefs.setStringPreference("Test:Misc:Set", "x\0y");
		// The value set directly, split by a NUL instead of '@', survives a second MaybeInitPrefs,
		// so init does not overwrite an existing value with its default.
		prefs.MaybeInitPrefs();
		assertEquals(new HashSet<String>(Arrays.asList("x", "y")), prefs.getStringSetPreference("Test:Misc:Set"));
		// A value that is not a number is expected to read as 0 through getPreferenceInt.
		assertEquals(0, prefs.getPreferenceInt("Test:Misc:Set"));
		// For the Debug:Misc: prefix this build is expected to yield exactly the set {DemoMode}.
		assertEquals(new HashSet<String>(Arrays.asList("DemoMode")), prefs.getStringPreferenceSet("Debug:Misc:"));

		prefs.setStringPreference("Ad:Misc:Message", "m1@m2");
		prefs.setStringPreference("Ad:Misc:Url", "u1");
		prefs.setStringPreference("Ad:Misc:Color", "c1@c2");
		// Message and colour lists both have two entries and the url list one; the expected result
		// m2 u1 c2 shows that message and colour share one index while the single url serves both.
		PreferenceHelper.AdInfo ad = prefs.GetRandomAd();
		// The draw is retried up to 100 times until the second message comes up; with two choices,
		// missing it every time is vanishingly rare.
		for (int i = 0; i < 100 && ad.text.equals("m1"); i++)
			ad = prefs.GetRandomAd();
		assertEquals("m2 u1 c2", ad.text + " " + ad.url + " " + ad.color);

		// A six-digit hex colour gets full alpha on the button, 336699 becoming 0xff336699, and
		// the ad's url ends up in the button's tag.
		prefs.setStringPreference("Ad:Misc:Color", "336699");
		AdButton button = new AdButton(Robolectric.buildActivity(Activity.class).get(), "Test");
		button.Update(prefs);
		assertEquals("u1", button.GetButton().getTag());
		assertEquals(0xff336699, ((ColorDrawable) button.GetButton().getBackground()).getColor());
	}

	@Test
	public void wordListSectionsPassOverNonLetters() {
		WordListAdapterThumb list = new WordListAdapterThumb(mContext, android.R.layout.simple_list_item_1, 0,
				new String[] {"3", "abrir", "ser"});
		// Sections count from 1 for a, as f = 6 in the verb selector also shows, so s is 19; the
		// entry "3" at position 0 has no letter and ser at position 2 is found.
		assertEquals(2, list.getPositionForSection(19));   // s
	}

	@Test
	public void statisticsFormats() {
		FlashCardSet set = new FlashCardSet();
		set.SetTitle("S");
		set.JoinCards(Arrays.asList("a", "b", "c"));
		// Both cards are rated on day 100 with the same seed, so the statistics and histograms
		// below are fixed; the third card stays unseen.
		set.GetCards().get(0).Update((short) 100, (byte) 4, new Random(1));
		set.GetCards().get(1).Update((short) 100, (byte) 1, new Random(1));
		// The format's positional arguments give the title, then the card count 3, then three
		// counts read on day 100.
		assertEquals("S 3 1 1 0", set.StatsFormat(100, "%1$s %2$d %3$d %4$d %5$d"));
		assertEquals("1 1 0", set.StatsFormat(100, "%9$d %12$d %14$d"));   // today, 3 to 7 days, beyond
		// A format whose arguments do not fit yields the marker text instead of throwing.
		assertEquals("@BAD FORMAT@", set.StatsFormat(100, "%d %s"));
		assertEquals("\ngrade histogram\n1: 1\n4: 1\n6: 1\n\nrep histogram\n-1: 1\n100: 1\n103: 1\n", set.DebugString());
		assertTrue(set.StatsString(100).contains("<th>Day</th><th>over</th><th>0d</th><th>1d</th><th>2d</th><th>7d</th>"));
	}

	@Test
	public void aboutUrlsAndHtmlArchive() {
		PreferenceHelper prefs = new PreferenceHelper(mContext);
		prefs.MaybeInitPrefs();
		// Spaces in the subject are percent-encoded, "A b" becoming A%20b.
		assertTrue(BaseActivityAbout.MakeEmailUrl(prefs, mContext, "A b").startsWith(
				"mailto:contact@vendor.example?subject=A%20b&body=YOUR%20MESSAGE%20HERE"));
		// The store url is built from the package name.
		assertEquals("https://market.android.com/details?id=org.melrolin.android.trainer_demo_pt",
				BaseActivityAbout.MakeMarketUrl(mContext));
		assertTrue(BaseActivityAbout.MakeTellUrl(prefs, mContext, "A").startsWith("mailto:?subject=A&body=Found"));

		// Each "@@@ name" line opens an entry whose body runs to the next marker. For de, the
		// entry de/a.html wins over a.html, and b.html, which has no de entry, falls back to the
		// plain one. For pt, with no pt entries, a.html is the plain body.
		byte[] archive = "@@@ a.html\nplain\n@@@ de/a.html\ndeutsch\n@@@ b.html\nonly\n".getBytes();
		HtmlArchive german = new HtmlArchive(new ByteArrayInputStream(archive), "de");
		assertEquals("deutsch\n", new String(german.getHtmlData("a.html")));
		assertEquals("only\n", new String(german.getHtmlData("b.html")));
		assertEquals("plain\n", new String(new HtmlArchive(new ByteArrayInputStream(archive), "pt").getHtmlData("a.html")));
	}
}

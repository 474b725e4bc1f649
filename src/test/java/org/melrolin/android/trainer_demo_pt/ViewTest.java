/*
 * Opens ActivityView under Robolectric for a verb passed as the intent's type. The tests then read
 * the HTML it loaded into its WebView, or the Button it shows when the verb is unknown.
 * Preferences written to the default SharedPreferences before the activity is built set its theme,
 * columns, pronouns, translation, shown tenses and speech.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrolin.android.base.TtsHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The conjugation view of a verb, with the preferences it reads. */
@RunWith(RobolectricTestRunner.class)
public class ViewTest {
	/**
	 * Values are written here with commit before Show is called, so the new activity reads them
	 * when it is created.
	 */
	private final SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void startApp() {
		// @Before runs ahead of every test, so the singleton exists before any activity is built.
		Glue.GetSingleton(null, RuntimeEnvironment.getApplication());   // as the splash does
	}

	private static ActivityController<ActivityView> Show(String verb) {
		// setup() takes the activity through creation and resume, so the page is already loaded
		// when get() returns.
		return Robolectric.buildActivity(ActivityView.class, new Intent().setType(verb)).setup();
	}

	private static String Page(ActivityView view) {
		// The content view's first child is the WebView for a known verb and a Button for an
		// unknown one.
		WebView web = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		// This yields the HTML last passed to loadDataWithBaseURL.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsTheTensesOfAVerb() {
		// With no preferences written, the page uses the dark stylesheet and shows the translation
		// in the heading. Words are joined with &nbsp;.
		String page = Page(Show("ter").get());
		assertTrue(page.contains("view_dark.css"));
		assertTrue(page.contains("ter (irr;er) to have"));
		assertTrue(page.contains(">Presente</div>"));
		assertTrue(page.contains("tenho&nbsp;"));
		assertTrue(page.contains("class='form i'"));
		assertTrue(page.contains("tenho&nbsp;tido&nbsp;"));   // compound past
		assertTrue(page.contains("que&nbsp;&nbsp;tenha&nbsp;"));   // subjunctive, pronouns hidden
		assertTrue(page.contains("<tr><td valign=top>"));
	}

	@Test
	public void readsItsPreferences() {
		// Sets a lite background, one column, pronouns on, translation off, the gerund hidden,
		// speech on and a speech speed of 125.
		mSettings.edit().putString("View:Misc:Background", "lite").putString("View:Misc:DispColumns", "1")
				.putBoolean("View:Misc:UsePronouns", true).putBoolean("View:Misc:ShowTranslation", false)
				.putBoolean("View:Tenses:Gerund", false).putBoolean("View:Misc:UseTTS", true)
				.putString("Trainer:TTS:Speed", "125").commit();
		ActivityController<ActivityView> controller = Show("falar");
		String page = Page(controller.get());
		assertTrue(page.contains("view_lite.css"));
		assertTrue(page.contains(">Pretérito imperfeito</div>"));
		assertTrue(page.contains("eu&nbsp;falo&nbsp;"));
		assertFalse(page.contains("to speak"));
		assertFalse(page.contains("Gerúndio"));

		controller.get().ReadWords("eu falo");
		// The private mTts map is keyed by language code. The "pt" helper's own TextToSpeech shows
		// the last spoken text and the rate that was used.
		Map<String, TtsHelper> engines = ReflectionHelpers.getField(controller.get(), "mTts");
		TextToSpeech tts = ReflectionHelpers.getField(engines.get("pt"), "mTts");
		assertEquals("eu falo", shadowOf(tts).getLastSpokenText());
		assertEquals(125, ReflectionHelpers.<Bundle>getField(tts, "mParams").getInt("rate"));   // the preferences' speed

		// Both zoom keys must be consumed, so onKeyDown returns true for each.
		assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN)));
		assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_ZOOM_OUT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_OUT)));
	}

	@Test
	public void unknownVerbShowsNoResults() {
		ActivityView view = Show("xyz").get();
		Button button = (Button) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		// The text is "No results:" followed by a newline and the searched word. A click starts an
		// activity for the URL checked below.
		assertTrue(button.getText().toString().startsWith("No results:\nxyz"));
		button.performClick();
		assertEquals("http://www.vendor.example/overview", shadowOf(view).getNextStartedActivity().getDataString());

		view = Show("últimos").get();   // longer than the words stored last
		button = (Button) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(button.getText().toString().startsWith("No results:\núltimos"));
	}
}

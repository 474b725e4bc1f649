/*
 * Opens the preferences screen after the same setup the splash performs and changes a list, a
 * language and a check box through their preference objects. The same values are then read back
 * through PreferenceHelper, so the screen and the helper must share storage and key names. The
 * translation table must also follow the chosen language.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrolin.android.base.PreferenceHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preferences screen; what it changes is read back through PreferenceHelper. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
	@Test
	public void changesAreKeptAndReadBack() {
		// as the splash does before
		Glue.GetSingleton(null, RuntimeEnvironment.getApplication());
		// GetPreferences is first called on a bare activity, before the screen itself is built.
		ActivityViewPrefs.GetPreferences(Robolectric.buildActivity(Activity.class).get());
		ActivityViewPrefs screen = Robolectric.buildActivity(ActivityViewPrefs.class).setup().get();
		assertNotNull(screen.findPreference("View:Misc:ShowTranslation"));
		assertNull(screen.findPreference("Debug:Misc:SkipSplash"));   // not in the demo

		ListPreference speed = (ListPreference) screen.findPreference("Trainer:TTS:Speed");
		// The speed summary shows a symbol rather than the number: value 0 shows "0" and value 125
		// shows "++".
		assertEquals("0", speed.getSummary().toString());
		speed.setValue("125");
		assertEquals("++", speed.getSummary().toString());
		ListPreference language = (ListPreference) screen.findPreference("Verb:Language:Translation");
		// Three translation languages are offered.
		assertEquals(3, language.getEntries().length);
		language.setValue("de");
		((CheckBoxPreference) screen.findPreference("View:Tenses:Gerund")).setChecked(false);

		PreferenceHelper prefs = ActivityViewPrefs.GetPreferences(screen);
		// The list stores its value as text, and "125" reads back as the int 125.
		assertEquals(125, prefs.getPreferenceInt("Trainer:TTS:Speed"));
		assertEquals("de", prefs.getStringPreference("Verb:Language:Translation"));
		// Each tense check box is a key under View:Tenses:, so unchecking Gerund drops it from the
		// set while Present stays.
		assertFalse(prefs.getStringPreferenceSet("View:Tenses:").contains("Gerund"));
		assertTrue(prefs.getStringPreferenceSet("View:Tenses:").contains("Present"));
		// With German chosen, index 12 of the translation array, the verb that the verb selector
		// shows as falar, reads in German.
		assertEquals("sprechen; reden", Glue.GetSingleton(null, screen).GetTranslationArray(
				Glue.GetSingleton(null, screen).TranslationLanguage(prefs))[12]);
	}
}

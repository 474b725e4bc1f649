/*
 * Checks the verb database's searches and the renderer's conjugations against the demo data, both
 * taken from the one Glue singleton built on the Robolectric application. Searches return a flat
 * list of VerbForm in which each verb marker comes before that verb's forms. Names turns such a
 * list into strings, so a whole result is compared in one assertion.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrolin.android.verbs.VerbDatabase;
import org.melrolin.android.verbs.VerbRenderer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The verb library on the app's data: the database's searches and the renderer. */
@RunWith(RobolectricTestRunner.class)
public class VerbsTest {
	/**
	 * Both fields below are read from this singleton, so the two tests work on the same loaded
	 * data.
	 */
	private final Glue mGlue = Glue.GetSingleton(null, RuntimeEnvironment.getApplication());
	private final VerbDatabase mDb = mGlue.mDb;
	private final VerbRenderer mRenderer = mGlue.mRenderer;

	/** verb names and forms of a search result, markers shown as "=verb" */
	private List<String> Names(List<VerbDatabase.VerbForm> forms) {
		// A marker becomes "=" plus its form: findVerbForm("falo", false) yields "=falar", then
		// "falo".
		List<String> out = new ArrayList<String>();
		for (VerbDatabase.VerbForm vf : forms)
			out.add(vf.isVerbMarker() ? "=" + mDb.makeString(vf.mForm) : mDb.makeString(vf.mForm));
		return out;
	}

	@Test
	public void searchesFindFormsInfinitivesAndTranslations() {
		List<VerbDatabase.VerbForm> found = mDb.findVerbForm("falo", false);
		assertEquals(Arrays.asList("=falar", "falo"), Names(found));
		// Index 0 is the marker for falar, so tense and person are read from the form at index 1.
		assertEquals("Present", mDb.makeString(found.get(1).mTense));
		assertEquals("1", mDb.makeString(found.get(1).mPerson));
		// The boolean decides how accents count: with true, "esta" finds two forms spelled "está",
		// and with false it finds none; "por" against "pôr" below behaves the same way.
		assertEquals(Arrays.asList("=estar", "está", "está"), Names(mDb.findVerbForm("esta", true)));
		assertEquals(0, mDb.findVerbForm("esta", false).size());
		assertEquals(0, mDb.findVerbForm("", true).size());

		// "*" matches any run of letters and "?" matches one letter: "fa*" gives falar and fazer,
		// and "?er" gives ler, ser, ter and ver.
		assertEquals(Arrays.asList("=falar", "falar", "=fazer", "fazer"), Names(mDb.findMatchingInfinitives("fa*", false)));
		assertEquals(Arrays.asList("=ler", "ler", "=ser", "ser", "=ter", "ter", "=ver", "ver"),
				Names(mDb.findMatchingInfinitives("?er", false)));
		assertEquals(Arrays.asList("=pôr", "pôr"), Names(mDb.findMatchingInfinitives("por", true)));
		assertEquals(0, mDb.findMatchingInfinitives("por", false).size());

		// Translations are looked up per language code, and "fr" returns nothing for "to be".
		assertEquals(Arrays.asList("=começar", "=estar", "=poder", "=ser"), Names(mDb.findTranslations("to be", "en")));
		assertEquals(Arrays.asList("=ler"), Names(mDb.findTranslations("lesen", "de")));
		assertEquals(0, mDb.findTranslations("to be", "fr").size());

		// The result is grouped by verb, 2 persons of the Preterite each for ser and ir. It ends
		// with a marker whose form string is empty, shown as a bare "=".
		List<VerbDatabase.VerbForm> forms = mDb.findMatchingForms(Arrays.asList("ser", "ir"),
				Arrays.asList("Preterite"), Arrays.asList("1", "2"));
		assertEquals(Arrays.asList("=ser", "fui", "foste", "=ir", "fui", "foste", "="), Names(forms));

		assertEquals(12, mDb.findVerbPos("falar"));
		assertEquals(0, mDb.findVerbPos("abrir"));
		// The suggestions hold both accented and unaccented spellings, 33 entries in all.
		assertTrue(Arrays.asList(mDb.getSearchSuggestions()).containsAll(Arrays.asList("por", "pôr", "comecar", "começar")));
		assertEquals(33, mDb.getSearchSuggestions().length);
	}

	@Test
	public void rendererConjugatesEveryTenseOfEveryVerb() {
		// Each returned string ends with a space. The Imperative entry has a second space where
		// the pronoun is left out.
		assertEquals(Arrays.asList("eu tenho falado "), mRenderer.Conjugate("falar", "PresentPerfect", "1"));
		assertEquals(Arrays.asList("vai  "), mRenderer.Conjugate("ir", "Imperative", "2"));
		assertEquals(Arrays.asList("que eles/elas ponham "), mRenderer.Conjugate("pôr", "PresentSubjunctive", "6"));
		assertEquals(Arrays.asList("escrito "), mRenderer.Conjugate("escrever", "Participle", ""));
		// An unknown verb gives null rather than an empty list.
		assertNull(mRenderer.Conjugate("xyz", "Present", "1"));
		for (String verb : mRenderer.getAllInfinitiveNamesSorted())
			for (String tense : mRenderer.getTenseList()) {
				// A null person asks for every person of the tense.
				int forms = mRenderer.Conjugate(verb, tense, null).size();
				// Tenses without pronouns give 1 form, the Imperative 5 and the rest 6. Poder is
				// the one exception, with no Imperative forms at all.
				int expected = !mRenderer.hasTensePronouns(tense) ? 1 : tense.equals("Imperative") ? 5 : 6;
				assertEquals(verb + " " + tense, verb.equals("poder") && tense.equals("Imperative") ? 0 : expected, forms);
			}

		// Person numbers map to pronouns in person order: {"4","1"} gives eu, then nós, whatever
		// order the set iterates in.
		assertEquals(Arrays.asList("eu", "nós"), mRenderer.getExpandedFormList(new HashSet<String>(Arrays.asList("4", "1"))));
		assertTrue(mRenderer.Info().startsWith("DB version: pt-demo 1.0 31:10 ["));
		assertEquals(Arrays.asList("dar", "dizer", "estar", "fazer", "ir", "poder", "querer", "saber", "ser", "ter"),
				mRenderer.getImportantVerbs());
		// Verbs are filtered by conjugation class, so "ar" includes dar, estar and falar but
		// leaves out ir.
		assertTrue(mRenderer.getVerbsMatchingConjugation("ar").containsAll(Arrays.asList("dar", "estar", "falar")));
		assertTrue(!mRenderer.getVerbsMatchingConjugation("ar").contains("ir"));
	}
}

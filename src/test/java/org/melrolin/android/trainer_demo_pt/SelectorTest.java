/*
 * Opens each selector of the editor by clicking the editor's button with the matching tag, then
 * builds the selector from the intent the editor started for a result. Titles count checked rows
 * as "n of m selected", and the tests expect select all, select none and row clicks to update that
 * count. Save returns the checked rows as a boolean array extra named flags, while cancel finishes
 * without a result.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The selectors of the editor: checked rows, all, none, cancel, the title, verbs with translations. */
@RunWith(RobolectricTestRunner.class)
public class SelectorTest {
	private static Intent Request(String mode) {
		// An empty type opens the editor with no drill; its selector buttons are found by tag
		// under the content root.
		ActivityEdit editor = Robolectric.buildActivity(ActivityEdit.class, new Intent().setType("")).setup().get();
		editor.findViewById(android.R.id.content).findViewWithTag(mode).performClick();
		// The intent started for a result is taken out so the selector receives exactly what the
		// editor sent.
		return shadowOf(editor).getNextStartedActivityForResult().intent;
	}

	@Test
	public void verbsShowTranslationsAndLetterSections() {
		// The verb selector is used through its ActivitySelector type, so the general title and
		// select-all logic apply to it too.
		ActivitySelector selector = Robolectric.buildActivity(ActivitySelectorVerbs.class, Request("Verbs")).setup().get();
		assertEquals("0 of 31 selected", selector.getTitle());
		ListView list = selector.getListView();
		// A verb row is a LinearLayout of two text views: the verb with its ending class, then its
		// translation.
		LinearLayout row = (LinearLayout) list.getAdapter().getView(12, null, list);
		assertEquals("falar (ar)", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("to speak; to talk", ((TextView) row.getChildAt(1)).getText().toString());
		SectionIndexer sections = (SectionIndexer) list.getAdapter();
		// Sections count letters from 1, so f is 6; falar at 12 is the first f verb and fazer at
		// 13 falls in the same section.
		assertEquals(12, sections.getPositionForSection(6));   // f
		assertEquals(6, sections.getSectionForPosition(13));   // fazer

		selector.buttonSelectAll(null);
		assertEquals("31 of 31 selected", selector.getTitle());
		// A row click toggles that row: from all 31 checked, clicking row 0 leaves 30.
		shadowOf(list).performItemClick(0);
		assertEquals("30 of 31 selected", selector.getTitle());
		shadowOf(Looper.getMainLooper()).idle();   // the list lays out its rows
		// Once laid out, the unchecked row 0 and the checked row 1 must draw different background
		// states.
		assertTrue(list.getChildAt(1).getBackground().getCurrent() != list.getChildAt(0).getBackground().getCurrent());
	}

	@Test
	public void tensesSelectNoneSaveAndCancel() {
		ActivitySelector selector = Robolectric.buildActivity(ActivitySelector.class, Request("Tenses")).setup().get();
		ListView list = selector.getListView();
		// Tense rows are plain TextViews, unlike the two-line verb rows.
		assertEquals("Pretérito imperfeito", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
		selector.buttonSelectAll(null);
		// Select all then none clears every row, so only the clicked row 1 is checked: 1 of 5.
		selector.buttonSelectNone(null);
		shadowOf(list).performItemClick(1);
		assertEquals("1 of 5 selected", selector.getTitle());
		selector.buttonSave(null);
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		boolean[] flags = shadowOf(selector).getResultIntent().getBooleanArrayExtra("flags");
		// The flags follow list positions: index 1 is set and the first and last are clear.
		assertTrue(flags[1] && !flags[0] && !flags[4]);

		selector = Robolectric.buildActivity(ActivitySelector.class, Request("Pronouns")).setup().get();
		assertEquals("0 of 6 selected", selector.getTitle());
		// Cancel finishes without setting a result intent.
		selector.buttonCancel(null);
		assertTrue(selector.isFinishing());
		assertNull(shadowOf(selector).getResultIntent());
	}
}

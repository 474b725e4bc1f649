/*
 * Drives the drill editor under Robolectric: each selector it opens for a result is built from the
 * started intent, filled and saved, and its result handed back to the editor. The tests follow a
 * new drill through saving, reloading, a recreate and an unsaved change, and check the editor's
 * refusals of no name, no cards and an existing file.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrolin.android.base.FileCache;
import org.melrolin.android.base.FlashCardSet;
import org.melrolin.android.base.UpdateHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Creating and editing a drill through the selectors, and the editor's errors. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final String mDir = UpdateHelper.appStorageDir(mContext);

	/**
	 * The path travels as the intent type; an empty one opens a new drill.
	 */
	private ActivityEdit Editor(String path) {
		new File(mDir).mkdirs();
		return Robolectric.buildActivity(ActivityEdit.class, new Intent().setType(path)).setup().get();
	}

	/** opens the selector of the given mode, checks the given rows (all when none) and saves */
	private static void Choose(ActivityEdit editor, String mode, int... rows) throws Exception {
		// Each selector button is found by its tag, which is the mode name.
		editor.findViewById(android.R.id.content).findViewWithTag(mode).performClick();
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		// The class named in the request is built, so the real selector subclass runs with the
		// editor's extras.
		ActivitySelector selector = Robolectric.buildActivity(Class.forName(request.intent.getComponent().getClassName())
				.asSubclass(ActivitySelector.class), request.intent).setup().get();
		// With no rows everything is selected; otherwise the selection is cleared first and each
		// given row is then clicked.
		if (rows.length == 0)
			selector.buttonSelectAll(null);
		else
			selector.buttonSelectNone(null);
		for (int row : rows)
			shadowOf(selector.getListView()).performItemClick(row);
		selector.buttonSave(null);
		// The selector's result code and intent are fed back as if the editor had received them
		// from the system.
		shadowOf(editor).receiveResult(request.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
	}

	private static String Message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void Save(ActivityEdit editor, String name) {
		((EditText) editor.findViewById(R.id.editor_title)).setText(name);
		editor.buttonSave(null);
	}

	@Test
	public void createsAndEditsADrill() throws Exception {
		ActivityEdit editor = Editor("");
		assertEquals("New drill (0 cards)", editor.getTitle());
		Choose(editor, "Verbs", 12);   // falar
		Choose(editor, "Tenses");
		Choose(editor, "Pronouns");
		assertEquals("New drill (20 cards)", editor.getTitle());
		Save(editor, "Minha");
		assertTrue(editor.isFinishing());

		String path = mDir + "/Minha";
		ActivityController<ActivityEdit> controller = Robolectric.buildActivity(ActivityEdit.class,
				new Intent().setType(path)).setup();
		assertEquals("Edit drill (20 cards)", controller.get().getTitle());
		// The card count survives the recreate, so the editor keeps its selections across it.
		controller.recreate();   // the device turned
		editor = controller.get();
		assertEquals("Edit drill (20 cards)", editor.getTitle());
		Choose(editor, "Pronouns", 0);
		assertEquals("Edit drill (5 cards)", editor.getTitle());
		// left without saving: the drill on disk is unchanged
		assertEquals(20, ((FlashCardSet) FileCache.ReadFromFile(path, true, true)).NumCards());
		Save(editor, "Minha");
		FlashCardSet saved = (FlashCardSet) FileCache.ReadFromFile(path, true, true);
		assertEquals(5, saved.NumCards());
		// Card ids read verb, tense and form number, comma-separated.
		assertEquals("falar,Present,1", saved.GetCards().get(0).IdString());
	}

	@Test
	public void refusesNoNameZeroCardsAndOverwriting() throws Exception {
		ActivityEdit editor = Editor("");
		// The name is checked before the card count, so an empty name with no cards gives the
		// no-name error.
		Save(editor, "");
		assertEquals(editor.getString(R.string.error_no_name), Message());
		Save(editor, "Empty");
		assertEquals(editor.getString(R.string.error_zero_items), Message());

		Choose(editor, "Verbs", 0);
		Choose(editor, "Tenses", 4);   // Translation
		Save(editor, "Top 10 verbs");
		assertTrue(editor.isFinishing());
		editor = Editor("");
		Choose(editor, "Verbs", 1);
		Choose(editor, "Tenses", 4);
		Save(editor, "Top 10 verbs");
		// The error names the file with '+' for spaces, and the editor's result is left as
		// canceled.
		assertEquals(String.format(editor.getString(R.string.error_cannot_overwrite), "Top+10+verbs"), Message());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

		ActivityController<ActivityEdit> missing = Robolectric.buildActivity(ActivityEdit.class,
				new Intent().setType(mDir + "/Missing")).setup();
		// Recreating an editor whose path has no file must not fail; its title stays empty.
		missing.recreate();   // no drill was loaded, and the editor still turns
		assertEquals("", missing.get().getTitle());
	}
}

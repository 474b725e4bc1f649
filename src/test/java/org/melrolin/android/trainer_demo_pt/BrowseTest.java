/*
 * Writes drills into the app's storage directory, builds the drill list under Robolectric and
 * reads each row back as title and status. The tests cover sample drills, a broken file, hidden
 * and shown backups, the long-press reset, edit, start and delete, new drills, a list that
 * outlives its directory, and sample drill definitions with spaces.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrolin.android.base.FileCache;
import org.melrolin.android.base.FlashCardItem;
import org.melrolin.android.base.FlashCardSet;
import org.melrolin.android.base.UpdateHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drill list: sample drills, status lines, backups, the long-press menu and new drills. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final String mDir = UpdateHelper.appStorageDir(mContext);

	/** a drill "Due" whose first card is due for review */
	private void WriteDueDrill() {
		new File(mDir).mkdirs();
		FlashCardSet set = new FlashCardSet();
		set.SetTitle("Due");
		set.JoinCards(Arrays.asList("ser,Present,1", "ser,Present,2"));
		// Grade 4 on an unseen card gives 3 days, so a card graded ten days ago was due seven days
		// ago.
		set.GetCards().get(0).Update((short) (FlashCardSet.Now() - 10), (byte) 4, new Random(1));
		ActivityEdit.WriteUnitToDisk(mContext, set, true);
	}

	/**
	 * Each row is inflated fresh with no view to reuse and read from its text1 (title) and text2
	 * (status) fields.
	 */
	private static List<String> Rows(ActivityBrowse browse) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = browse.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, browse.getListView());
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	/**
	 * Fakes a context-menu choice: the menu info carries the row as both position and id, and no
	 * target view.
	 */
	private static void LongPressChoice(ActivityBrowse browse, int item, final int row) {
		browse.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		});
	}

	/**
	 * Idling the main looper runs the work the click posted, so the list and the files are updated
	 * before the next assertion.
	 */
	private static void PressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsSampleDrillsWithStatusAndHidesBackups() throws Exception {
		WriteDueDrill();
		WriteDueDrill();   // the first write becomes the backup Due[001]
		// One byte is not a drill; the list shows this file with status broken.
		new FileOutputStream(mDir + "/Broken").write(1);
		ActivityBrowse browse = Robolectric.buildActivity(ActivityBrowse.class).setup().get();
		assertEquals(Arrays.asList("Broken | broken", "Due | review is due", "Top 10 verbs | not started",
				"Translations | not started", "Verbs in -ar | not started"), Rows(browse));
		// The reset fails on the broken file, and the dialog carries the EOFException its single
		// byte leads to.
		LongPressChoice(browse, ActivityBrowse.C_RESET, 0);
		PressOk();
		assertEquals("Cannot save the drill: java.io.EOFException",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Button ad = (Button) browse.findViewById(R.id.browser_ad1);
		assertEquals("More apps from this author", ad.getText().toString());
		assertEquals(View.GONE, browse.findViewById(R.id.browser_ad2).getVisibility());

		// A new activity is built after the preference changes; the backup then sits between Due
		// and the sample drills, at index 2.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("Main:Misc:ShowBackups", true).commit();
		browse = Robolectric.buildActivity(ActivityBrowse.class).setup().get();
		assertEquals("Due[001] | review is due", Rows(browse).get(2));
	}

	@Test
	public void longPressResetsDeletesEditsAndStarts() throws Exception {
		WriteDueDrill();
		ActivityBrowse browse = Robolectric.buildActivity(ActivityBrowse.class).setup().get();
		assertEquals("Due | review is due", Rows(browse).get(0));

		// Reset leaves both cards unseen on disk as well as in the row.
		LongPressChoice(browse, ActivityBrowse.C_RESET, 0);
		PressOk();
		assertEquals("Due | not started", Rows(browse).get(0));
		FlashCardSet set = (FlashCardSet) FileCache.ReadFromFile(mDir + "/Due", true, true);
		assertEquals(2, set.NumCardsUnseen());

		// The drill path travels in the intent's type field, not in its data.
		LongPressChoice(browse, ActivityBrowse.C_EDIT, 0);
		Intent edit = shadowOf(browse).getNextStartedActivity();
		assertEquals(ActivityEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(mDir + "/Due", edit.getType());

		// File names write spaces as '+': the title Top 10 verbs is stored as Top+10+verbs.
		LongPressChoice(browse, ActivityBrowse.C_START, 1);
		assertEquals(mDir + "/Top+10+verbs", shadowOf(browse).getNextStartedActivity().getType());
		// A plain click on a row starts the trainer rather than the editor.
		shadowOf(browse.getListView()).performItemClick(2);
		Intent train = shadowOf(browse).getNextStartedActivity();
		assertEquals(ActivityTrainer.class.getName(), train.getComponent().getClassName());
		assertEquals(mDir + "/Translations", train.getType());

		LongPressChoice(browse, ActivityBrowse.C_DELETE, 0);
		PressOk();
		assertFalse(new File(mDir + "/Due").exists());
		assertEquals("Top 10 verbs | not started", Rows(browse).get(0));

		// A new drill gets an empty path.
		browse.buttonNewDrill(null);
		assertEquals("", shadowOf(browse).getNextStartedActivity().getType());
	}

	@Test
	public void listStaysWhenStorageGoesAway() {
		new File(mDir).mkdirs();
		ActivityController<ActivityBrowse> controller = Robolectric.buildActivity(ActivityBrowse.class).setup();
		// The directory is moved away after the list was built; after pause and resume the first
		// row still starts the same sample drill.
		assertTrue(new File(mDir).renameTo(new File(mDir + "-gone")));
		controller.pause().resume();
		shadowOf(controller.get().getListView()).performItemClick(0);
		assertEquals(mDir + "/Top+10+verbs", shadowOf(controller.get()).getNextStartedActivity().getType());
	}

	@Test
	public void sampleDrillTensesMayHoldSpaces() throws Exception {
		final Resources res = mContext.getResources();
		Context context = new ContextWrapper(mContext) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Only the drill_sets string is replaced; its tense list has a space after
						// the comma.
						return id == R.string.drill_sets ? "conjugation:ar|Present, Future\n|Spaced" : super.getString(id);
					}
				};
			}
		};
		new File(mDir).mkdirs();
		// CreateSampleDrills is passed the wrapped context, so the replaced string is the one it
		// reads.
		Glue.GetSingleton(null, mContext).CreateSampleDrills(context);
		List<String> ids = new ArrayList<String>();
		for (FlashCardItem card : ((FlashCardSet) FileCache.ReadFromFile(mDir + "/Spaced", true, true)).GetCards())
			ids.add(card.IdString());
		// Cards exist for both tenses, so the leading space did not spoil the second tense name.
		assertTrue(ids.contains("falar,Present,1") && ids.contains("falar,Future,6"));
	}
}

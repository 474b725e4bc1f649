/*
 * Checks the options menus of the trainer, the drill list and the verb view under Robolectric. A
 * helper writes a one-card drill to app storage, opens the trainer on its path and accepts its
 * opening dialog so the menu can be used. Another helper clicks a menu item and takes the intent
 * that started. The tests expect the stats dialog to render the drill as html and each item to
 * start the right activity, with a help page address or a verb carried as the intent's type.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrolin.android.base.FlashCardSet;
import org.melrolin.android.base.UpdateHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The options menu: statistics of the drill, explore the verb, help, grammar and the other screens. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	private ActivityTrainer Trainer() {
		FlashCardSet set = new FlashCardSet();
		set.SetTitle("Menu drill");
		// The card id joins verb, tense and person with commas.
		set.JoinCards(Arrays.asList("falar,Present,1"));
		// The storage directory is created before the drill is written into it.
		new File(UpdateHelper.appStorageDir(mContext)).mkdirs();
		ActivityEdit.WriteUnitToDisk(mContext, set, true);
		ActivityTrainer trainer = Robolectric.buildActivity(ActivityTrainer.class,
				new Intent().setType(UpdateHelper.appStorageDir(mContext) + "/Menu+drill")).setup().get();
		// The trainer opens with a dialog; pressing its positive button and idling the main looper
		// runs the posted work before the menu is touched.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return trainer;
	}

	private static Intent Choose(Activity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		// getNextStartedActivity removes the intent from the queue, so each call sees only what
		// this click started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void statsDialogShowsTheDrill() {
		ActivityTrainer trainer = Trainer();
		shadowOf(trainer).clickMenuItem(R.id.action_stats);
		// The stats dialog's view is a WebView, and its last loaded html holds the drill title,
		// the item count and a table row ending in the count 1.
		WebView web = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h1>Menu drill</h1>Items: 1"));
		assertTrue(html.contains("<td align=right>1</td></tr>"));
	}

	@Test
	public void trainerMenuOpensTheOtherScreens() {
		ActivityTrainer trainer = Trainer();
		Menu menu = shadowOf(trainer).getOptionsMenu();
		assertTrue(menu.findItem(R.id.action_explore).isVisible());
		// In the trainer, explore is offered while back is hidden; back is used from the verb view
		// below.
		assertFalse(menu.findItem(R.id.action_back).isVisible());

		Intent explore = Choose(trainer, R.id.action_explore);
		assertEquals(ActivityView.class.getName(), explore.getComponent().getClassName());
		// The verb to explore travels as the intent's type and is the first field of the card id.
		assertEquals("falar", explore.getType());
		assertEquals("local://local/help_trainer.html", Choose(trainer, R.id.action_help).getType());
		assertEquals("local://local/conjugation.html", Choose(trainer, R.id.action_grammar).getType());
		assertEquals(ActivityViewPrefs.class.getName(), Choose(trainer, R.id.action_prefs).getComponent().getClassName());
		assertEquals(ActivityAbout.class.getName(), Choose(trainer, R.id.action_about).getComponent().getClassName());

		ActivityBrowse browse = Robolectric.buildActivity(ActivityBrowse.class).setup().get();
		assertEquals("local://local/help_browser.html", Choose(browse, R.id.action_help).getType());
		assertEquals(ActivityEdit.class.getName(), Choose(browse, R.id.action_create_new_drill).getComponent().getClassName());
		ActivityView view = Robolectric.buildActivity(ActivityView.class, explore).setup().get();
		Choose(view, R.id.action_back);
		// The verb view's back item just finishes the activity.
		assertTrue(view.isFinishing());
	}
}

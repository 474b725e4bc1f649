/*
 * Drives the trainer activity through whole drills. Helpers build a card set, write it as the
 * editor does, start the trainer on its file path, read or press the latest dialog, read a
 * WebView's html and simulate taps and swipes, so each test reads as a series of user steps. The
 * tests follow the dialog a drill opens with, show and grade cards, and check speech through the
 * per-language engines the trainer keeps in a field. They also expect a broken drill, an empty
 * drill or a missing drill to finish the activity.
 */
package org.melrolin.android.trainer_demo_pt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrolin.android.base.FlashCardSet;
import org.melrolin.android.base.TtsHelper;
import org.melrolin.android.base.UpdateHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Training a drill: the special dialogs, both sides of a card, rating, progress kept on pause. */
@RunWith(RobolectricTestRunner.class)
public class TrainerTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	/** a drill of the given cards, saved as the editor saves it */
	private FlashCardSet Drill(String... ids) {
		FlashCardSet set = new FlashCardSet();
		set.SetTitle("Test drill");
		// Card ids are verb, tense and person joined by commas; the person may be empty, as in
		// ter,Participle, .
		set.JoinCards(Arrays.asList(ids));
		return set;
	}

	private ActivityController<ActivityTrainer> Open(FlashCardSet set) {
		new File(UpdateHelper.appStorageDir(mContext)).mkdirs();
		ActivityEdit.WriteUnitToDisk(mContext, set, true);
		// The file name comes from set.Filename(); the reopen in trainsACardAndKeepsProgress
		// spells it as Test+drill.
		return Open(UpdateHelper.appStorageDir(mContext) + "/" + set.Filename());
	}

	private ActivityController<ActivityTrainer> Open(String path) {
		return Robolectric.buildActivity(ActivityTrainer.class, new Intent().setType(path)).setup();
	}

	private static String Message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void Press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idle after the click so work the dialog's listener posted has run before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String Shown(ActivityTrainer trainer, int id) {
		return shadowOf((WebView) trainer.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	private static void Touch(View view, float fromX, float toX) {
		// The swipe sends down, then a move to the midpoint, then up, 10 ms apart at height 100.
		// Equal start and end give a tap; 400 to 100 gives a 300 pixel swipe to the left.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private static View RatingButton(ActivityTrainer trainer, String grade) {
		// The grade buttons are looked up by tag among the children of the answer WebView's
		// parent.
		return ((ViewGroup) trainer.findViewById(R.id.trainer_web2).getParent()).findViewWithTag(grade);
	}

	@Test
	public void trainsACardAndKeepsProgress() {
		ActivityController<ActivityTrainer> controller = Open(Drill("falar,Present,1"));
		ActivityTrainer trainer = controller.get();
		// A new drill's first opening shows the first-ever dialog.
		assertEquals(trainer.getString(R.string.dialog_first_ever), Message());
		Press(DialogInterface.BUTTON_POSITIVE);

		assertTrue(Shown(trainer, R.id.trainer_web1).contains("falar"));
		assertTrue(Shown(trainer, R.id.trainer_web1).contains("[eu]&nbsp;Presente"));
		assertTrue(Shown(trainer, R.id.trainer_web2).contains(trainer.getString(R.string.show_answer)));
		assertEquals("Test drill (1)", trainer.getTitle());
		assertEquals("0 due, 1 to learn", ((TextView) trainer.findViewById(R.id.drill_stats)).getText().toString());

		// Tapping the answer side reveals the answer and vibrates once for 30 ms, the pattern {0,
		// 30}.
		Touch(trainer.findViewById(R.id.trainer_web2), 100, 100);
		assertTrue(Shown(trainer, R.id.trainer_web2).contains("<h2>eu falo </h2>"));
		Vibrator vibrator = (Vibrator) trainer.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] {0, 30}, shadowOf(vibrator).getPattern());

		// Grading the only card 4 leaves nothing due and nothing to learn, so the trainer offers
		// to learn ahead.
		RatingButton(trainer, "4").performClick();
		assertEquals(trainer.getString(R.string.dialog_learn_ahead_start), Message());
		assertEquals("0 due, 0 to learn", ((TextView) trainer.findViewById(R.id.drill_stats)).getText().toString());
		// After destroy, reopening the saved file shows the same learn-ahead dialog, so the grade
		// must have reached the file.
		controller.pause().stop().destroy();

		Open(UpdateHelper.appStorageDir(mContext) + "/Test+drill");
		assertEquals(trainer.getString(R.string.dialog_learn_ahead_start), Message());
	}

	@Test
	public void dueCardsOpenWithRetentionDialog() {
		FlashCardSet set = Drill("ser,Present,1", "ter,Participle,");
		// Card ser is rated ten days before now with grade 4, and the retention dialog is expected
		// to report 1 due card.
		set.GetCards().get(0).Update((short) (FlashCardSet.Now() - 10), (byte) 4, new Random(1));
		ActivityTrainer trainer = Open(set).get();
		assertEquals(String.format(trainer.getString(R.string.dialog_retention_start), 1), Message());
		Press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Shown(trainer, R.id.trainer_web1).contains("ser"));

		// the due card rated, the unseen one follows after the acquire dialog
		RatingButton(trainer, "5").performClick();
		// Once the due card is graded, the acquire dialog leads to the unseen ter card, whose
		// answer is the participle tido.
		assertEquals(trainer.getString(R.string.dialog_acquire_start), Message());
		Press(DialogInterface.BUTTON_POSITIVE);
		Touch(trainer.findViewById(R.id.trainer_web2), 100, 100);
		assertTrue(Shown(trainer, R.id.trainer_web2).contains("<h2>tido </h2>"));
	}

	@Test
	public void failedCardComesBackAndEmptyDrillEnds() {
		ActivityTrainer trainer = Open(Drill("ir,Present,3")).get();
		Press(DialogInterface.BUTTON_POSITIVE);
		// Grade 1 is a failure, so the same card comes back and its answer can be revealed again.
		RatingButton(trainer, "1").performClick();
		Touch(trainer.findViewById(R.id.trainer_web2), 100, 100);
		assertTrue(Shown(trainer, R.id.trainer_web2).contains("<h2>ele/ela vai </h2>"));

		// An empty drill goes straight to the no-more-cards dialog, and its negative button closes
		// the trainer.
		trainer = Open(Drill()).get();
		Press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(trainer.getString(R.string.dialog_no_more_cards), Message());
		Press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(trainer.isFinishing());
	}

	/** what the trainer's engine for the language said last */
	private static String Spoken(ActivityTrainer trainer, String language) {
		// mTts maps a language code to a TtsHelper, which holds the platform TextToSpeech in a
		// field of the same name; both are read by reflection.
		Map<String, TtsHelper> engines = ReflectionHelpers.getField(trainer, "mTts");
		TextToSpeech tts = ReflectionHelpers.getField(engines.get(language), "mTts");
		return shadowOf(tts).getLastSpokenText();
	}

	@Test
	public void speechReadsBothSidesAndFlingShowsCardInfo() {
		ActivityTrainer trainer = Open(Drill("comer,Preterite,4")).get();
		Press(DialogInterface.BUTTON_POSITIVE);
		// Showing the question speaks the Portuguese verb followed by the person and the tense;
		// tapping the answer speaks the conjugated form.
		assertEquals("comer.  nós Pretérito perfeito", Spoken(trainer, "pt"));
		Touch(trainer.findViewById(R.id.trainer_web2), 100, 100);
		assertEquals("nós comemos  ", Spoken(trainer, "pt"));

		trainer = Open(Drill("comer,Translation,")).get();
		Press(DialogInterface.BUTTON_POSITIVE);
		Touch(trainer.findViewById(R.id.trainer_web2), 100, 100);
		// A translation card speaks its answer through the English engine.
		assertEquals("to eat", Spoken(trainer, "en"));

		Touch(trainer.findViewById(R.id.trainer_web1), 400, 100);
		// Swiping the question side opens the card info, which for a fresh card reads "new card".
		assertEquals("new card", Message());
	}

	@Test
	public void missingVoiceOffersInstallAndDisable() {
		ActivityController<ActivityTrainer> controller = Open(Drill("falar,Present,1"));
		ActivityTrainer trainer = controller.get();
		Map<String, TtsHelper> engines = ReflectionHelpers.getField(trainer, "mTts");
		// Only English is made available, so the English engine starts without a dialog and the
		// first-ever dialog stays the latest.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
		engines.get("en").onInit(TextToSpeech.SUCCESS);
		assertEquals(trainer.getString(R.string.dialog_first_ever), Message());

		engines.get("pt").onInit(TextToSpeech.SUCCESS);
		// Portuguese fails its init, and the error dialog carries the language code in brackets.
		assertEquals(trainer.getString(R.string.error_tts_init) + " [pt]", Message());
		Press(DialogInterface.BUTTON_POSITIVE);
		// The positive button asks the platform to install voice data.
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(trainer).getNextStartedActivity().getAction());
		engines.get("pt").onInit(TextToSpeech.ERROR);
		// After an ERROR init, the negative button turns speech off in the preferences, and after
		// pause and resume the engine map is empty.
		Press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(trainer).getBoolean("Trainer:TTS:Enabled", true));
		controller.pause().resume();
		assertTrue(engines.isEmpty());
	}

	@Test
	public void brokenDrillFileIsReportedAndClosed() throws Exception {
		String path = UpdateHelper.appStorageDir(mContext) + "/Broken";
		new File(path).getParentFile().mkdirs();
		new FileOutputStream(path).write("not a drill".getBytes());
		ActivityTrainer trainer = Open(path).get();
		// A file whose content is not a drill brings an error dialog, and confirming it finishes
		// the trainer.
		assertTrue(Message().startsWith("Cannot load the drill"));
		Press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(trainer.isFinishing());

		// a trainer asked to resume has no drill of its own and closes
		trainer = Robolectric.buildActivity(ActivityTrainer.class, new Intent().setType("@resume@")).create().get();
		assertTrue(trainer.isFinishing());
	}
}

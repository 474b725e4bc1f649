/*
 * Runs one flash-card drill: it reads a saved FlashCardSet from the file named by the intent's
 * type, shows each card's front and back in two WebViews, and writes the set back to the same file
 * on every pause. Control runs onCreate → Hookup → LoadUnit → NextCard → ShowFrontSide. A tap
 * reveals the back, and a rating button runs GradeCard, which regrades the card, reorganizes the
 * set and calls NextCard again. A null or special card from the set becomes a blocking dialog
 * instead of a card. Speech helpers keyed by language start in onResume and stop in onPause.
 */
package org.melrolin.android.trainer_demo_pt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InvalidClassException;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Logger;

import org.melrolin.android.base.FileCache;
import org.melrolin.android.base.FlashCardItem;
import org.melrolin.android.base.FlashCardSet;
import org.melrolin.android.base.PreferenceHelper;
import org.melrolin.android.base.Tracker;
import org.melrolin.android.base.TtsHelper;

public class ActivityTrainer extends Activity {

	private static Logger logger = Logger.getLogger("vocab");

	private String mFilename;
	private Vibrator mVibrator;

	private FlashCardItem mCurrentItem = null;
	private Glue.RenderedCard mCard = null;
	private WebView mWebview1, mWebview2;
	private TextView mTitleViewDrillName, mTitleViewDrillStats;
	private PreferenceHelper mPrefs;
	/**
	 * Time snapshot taken from FlashCardSet.Now() when the unit loads; scheduling, grading and the
	 * title stats all use it rather than the current time.
	 */
	private short mNow;
	private FlashCardSet mUnit; // The unit we are working on.
	private Glue mGlue;
	private Random mRandom;
	private MenuHelper mMenuHelper;

	/**
	 * Speech helpers keyed by language code; Read and ShowCard look them up by language, and a
	 * missing key means that language is not spoken.
	 */
	private HashMap<String, TtsHelper> mTts = new HashMap<String, TtsHelper>(2);

	/**
	 * The window title shows the unit's title and card count, the name view is cleared, and the
	 * stats view shows the cards scheduled at mNow and the count of bad cards.
	 */
	private void UpdateTitle() {
		String nameAndSize = String.format(getString(R.string.header_drill_name), mUnit.Title(), mUnit.NumCards());
		String schedstats = String.format(getString(R.string.header_drill_stats), mUnit.NumCardScheduled(mNow), mUnit.NumCardsBads());
		setTitle(nameAndSize);
		mTitleViewDrillName.setText("");
		mTitleViewDrillStats.setText(schedstats);
	}

	/**
	 * With fatal set, OK closes the whole activity; otherwise the listener is null and the button
	 * only dismisses the dialog.
	 */
	private void Alert(String msg, boolean fatal) {
		logger.warning("Alert " + msg);
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				logger.severe("Possible leak");
				dialog.dismiss();
				ActivityTrainer.this.finish();
			}
		};
		String button = getString(R.string.button_ok);
		(new AlertDialog.Builder(this)).setMessage(msg).setPositiveButton(button, fatal ? l : null).show();
	}

	// Call this only after successfully loading a unit
	private void SaveUnit(String filename) {
		if (mUnit != null) {
			logger.info("SaveCards " + filename);
			try {
				// Failures are reported in a dialog that leaves the activity open, so the drill
				// can go on unsaved.
				FileCache.WriteToFile(filename, mUnit, true, 123, true);
			} catch (Exception e) {
				Alert(String.format(getString(R.string.error_save_drill), e.toString()), false);
			}
		}
	}

	// No delay, then 30 milliseconds on.
	private final static long[] kVibratePattern = { 0, 30 };
	/**
	 * A repeat index of -1 plays the pattern once.
	 */
	private void Vibrate() {
		if (mPrefs.getPreferenceBool("Trainer:View:Vibrate")) {
			mVibrator.vibrate(kVibratePattern, -1);
		}
	}

	private void LoadUnit(String filename) {
		logger.warning("LoadUnit " + filename);
		// Clearing first means a failed read leaves mUnit null, so SaveUnit (run on pause) writes
		// nothing over the file that could not be read.
		mUnit = null;
		try {
			// Each of the three caught failures shows a fatal alert, which closes the activity
			// when dismissed.
			mUnit = (FlashCardSet) FileCache.ReadFromFile(filename, true, true);
		} catch (InvalidClassException ice) {
			Alert(getString(R.string.error_file_version), true);
		} catch (java.lang.ClassNotFoundException cnfe) {
			Alert(String.format(getString(R.string.error_load_drill), cnfe), true);
		} catch (java.io.IOException ioe) {
			Alert(String.format(getString(R.string.error_load_drill), ioe), true);
		}
		if (mUnit != null) {
			mNow = FlashCardSet.Now();
			mMenuHelper.SetUnit(mUnit);
			// True marks the first card of the session for GetNextCard.
			NextCard(true);
		}
	}

	/**
	 * Public so page scripts can call it through the "Activity" interface set up in Hookup; text
	 * in a language with no started helper is silently skipped.
	 */
	public void Read(String lang, String text) {
		logger.info("speak[" + lang + "] [" + text + "]");
		TtsHelper tts = mTts.get(lang);
		if (tts != null)
			tts.Speak(text, mPrefs.getPreferenceInt("Trainer:TTS:Speed"));
	}

	private void ShowCard(boolean showQuestion, boolean showAnswer) {
		String front = showQuestion ? mCard.mFrontHtml : "";
		// While the answer is hidden, the lower view shows the show-answer prompt instead of the
		// back.
		String back = showAnswer ? mCard.mBackHtml : mCard.mShowAnswer;

		// Read the card aloud before painting it.
		if (showAnswer) {
			TtsHelper tts = mTts.get(mCard.mBackLanguage);
			if (tts != null)
				tts.Speak(mCard.mBackVoice, mPrefs.getPreferenceInt("Trainer:TTS:Speed"));
		} else if (!mPrefs.getPreferenceBool("Trainer:TTS:BottomOnly")) {
			TtsHelper tts = mTts.get(mCard.mFrontLanguage);
			if (tts != null)
				tts.Speak(mCard.mFrontVoice, mPrefs.getPreferenceInt("Trainer:TTS:Speed"));
		}

		mWebview1.loadDataWithBaseURL("local://local/", front, "text/html", "utf-8", null);
		mWebview2.loadDataWithBaseURL("local://local/", back, "text/html", "utf-8", null);
	}

	private void ShowBackSide() {
		ShowCard(true, true);
	}

	private void ShowFrontSide() {
		ShowCard(true, false);
	}

	private void GradeCard(byte grade) {
		logger.info("GradeCard: " + grade);
		// Captured before Update, because Update may change the grade and ReorgAfterRegrade needs
		// both the old and the new value.
		byte oldgrade = mCurrentItem.Grade();
		mCurrentItem.Update(mNow, grade, mRandom);

		// Reorganize the set after the grade change.
		mUnit.ReorgAfterRegrade(mCurrentItem, oldgrade, grade);
		NextCard(false);
	}

	/**
	 * Special cards carry codes 100–103 as their grade. The positive button moves to the next card
	 * and the negative one closes the activity; a button whose label stays empty is never added.
	 */
	private void ShowSpecialAlert(FlashCardItem card) {
		DialogInterface.OnClickListener next = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				NextCard(false);
			}
		};
		DialogInterface.OnClickListener prev = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		CharSequence posString = "";
		CharSequence negString = "";
		CharSequence msgString = "";
		// A null card means the set has no more cards, so the only button, OK, is the negative one
		// and closes the activity.
		if (card == null) {
			msgString = getString(R.string.dialog_no_more_cards);
			negString = getText(R.string.button_ok);
		} else {
			switch (card.Grade()) {
			case 100: // retention start
				msgString = String.format(getString(R.string.dialog_retention_start), card.GetPayload());
				posString = getText(R.string.button_ok);
				break;
			case 101: // acquire start
				msgString = getString(R.string.dialog_acquire_start);
				// A payload of 0 skips the dialog and moves straight on.
				if (card.GetPayload() == 0) {
					this.NextCard(false);
					return;
				}
				negString = getText(R.string.button_cancel);
				posString = getText(R.string.button_continue);
				break;
			case 102: // learn ahead start
				msgString = getString(R.string.dialog_learn_ahead_start);	
				negString = getText(R.string.button_cancel);
				posString = getText(R.string.button_continue);
				break;
			case 103: // first ever
				msgString = getString(R.string.dialog_first_ever);
				posString = getText(R.string.button_ok);
				break;
			default:
				msgString = "@UNEXPECTED CASE@";
				negString = getText(R.string.button_ok);
			}
		}

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		// Not cancelable, so the user must press one of the buttons.
		b.setMessage(msgString).setCancelable(false);
		if (!posString.equals("")) {
			b.setPositiveButton(posString, next);
		}
		if (!negString.equals("")) {
			b.setNegativeButton(negString, prev);
		}
		b.show();
	}

	private void NextCard(boolean firstCard) {
		logger.info("NextCard");

		// Fetch the next card from the unit
		mCurrentItem = mUnit.GetNextCard(firstCard, mNow, mRandom);
		// UpdateTitle runs after both branches, so the stats are refreshed after every grade.
		if (mCurrentItem == null || mCurrentItem.IsSpecial()) {
			ShowSpecialAlert(mCurrentItem);
		} else {
			mCard = mGlue.new RenderedCard(mCurrentItem, mPrefs, getString(R.string.show_answer));
			logger.info("NextCard is " + mCard.mKey);

			// Tell which card we are on.
			String[] triple = Glue.IdToTriple(mCard.mKey);
			// Only the first part of the key's triple goes to the menu helper.
			mMenuHelper.SetKey(triple[0]);

			// Always show the front side first.
			ShowFrontSide();
		}
		UpdateTitle();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps grades made so far if the process is later killed.
		SaveUnit(mFilename);
		mGlue.StopTts(mTts);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGlue.StartTts(mTts, mPrefs, "Trainer:TTS:Enabled", this);
	}

	protected void Hookup(PreferenceHelper prefs) {
		logger.info("gui hook up");

		// A fling counts only when the finger moves left by more than 200 pixels: moving from
		// x=500 to x=250 gives dLeft=-250, and -200 > -250, so the card's info string is shown.
		// Any other finished touch is a tap: on the upper view it shows the front again, on the
		// lower view it reveals the back.
		final ActivityTrainer trainer = this;
		View.OnTouchListener listen = new View.OnTouchListener() {
			final GestureDetector gDetector = new GestureDetector(trainer, new GestureDetector.SimpleOnGestureListener() {
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					final int fling_min_dist = -200;
					final int dLeft = (int) (e2.getX() - e1.getX());
					return fling_min_dist > dLeft;
				}
			});

			public boolean onTouch(View v, MotionEvent event) {
				if (gDetector.onTouchEvent(event)) {
					logger.info("fling");
					if (mCurrentItem != null)
						Alert(mCurrentItem.InfoString(FlashCardSet.Now()), false);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					logger.info("tap");
					Vibrate();
					if (v == mWebview1) {
						ShowFrontSide();
					} else {
						ShowBackSide();
					}
				}
				// Returning true keeps every touch away from the WebView's own handling.
				return true;
			}
		};

		// Must run after setContentView, because findViewById searches the loaded layout.
		mTitleViewDrillName = (TextView) findViewById(R.id.drill_name);
		mTitleViewDrillStats = (TextView) findViewById(R.id.drill_stats);

		mWebview1 = (WebView) findViewById(R.id.trainer_web1);
		mWebview1.setOnTouchListener(listen);
		mWebview1.setVerticalScrollBarEnabled(false);
		// Exposes this activity to page scripts under the name "Activity".
		mWebview1.addJavascriptInterface(this, "Activity");
		mWebview1.getSettings().setJavaScriptEnabled(true);

		mWebview2 = (WebView) findViewById(R.id.trainer_web2);
		mWebview2.setOnTouchListener(listen);
		mWebview2.setVerticalScrollBarEnabled(false);
		mWebview2.addJavascriptInterface(this, "Activity");
		mWebview2.getSettings().setJavaScriptEnabled(true);

		logger.info("gui hook up complete");
	}

	/**
	 * The grade comes from the view's tag, which must be a decimal integer string; a non-numeric
	 * tag throws NumberFormatException, and the byte cast keeps only the low 8 bits.
	 */
	public void buttonRating(View v) {
		Vibrate();
		int n = Integer.parseInt((String) v.getTag());
		Tracker.trackEvent("Trainer", "Click", (String) v.getTag());
		logger.info("Grade Clicked " + n);
		GradeCard((byte) n);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker.activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String type = getIntent().getType();
		setTitle("");
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The intent's type is either the marker "@resume@" or the file name of the unit.
		if (type.equals("@resume@")) {
			logger.info("resume trainer for unit: " + mFilename);
			// A new instance holds no unit to resume, so it closes.
			finish();
		} else {
			mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			mFilename = getIntent().getType();
			logger.info("create trainer for unit: " + mFilename);
			mPrefs = ActivityViewPrefs.GetPreferences(this);
			mGlue = Glue.GetSingleton(null, this);
			mMenuHelper = new MenuHelper(this, MenuHelper.ModeTrainer);
			mRandom = new Random();
			// Order matters: the layout must exist before Hookup finds the views, and the views,
			// menu helper and Random must all exist before LoadUnit, because it shows the first
			// card at once.
			setContentView(R.layout.trainer);
			Hookup(mPrefs);
			LoadUnit(mFilename);
			
			// Hide the icon in the titlebar
			ColorDrawable nd = new ColorDrawable (getResources().getColor(android.R.color.transparent));
			// A transparent drawable with zero bounds takes the place of the action-bar icon.
			nd.setBounds(0, 0, 0, 0);
			getActionBar().setIcon(nd);
		}
	}

	// Menu methods
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The same menu helper handles both registration and selection; selection always reports
		// the item as handled.
		super.onCreateOptionsMenu(menu);
		mMenuHelper.Register(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		mMenuHelper.HandleSelection(item);
		return true;
	}
}

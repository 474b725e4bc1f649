/*
 * Shows the conjugation page for the verb named in the intent's type: Glue renders it to HTML,
 * styled by a dark or light stylesheet chosen from preferences, and the page is loaded into a
 * full-screen WebView. When rendering returns null, the content is replaced by a no-results
 * message, which in the demo build is a red button that opens a URL taken from preferences. Page
 * scripts reach ReadWords and ShowTense through the "Activity" interface. The zoom level is saved
 * on each pause and, if the preference allows, restored when the page is rebuilt on resume.
 */
package org.melrolin.android.trainer_demo_pt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.melrolin.android.base.PreferenceHelper;
import org.melrolin.android.base.Tracker;
import org.melrolin.android.base.TtsHelper;
import org.melrolin.android.base.UpdateHelper;

public class ActivityView extends Activity {
	private static Logger logger = Logger.getLogger("conj");

	private String mVerbname;
	private WebView mWebView;
	private PreferenceHelper mPrefs;
	private Glue mGlue;
	private MenuHelper mMenuHelper;
	/**
	 * Speech helpers keyed by language code, started in onResume and stopped in onPause.
	 */
	private Map<String, TtsHelper> mTts = new HashMap<String, TtsHelper>(2);

	/**
	 * Always speaks in the app's language, read from the language string resource.
	 */
	public void ReadWords(String words) {
		logger.info("ReadWords [" + words + "]");
		TtsHelper tts = mTts.get(getString(R.string.language));
		if (tts != null)
			tts.Speak(words, mPrefs.getPreferenceInt("Trainer:TTS:Speed"));
	}

	/**
	 * Only logs the tense it receives.
	 */
	public void ShowTense(String tense) {
		logger.info("ShowTense [" + tense + "]");
	}

	private void HandleUnknownVerb() {
		final ActivityView activity = this;
		// Either widget replaces the WebView as the whole content of the activity.
		if (UpdateHelper.appIsDemoVersion(this)) {
			Button b = new Button(this);
			b.setText(getText(R.string.no_results) + ":\n" +
				mVerbname + "\n\n" +
				getString(R.string.more_verbs_in_pro_version));
			b.setTypeface(Typeface.DEFAULT_BOLD);
			b.setBackgroundColor(0xffcc0000);
			b.setTextAppearance(this, android.R.style.TextAppearance_Large);

			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The URL is read at click time, so a preference change after the button is
					// built still applies.
					String url = mPrefs.getStringPreference("Ad:Misc:Url");       
					UpdateHelper.launchUrlApp(activity, url);
				}
			});

			setContentView(b);
		} else {
			TextView  t = new TextView(this);
			t.setText(getText(R.string.no_results) + ":\n" + mVerbname);
			t.setTypeface(Typeface.DEFAULT_BOLD);
			t.setTextAppearance(this, android.R.style.TextAppearance_Large);
			setContentView(t);
		}
	}

	/**
	 * Runs on every resume, so the page is rebuilt each time the activity returns to the
	 * foreground.
	 */
	private void UpdateView() {
		long t0 = System.currentTimeMillis();
		String back = mPrefs.getStringPreference("View:Misc:Background");

		// Any background value other than "dark" selects the light stylesheet.
		String css = back.equals("dark") ?
				"file:///android_asset/view_dark.css" :
				"file:///android_asset/view_lite.css";

		String html = mGlue.renderVerbHtml(mVerbname, css, mPrefs);
		long t1 = System.currentTimeMillis();
		logger.info("page generation took " + (t1-t0) + "ms");
		// A null result means the verb could not be rendered, and nothing below runs.
		if (null == html) {
			HandleUnknownVerb();
			return;
		}

		if (back.equals("dark")) {
			mWebView.setBackgroundColor(0xff000000);
		} else {
			mWebView.setBackgroundColor(0xffeeeeee);
		}

		// Page scripts reach this activity under the name "Activity".
		mWebView.addJavascriptInterface(this, "Activity");
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setPadding(0, 0, 0, 0);

		WebSettings webSettings = mWebView.getSettings(); 
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		// load the generated html.
		mWebView.loadDataWithBaseURL("local://local/",
			html, "text/html", "utf-8", null);
		// setInitialScale takes a percentage, the same unit that onPause stores.
		if (mPrefs.getPreferenceBool("View:Misc:RememberScale")) {
			int savedzoom = mPrefs.getPreferenceInt("View:Misc:SavedScale");
			mWebView.setInitialScale(savedzoom);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UpdateView();
		mGlue.StartTts(mTts, mPrefs, "View:Misc:UseTTS", this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scale is stored as a percentage that drops any fraction: 1.25 becomes 125, and 1.234
		// becomes 123. It is saved on every pause, even when RememberScale is off.
		int savedzoom = (int) (100 * mWebView.getScale());
		mPrefs.setIntPreference("View:Misc:SavedScale", savedzoom);
		mGlue.StopTts(mTts);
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
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		Intent intent = getIntent();
		// The intent's type field carries the verb's name.
		mVerbname = intent.getType();
		logger.info("activity view " + intent.getAction() + " " + mVerbname);

		Tracker.setContext(this);
		Tracker.trackEvent("View", "Verb-"+getString(R.string.language), mVerbname);

		mPrefs = ActivityViewPrefs.GetPreferences(this);		
		mGlue = Glue.GetSingleton(null, this);
		mMenuHelper = new MenuHelper(this, MenuHelper.ModeExplorer);

		mWebView = new WebView(this);
		setContentView(mWebView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		logger.warning("key pressed " + keyCode);
		// Zoom keys change the page's zoom directly; every other key goes to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_ZOOM_IN == keyCode) {
		  mWebView.zoomIn();
		  consumed = true;
		} else if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_ZOOM_OUT == keyCode) {
		  mWebView.zoomOut();
		  consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	/**
	 * Fills the parent in both dimensions with weight frac, so children of a LinearLayout share
	 * space in proportion to their weights.
	 */
	private static LinearLayout.LayoutParams Fraction(float frac) {
		return new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT, 
			frac);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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

/*
 * Runs the startup screen. onCreate loads preferences, applies the configured log level, starts
 * tracking and runs update and expiry checks, which may end setup early. It then makes sure the
 * app storage directory exists and, if so, loads the Glue singleton on a background task while a
 * progress bar advances with each callback from the load. When loading ends it either moves on to
 * the browse activity after at least one second or shows the buttons. The other button handlers
 * open links, the rating page and mail.
 */
package org.melrolin.android.trainer_demo_pt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.melrolin.android.base.BaseActivityAbout;
import org.melrolin.android.base.PreferenceHelper;
import org.melrolin.android.base.Tracker;
import org.melrolin.android.base.UpdateHelper;

public class ActivitySplash extends Activity {
  private static Logger logger = Logger.getLogger("base");
  private Random mGenerator;
  private Glue mGlue;
  private PreferenceHelper mPrefs;
  /**
   * Set by onPause and never cleared, so once the screen has been paused the automatic continue is
   * replaced by showing the buttons.
   */
  private boolean mWasInterrupted = false;


  /**
   * The message resource is used as a format only when arg is given, otherwise shown as is; OK
   * just dismisses the dialog.
   */
  private static void Alert(Activity activity, int id, String arg) {
    String strOK = activity.getString(R.string.button_ok);

    String strMsg = activity.getString(id);
    if (arg != null) {
      strMsg = String.format(strMsg, arg);
    }
        
    new AlertDialog.Builder(activity)
      .setMessage(strMsg)
      .setPositiveButton(strOK, null)
      .show();
  }
  
  public void buttonMoreApps(View w) {
    Tracker.trackEvent("Splash", "Click", "MoreApps");
    String url = mPrefs.getStringPreference("Ad:Misc:Url");
    // Only the text before the first '@' is opened, e.g. "x@y" opens "x"; without an '@' the whole
    // string is used.
    String[] parts = url.split("@");
    UpdateHelper.launchUrlApp(this, parts[0]);
  }

  public void buttonAppFAQ(View w) {
    Tracker.trackEvent("Splash", "Click", "FAQ");
    String url = this.getString(R.string.app_url);
    UpdateHelper.launchUrlApp(this, url);
  }

  public void buttonRateApp(View w) {
    Tracker.trackEvent("Splash", "Click", "RateApp");
    UpdateHelper.launchUrlApp(this, "market://details?id=" + getPackageName());
  }


  public void buttonSuggestions(View w) {
    Tracker.trackEvent("Splash", "Click", "Suggestion");
    // url and activity are final so the click listener below can capture them; mail opens only if
    // the user confirms.
    final String url = BaseActivityAbout.MakeEmailUrl(mPrefs, this, getString(R.string.app_name));

    final Activity activity = this;
    DialogInterface.OnClickListener likeIt = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        UpdateHelper.launchUrlApp(activity, url);
      }
    };
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.button_suggestions));
    builder.setPositiveButton(this.getString(R.string.button_ok), likeIt);
    builder.setNegativeButton(this.getString(R.string.button_cancel), null);
    builder.show();

  }
  
  private void ContinueToMainActivity() {
    UpdateHelper.launchActivityWithType(this, "ActivityBrowse", "");
    // Finishing removes the splash from the back stack, so Back from the browse screen does not
    // return here.
    this.finish();
  }
  
  public void buttonContinue(View w) {
    Tracker.trackEvent("Splash", "Click", "Continue");
    ContinueToMainActivity();
  }
  
  public void buttonTellFriend(View w) {
    Tracker.trackEvent("Splash", "Click", "TellFriend");
    String url = BaseActivityAbout.MakeTellUrl(mPrefs, this, getString(R.string.app_name));
    UpdateHelper.launchUrlApp(this, url);
  }

  /**
   * Hook for subclasses, called after the layout is set; here it only logs.
   */
  protected void Hookup(PreferenceHelper prefs) {
    logger.info("gui hook up");
  }

  protected void Initialization() {
    Button buttonContinue = (Button) findViewById(R.id.splash_continue);
    ProgressBar bar = (ProgressBar) findViewById(R.id.splash_progress);

    File dirAll = new File(UpdateHelper.appStorageDir(this));
    if (! dirAll.exists()) {
      logger.info("create directory " + dirAll);
      dirAll.mkdirs();
    }
    logger.info("actual path is " + dirAll.getAbsolutePath());

    // Checked again because mkdirs can fail; without the directory the load is never started and
    // only the error dialog remains.
    if (! dirAll.exists()) {
      buttonContinue.setVisibility(View.GONE);
      bar.setVisibility(View.GONE);
      Alert(this, R.string.error_sd_card, null);
      return;
    }    

    new InitStartup(bar, buttonContinue).execute();
  }

  private class InitStartup extends AsyncTask<Void, Void, Void> {
    
    private final View mAlternative;
    private final ProgressBar mProgress;
    /**
     * Progress step per callback; with the ProgressBar default maximum of 100, 25 callbacks fill
     * the bar.
     */
    private final int mInc = 4;
    private int mCurr = 0;
    /**
     * Set when the task is created, so the one-second minimum counts from the start of loading.
     */
    private final long mStart = System.currentTimeMillis();
    
    public InitStartup(ProgressBar progress, View alternative) {
      mProgress = progress;
      mAlternative = alternative;
    }

    @Override
    protected void onPreExecute() {
      mAlternative.setVisibility(View.GONE);
      mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected Void doInBackground(Void... params) {
      Runnable run = new Runnable() {
        @Override
        public void run() {
          // publishProgress may be called from the loading thread; AsyncTask delivers
          // onProgressUpdate on the UI thread.
          publishProgress();          
        }
      };    

      long start = System.currentTimeMillis();
      // Glue calls run as loading advances; the result is stored in the activity's field from this
      // background thread.
      mGlue = Glue.GetSingleton(run, ActivitySplash.this);
      long stop = System.currentTimeMillis();
      Tracker.trackTiming("Splash", "Startup", "LoadDb", stop - start);
      
      return null;
    }

    @Override
    protected void onProgressUpdate(Void... progress ) {
      mCurr += mInc;
      mProgress.setProgress(mCurr);
    }

    @Override
    protected void onPostExecute(Void empty) {
      
      // Continue automatically after a short delay, unless the activity
      // was paused in the meantime; then show the buttons instead.
      if (mPrefs.getPreferenceBool("Debug:Misc:SkipSplash")) {
        long stop = System.currentTimeMillis();
        // Pads the total splash time to one second, e.g. a 300 ms load waits 700 ms, while a 1500
        // ms load gives -500, which is clamped to 0.
        long sleep = mStart - stop + 1000; // 1s minimum
        if (sleep < 0) sleep = 0;
        // Created in onPostExecute on the UI thread, so the delayed runnable runs there too.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (mWasInterrupted) {
              mAlternative.setVisibility(View.VISIBLE);
              mProgress.setVisibility(View.GONE);
            } else {
              ContinueToMainActivity();
            }
          }
        }, sleep);
        return;
      }

      // Without the skip preference the user always continues through the buttons.
      mAlternative.setVisibility(View.VISIBLE);
      mProgress.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    mWasInterrupted = true;
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    Tracker.activityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    Tracker.activityStop( this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    mPrefs = ActivityViewPrefs.GetPreferences(this);

    // Set up log levels.
    String strLevel = mPrefs.getStringPreference("Debug:Misc:LogLevel");
    // Level.parse accepts names such as INFO or numeric values and throws on anything else.
    Level level = Level.parse(strLevel);
    Logger lcommon = Logger.getLogger("conj");
    // The parent of a top-level name such as "conj" is the root logger, so this level reaches
    // every logger without its own level, including "base" and "train".
    lcommon.getParent().setLevel(level);

    Tracker.initTracker(mPrefs, this);
    
    boolean shouldReturn = UpdateHelper.startupChecks(
        this, mPrefs, 
        getString(R.string.update_available), getString(R.string.expired),
        getString(R.string.button_ok));
    // When the checks ask for it, setup stops here and no layout is set.
    if (shouldReturn) return;

    setContentView(R.layout.splash);

    Hookup(mPrefs);

    Initialization();
  }

}

/*
 * Shows an about screen with a device and version report and offers buttons that open a list of
 * other apps, a FAQ page, the store rating page, a prefilled support email or a tell-a-friend
 * email. GetStandardInfo builds a multi-line report from the app version, the stored latest
 * version, the package, the locale and Build fields. That same report fills the info view in
 * Hookup and is appended to the support email body by MakeEmailUrl. onCreate must create mPrefs
 * and mGlue before Hookup runs, because both the report and the extra-info view read them.
 */
package org.melrolin.android.trainer_demo_pt;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.logging.Logger;

import org.melrolin.android.base.PreferenceHelper;
import org.melrolin.android.base.Tracker;
import org.melrolin.android.base.UpdateHelper;

public class ActivityAbout extends Activity {

  private static Logger logger = Logger.getLogger ("base");
  
  private Glue mGlue;
  private PreferenceHelper mPrefs;
  
  
  protected String getPhoneInfo () {
    // Five Build fields joined by commas in a fixed order, giving the report's Phone line.
    String config = Build.MANUFACTURER + "," + Build.MODEL + "," + Build.PRODUCT + "," + Build.DEVICE + "," + Build.BRAND; 
    return config;
  }
  
  protected String getOSInfo () {
    String running = Build.DISPLAY + "," + Build.USER + "," + Build.TAGS;
    return running;
  }
  protected String getOSVersionInfo () {
    String running = Build.VERSION.CODENAME + "," + Build.ID + "," + Build.VERSION.INCREMENTAL + "," + Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT;
    return running;
  }
  
  
  protected String getTTSInfo () {
    // Reads the default text-to-speech engine from secure settings through the content resolver;
    // if the setting is absent the report shows the text null.
    String running = Settings.Secure.getString (this.getContentResolver (), Settings.Secure.TTS_DEFAULT_SYNTH);
    return running;
  }
  
  public String GetStandardInfo () {
    String info = "";
    info += "This version: " + UpdateHelper.appVersionCode (this) + " (" + UpdateHelper.appVersionName (this) + ") \n";
    // Shows whatever LatestVersion preference value is stored at the moment the report is built.
    info += "Latest version: " + mPrefs.getStringPreference ("Debug:Misc:LatestVersion") + "\n";
    info += "Package: " + this.getPackageName () + "\n";
    info += "Locale: " + UpdateHelper.getPhoneCountry (this) + " " + UpdateHelper.getPhoneLanguage (this) + " " + this.getString (R.string.resource_language) + "\n";

    // Device and runtime lines share one try block: if any call throws, the lines already added
    // stay and a problem marker replaces the rest.
    try {
      // Total heap held by the runtime in kilobytes, e.g. 8388608 bytes prints as 8192k.
      info += "Memory: " + (Runtime.getRuntime ().totalMemory () / 1024) + "k\n";
      info += "Phone: " + getPhoneInfo () + "\n";
      info += "CPU: " + Build.BOARD + "," + Build.CPU_ABI + "\n";    
      info += "OS1: " + getOSInfo () + "\n";
      info += "OS2: " + getOSVersionInfo () + "\n";
      info += "TTS: " + getTTSInfo () + "\n";
    }
    catch (Exception e) {
      info += "\n\nPROBLEMS RETRIEVING CONFIG";
    }

    // The debug warning is added even after the problem marker, so a failed report from a debug
    // build still carries it.
    if (UpdateHelper.appIsDebuggable (this)) { 
      info += "\n\nWARNING: DEBUG VERSION";
    }
    info += "\n";
    
        
    return info;
  }

  public String MakeEmailUrl (String title) {
    String info = GetStandardInfo ();    
    
    // The support address comes from preferences; subject and body are URL-encoded into its query,
    // and the device report follows a marker asking the user to keep it.
    return mPrefs.getStringPreference ("Debug:Misc:UrlEmail") + "?subject=" + Uri.encode (title, "UTF-8") + 
    "&body=" + Uri.encode ("YOUR MESSAGE HERE\n\n[Press back-button to cancel this email]" +
    "\n\nDO NOT DELETE INFO BELOW:\n\n" + info + "\n[Press back-button to cancel this email]\n", "UTF-8");
    
  }

  public String MakeTellUrl (String title) {
    String market = "https://market.android.com/details?id=" + this.getPackageName ();
    return  "mailto:?subject=" + Uri.encode (title, "UTF-8") + 
            "&body=" + Uri.encode ("Found this great app for my android phone\n" + 
            							"link: " + market);

  }
    
  public void buttonMoreApps (View view) {
    Tracker.trackEvent ("About", "Click", "MoreApps");    
    
    // The preference may hold several parts joined by @; only the text before the first @ is
    // opened, e.g. a stored value a@b opens a, and a value without @ opens in full.
    UpdateHelper.launchUrlApp (this, mPrefs.getStringPreference ("Ad:Misc:Url").split ("@") [0]);
  }

  public void buttonAppFAQ (View view) {
    Tracker.trackEvent ("About", "Click", "FAQ");

    String url = this.getString (R.string.app_url);
    UpdateHelper.launchUrlApp (this, url);
  }

  public void buttonRateApp (View view) {
    Tracker.trackEvent ("About", "Click", "RateApp");

    String url = "market://details?id=" + getPackageName ();
    UpdateHelper.launchUrlApp (this, url);
  }

  public void buttonSuggestions (View view) {
    Tracker.trackEvent ("About", "Click", "Suggestion");
    
    String suggUrl = MakeEmailUrl (this.getString (R.string.app_name));
    UpdateHelper.launchUrlApp (this, suggUrl);
  }  
  
  public void buttonTellFriend (View view) {
	  
	    // Logged under the Splash category rather than About, so these clicks are counted together
	    // with the splash screen's.
	    Tracker.trackEvent ("Splash", "Click", "TellFriend");

	    String suggUrl = MakeTellUrl (this.getString (R.string.app_name));
	    UpdateHelper.launchUrlApp (this, suggUrl);
	  
  }
    
  
  protected void Hookup (PreferenceHelper prefs) {
    logger.info ("gui hook up");
   
    TextView infoView = (TextView) this.findViewById (R.id.about_info);
    // Needs setContentView to have run first, otherwise findViewById returns null and this line
    // throws.
    infoView.setText (GetStandardInfo ());    
    
    TextView extraView = (TextView) this.findViewById (R.id.about_extra);
    extraView.setText (mGlue.GetExtraAboutInfo ());    
    
      
  }

  @Override
  protected void onStart () {
    super.onStart ();
    Tracker.activityStart (this);
  }
  
  @Override
  protected void onStop () {
    super.onStop ();
    Tracker.activityStop (this);
  }


  
  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    this.requestWindowFeature (Window.FEATURE_NO_TITLE);
    
    logger.info ("@@ activity about");
    Tracker.setContext (this);

    // Asks the runtime for a garbage collection before the screen loads; the runtime is free to
    // ignore it.
    System.gc ();
    
    mPrefs = new PreferenceHelper (this);
    mGlue = Glue.GetSingleton (null, this);
    
    // Preferences are initialised before the update refresh and before Hookup builds the report
    // that reads them.
    mPrefs.MaybeInitPrefs ();

    UpdateHelper.refreshUpdateInfoBackground (this, mPrefs, true);
        

    setContentView (R.layout.about);
    
    Hookup (mPrefs);
    
  
  }

  
}

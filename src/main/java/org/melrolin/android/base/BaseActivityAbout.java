/*
 * Builds diagnostic text about the app, device and OS from Build fields, a system setting and
 * UpdateHelper, and wraps it into mailto-style and store URLs. GetStandardInfo assembles a
 * newline-separated report. MakeEmailUrl embeds that report in an email body sent to an address
 * taken from a stored preference. MakeTellUrl embeds a store link whose form isKindle chooses.
 */
package org.melrolin.android.base;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.logging.Logger;

public class BaseActivityAbout {
	private static Logger logger = Logger.getLogger("base");

	/**
	 * get basic phone specific information
	 */
	protected static String getPhoneInfo() {
		// Fields are joined with commas and no spaces, so each category prints as a single line in
		// the report.
		String info = Build.MANUFACTURER + "," + Build.MODEL + "," +
					  Build.PRODUCT + "," + Build.DEVICE + "," + Build.BRAND;
		return info;
	}
	/**
	 * get basic os specific information
	 */
	protected static String getOSInfo() {
		String info = Build.DISPLAY + "," + Build.USER + "," + Build.TAGS;
		return info;
	}
	/**
	 * get basic os version specific information
	 */
	protected static String getOSVersionInfo() {
		String info = Build.VERSION.CODENAME + "," + Build.ID + "," +
					  Build.VERSION.INCREMENTAL + "," + Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT;
		return info;
	}
	/**
	 * get the text-to-speech engine
	 */
	protected static String getTTSInfo(Context ctx) {
		// The setting is read by its raw key; when it is absent the call yields null, which the
		// report prints as the text null.
		return Settings.Secure.getString(ctx.getContentResolver(), "tts_default_synth");
	}
	public static boolean isKindle() {
	    // This is an exact, case-sensitive match, and it decides which store address both Make*Url
	    // methods return.
	    return Build.MANUFACTURER.equals("Amazon");
	}
	public static String GetStandardInfo(PreferenceHelper prefs, Context ctx) {
		// get version, phone information, language, tts
		String text = "This version: " + UpdateHelper.appVersionCode(ctx) + " (" + UpdateHelper.appVersionName(ctx) + ") \n";
        text += "Latest version: " + prefs.getStringPreference("Debug:Misc:LatestVersion") + "\n";
        text += "Package: " + ctx.getPackageName() + "\n";
        text += "Locale: " + UpdateHelper.getPhoneCountry(ctx) + " " + UpdateHelper.getPhoneLanguage(ctx) + "\n";
		// Any exception from here on appends the problem marker and skips the remaining lines,
		// while lines already added stay in the text.
		try {
			// totalMemory is the heap the runtime currently holds, divided by 1024 for kilobytes,
			// e.g. 8388608 bytes prints as 8192k.
			long max_memory = Runtime.getRuntime().totalMemory() / 1024;
			text += "Memory: " + max_memory + "k\n";
			text += "Phone: " + getPhoneInfo() + "\n";
			text += "CPU: " + Build.BOARD + "," + Build.CPU_ABI + "\n";
			text += "OS1: " + getOSInfo() + "\n";
			text += "OS2: " + getOSVersionInfo() + "\n";
			text += "TTS: " + getTTSInfo(ctx) + "\n";
		} catch (Exception e) {
			text += "\n\nPROBLEMS RETRIEVING CONFIG";			
		}
		if (UpdateHelper.appIsDebuggable(ctx)) text += "\n\nWARNING: DEBUG VERSION";
		text += "\n";
		return text;		
	}
	public static String MakeEmailUrl(final PreferenceHelper prefs, final Context ctx, final String subject) {
		String info = GetStandardInfo(prefs, ctx);
		// url to invoke with info filled in in body
		String emailUrl = prefs.getStringPreference("Debug:Misc:UrlEmail");
		// Subject and body are percent-encoded separately so spaces and newlines survive inside
		// the query, e.g. a space becomes %20.
		String url = emailUrl + "?subject=" + android.net.Uri.encode(subject, "UTF-8");
		url += "&body=" + android.net.Uri.encode("YOUR MESSAGE HERE\n\n" +
				"[Press back-button to cancel this email]\n\n" +
				"DO NOT DELETE INFO BELOW:\n\n" + info +
				"\n[Press back-button to cancel this email]\n", "UTF-8");
		return url;
	}
	public static String MakeMarketUrl(Context ctx) {
	    String package_name = ctx.getPackageName();
	    if ( isKindle() ) {
	        return "http://www.amazon.com/gp/mas/dl/android?p="+package_name;
	    } else {
	        return "https://market.android.com/details?id="+package_name;
	    }
	}
    public static String MakeMarketUrlShort(Context ctx) {
        String package_name = ctx.getPackageName();
        if ( isKindle() ) {
            return "http://www.amazon.com/gp/mas/dl/android?p="+package_name;
        } else {
            // The short form uses the market: scheme instead of the web address that MakeMarketUrl
            // returns.
            return "market://details?id="+package_name;
        }
    }
    public static String MakeTellUrl(final PreferenceHelper prefs, final Context ctx, final String subject) {
		String url = MakeMarketUrl(ctx) ;
		
		// No recipient is set, so the user chooses who to tell, and the body carries the web link
		// from MakeMarketUrl.
		String text = "mailto:?subject=" + android.net.Uri.encode(subject, "UTF-8");
		text += "&body=" + android.net.Uri.encode("Found this great app for my android phone" + 
				"\n" + "link: " + url);
		return text;
	}
}

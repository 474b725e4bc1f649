/*
 * Reports usage and device information to Google Analytics through EasyTracker, wrapping its
 * event, timing and activity lifecycle calls in static helpers. initTracker is the entry point:
 * unless the stored disable flag is set, it hands over the context, sets five custom dimensions
 * and then, when preferences are given, runs the install/update, usage-count and device-property
 * reports in that order. Those report methods keep their own small state in PreferenceHelper under
 * Debug:Track keys, so each initTracker call bumps the invocation count and a version change is
 * reported only once.
 */
package org.melrolin.android.base;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.logging.Logger;

public class Tracker {

    private static Logger logger = Logger.getLogger("base");

    /**
     * Sends one Settings event per device property, each with value 0; the SDK level becomes text
     * by concatenating it with an empty string.
     */
    static void DeviceStats(PreferenceHelper preferences, Context ctxt) {

        String country = UpdateHelper.getPhoneCountry(ctxt);
        String language = UpdateHelper.getPhoneLanguage(ctxt);

        trackEvent("Settings", "Country", country);
        trackEvent("Settings", "Lang", language);
        trackEvent("Settings", "Phone", android.os.Build.MODEL);
        trackEvent("Settings", "Board", android.os.Build.BOARD);
        trackEvent("Settings", "CpuAbi", android.os.Build.CPU_ABI);

        trackEvent("Settings", "OS", android.os.Build.ID);
        trackEvent("Settings", "SDK", android.os.Build.VERSION.RELEASE);
        trackEvent("Settings", "SDK_INT", "" + android.os.Build.VERSION.SDK_INT);

        // The default text-to-speech engine is read from the secure settings table and reported as
        // its own event.
        String tts = Settings.Secure.getString(ctxt.getContentResolver(), "tts_default_synth");

        trackEvent("Settings", "TTS", tts, 0);
    }

    /**
     * Keeps a running invocation count: a stored 4 becomes 5, is written back as text, and 5 is
     * sent as the event value with no label.
     */
    static void FrequentUserStats(PreferenceHelper preferences) {
        String trackerKeyInvoCount = "Debug:Track:Invocations";
        int invocs = preferences.getPreferenceInt(trackerKeyInvoCount);
        invocs += 1;
        preferences.setStringPreference(trackerKeyInvoCount, Integer.toString(invocs));

        trackEvent("Usage", "Count", null, invocs);
    }

    static void InstallAndUpdateStats(PreferenceHelper preferences, Context ctxt) {
        final String trackerKeyVersion = "Debug:Track:Version";

        String old_version = preferences.getStringPreference(trackerKeyVersion);
        String new_version = UpdateHelper.appVersionName(ctxt);

        // Nothing is reported while the stored version matches the running one; an empty stored
        // version counts as a fresh install and any other difference as an update, and the new
        // version is then saved so the event fires once per change.
        if (!old_version.equals(new_version)) {
            logger.warning("new version: " + new_version + " last version: " + old_version);

            if (old_version.equals("")) {
                trackEvent("Install", "New", new_version);
            } else {
                trackEvent("Install", "Update", new_version);
            }

            preferences.setStringPreference(trackerKeyVersion, new_version);
        }
    }

    /** hands the context to the tracker. */
    public static void setContext(Context ctxt) {

        EasyTracker.getInstance().setContext(ctxt);

    }

    public static void initTracker(PreferenceHelper preferences, Context ctxt) {

        // A null preferences object cannot disable tracking; it only skips the three report steps
        // at the end.
        if (preferences != null && preferences.getPreferenceBool("Debug:Track:Disable")) {

            return; // disable tracker

        }

        // The context is handed over before any EasyTracker.getTracker call below.
        setContext(ctxt);

        String country = UpdateHelper.getPhoneCountry(ctxt);
        String language = UpdateHelper.getPhoneLanguage(ctxt);

        EasyTracker.getTracker().setCustomDimension(1, "" + Build.VERSION.SDK_INT);
        EasyTracker.getTracker().setCustomDimension(2, language);
        EasyTracker.getTracker().setCustomDimension(3, Build.MODEL);
        EasyTracker.getTracker().setCustomDimension(4, country);

        String pkg_name = ctxt.getPackageName();
        // The brand is the package name after its last dot, so a.b.c gives c; with no dot
        // lastIndexOf returns -1 and the whole name is used.
        int dot = pkg_name.lastIndexOf(".");
        String brand = pkg_name.substring(dot + 1);
        EasyTracker.getTracker().setCustomDimension(5, brand);

        if (preferences != null) {
            InstallAndUpdateStats(preferences, ctxt);
            FrequentUserStats(preferences);
            DeviceStats(preferences, ctxt);
        }

    }

    /** track an event with a value */
    public static void trackEvent(String type, String value, String extra, long cnt) {

        EasyTracker.getTracker().sendEvent(type, value, extra, cnt);
    }

    /** track an event without a value */
    public static void trackEvent(String type, String value, String extra) {

        trackEvent(type, value, extra, 0l);
    }

    /**
     * The arguments are reordered so that cnt goes second, right after the category.
     */
    public static void trackTiming(String type, String value, String extra, long cnt) {

        EasyTracker.getTracker().sendTiming(type, cnt, value, extra);
    }

    /** call this in your Activity#onStart method. */
    public static void activityStart(Activity ctxt) {
        EasyTracker.getInstance().activityStart(ctxt);
    }

    /** call this in your Activity#onStop method. */
    public static void activityStop(Activity ctxt) {
        EasyTracker.getInstance().activityStop(ctxt);
    }

}

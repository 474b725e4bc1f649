/*
 * Launches intents, reads package and locale details, and keeps remote update information in
 * preferences. On startup, startupChecks starts a background thread that, at most weekly unless
 * forced, downloads a key/value text file from a URL built from a stored prefix, the package name,
 * the phone language and the version code, and writes each line into PreferenceHelper. The update
 * and expiration checks then only read those preferences (LatestVersion, Expired, UrlMarket) and
 * show dialogs whose positive button opens the market URL and finishes the activity. Because the
 * fetch runs concurrently, the checks in the same startupChecks call may still see values from an
 * earlier fetch.
 */
package org.melrolin.android.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateHelper {
    static private Logger logger = Logger.getLogger("base");

    /**
     * Any exception from startActivity, such as no matching activity, is logged and swallowed, so
     * callers never see a launch failure.
     */
    public static void launchIntend(Activity ctxt, Intent in) {
        try {
            ctxt.startActivity(in);
        } catch (Exception x) {
            logger.severe("could not launch: " + in.toString() + " error: " + x.toString());
        }

    }

    public static void launchUrlApp(Activity ctxt, String url) {
        logger.info("launching app: " + url);

        Uri uri = Uri.parse(url);

        launchIntend(ctxt, new Intent(Intent.ACTION_VIEW, uri));
    }

    /** this uses the mime-type/content-type for specifying the intent */
    public static void launchActivityWithType(Activity ctxt, String className, String mimeType) {
        // The class name is relative to the app package: className Main in package a.b targets
        // a.b.Main, with only a MIME type set and no data.
        String package_name = ctxt.getPackageName();

        launchIntend(ctxt, new Intent().setClassName(package_name, package_name + "." + className).setType(mimeType));

    }

    /** specify the data uri in the intent */
    public static void launchActivityWithData(Activity ctxt, String className, String uri) {
        String package_name = ctxt.getPackageName();

        launchIntend(ctxt, new Intent().setClassName(package_name, package_name + "." + className).setData(Uri.parse(uri)));

    }

    /**
     * Flags 0 requests no extra package details; if the lookup throws, the error is logged and
     * null is returned, and the assert fires only when assertions are enabled.
     */
    public static PackageInfo appPackageInfo(Context ctxt) {
        PackageInfo pkg_info = null;

        try {
            pkg_info = ctxt.getPackageManager().getPackageInfo(ctxt.getPackageName(), 0);

        } catch (Exception e) {
            logger.warning("bad package info " + e.toString());
            assert false;
        }
        return pkg_info;
    }

    /**
     * Checks run in order, so _demo wins over _pro and kana_lite is matched before the broader
     * kana; indexOf > 0 ignores a match at position 0, and a name matching nothing stays true. For
     * example x.kana_lite gives true and x.kana gives false.
     */
    public static boolean appIsDemoVersion(Context ctxt) {
        String package_name = ctxt.getPackageName();
        boolean demo_version = true;

        if (package_name.indexOf("_demo") > 0) {
            demo_version = true;
        } else if (package_name.indexOf("_pro") > 0) {
            demo_version = false;
        } else if (package_name.indexOf("conjugator_es") > 0 || package_name.indexOf("kana_lite") > 0) {
            demo_version = true;
        } else if (package_name.indexOf("kana") > 0) {
            demo_version = false;
        } else {
            assert false;
        }

        return demo_version;
    }

    public static boolean appIsDebuggable(Context ctxt) {
        PackageInfo pkg_info = appPackageInfo(ctxt);
        boolean is_debug = (pkg_info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        return is_debug;
    }

    public static int appVersionCode(Context ctxt) {
        PackageInfo pkg_info = appPackageInfo(ctxt);

        return pkg_info.versionCode;
    }

    /**
     * Takes the text after the last dot of the version name, so 1.2.beta gives beta; a name with
     * no dot is returned whole.
     */
    public static String appVersionFlavor(Context ctxt) {
        String version_name = appVersionName(ctxt);

        int dot = version_name.lastIndexOf(".");

        String flavor = version_name.substring(dot + 1);

        return flavor;
    }

    public static String appVersionName(Context ctxt) {
        PackageInfo pkg_info = appPackageInfo(ctxt);

        return pkg_info.versionName;
    }

    public static String getPhoneLanguage(Context ctxt) {
        String language = ctxt.getResources().getConfiguration().locale.getLanguage().toLowerCase();

        return language;
    }

    public static String getPhoneCountry(Context ctxt) {
        final String country = ctxt.getResources().getConfiguration().locale.getCountry().toLowerCase();

        return country;
    }

    /**
     * Joins version name and lowercased country, e.g. 1.2 and US give 1.2-us.
     */
    public static String getConfigInfo(Context ctxt) {

        final String version = appVersionName(ctxt);
        final String country = getPhoneCountry(ctxt);
        return version + "-" + country;
    }

    /**
     * With both flags set, prefix P, package a.b, language en and version code 12 give
     * P/a.b.en.12; a cleared flag drops its dotted part.
     */
    public static String makeUpdateUrl(Context ctxt, PreferenceHelper prefs, boolean version, boolean language) {
        String vers = "";
        String lang = "";
        if (version)
            vers = "." + appVersionCode(ctxt);

        if (language)
            lang = "." + getPhoneLanguage(ctxt);

        final String pkg_name = ctxt.getPackageName();

        final String prefix = prefs.getStringPreference("Debug:Misc:UrlPrefix2");
        return prefix + "/" + pkg_name + lang + vers;
    }

    public static String makeUpdateAgent(Context ctxt) {
        final String pkg_name = ctxt.getPackageName();

        return pkg_name + "-" + getConfigInfo(ctxt);
    }

    public static String appStorageDir(Context ctxt) {
        final String pkg_name = ctxt.getPackageName();
        return Environment.getExternalStorageDirectory() + "/" + pkg_name;
    }

    /**
     * Each line is a key, one or more spaces, then a value; the split limit of 2 keeps spaces
     * inside the value. Exactly false or true become booleans, anything else a string, and lines
     * without a space are skipped, so k hello world stores the string hello world under k.
     */
    private static void processPrefsFromStream(PreferenceHelper prefs, InputStreamReader reader) throws IOException {
        final int buffer_sz = 8 * 1024;
        BufferedReader buffer = new BufferedReader(reader, buffer_sz);

        for (;;) {

            String cur_line = buffer.readLine();
            if (cur_line == null)
                break;

            logger.warning("update info: " + cur_line);

            final String regex = " +"; // sep by 1 or more spaces
            final int split_cnt = 2;

            final String[] update_raw = cur_line.split(regex, split_cnt);

            if (update_raw.length == split_cnt) {

                if (update_raw[1].equals("false")) {
                    prefs.setBooleanPreference(update_raw[0], false);

                } else if (update_raw[1].equals("true")) {

                    prefs.setBooleanPreference(update_raw[0], true);
                } else {
                    prefs.setStringPreference(update_raw[0], update_raw[1]);
                }

            }
        }

    }

    /**
     * URLs are tried in order: a non-200 status moves on to the next one, the first 200 response
     * is parsed and ends the loop, and any exception stops all remaining URLs. The connection
     * manager is shut down in every case.
     */
    private static void fetchRecentUpdateInfo(List<String> urls, String user_agent, PreferenceHelper prefs) {

        logger.info("update checks, num urls: " + urls.size());
        DefaultHttpClient http_client = new DefaultHttpClient();

        try {

            for (final String url : urls) {

                final URI uri = new URI(url);
                final HttpGet get_request = new HttpGet(uri);

                logger.info("using agent " + user_agent);

                get_request.setHeader("user-agent", user_agent);

                logger.warning("starting lookup: " + uri.toString());

                final HttpResponse response = http_client.execute(get_request);

                final StatusLine status_line = response.getStatusLine();

                final int status_code = status_line.getStatusCode();

                if (status_code != HttpStatus.SC_OK) {
                    logger.warning("bad status code " + status_line);
                    continue;

                }
                final HttpEntity entity = response.getEntity();

                final InputStreamReader reader = new InputStreamReader(entity.getContent(), "utf-8");

                processPrefsFromStream(prefs, reader);

                break;
            }

        } catch (Exception e) {

            logger.warning("exception " + e);

        } finally {
            http_client.getConnectionManager().shutdown();
        }

    }

    public static void refreshUpdateInfo(Context ctxt, PreferenceHelper prefs, boolean force) {

        // Integer division gives whole days, so an age of 13 days and 23 hours counts as 13.
        final long update_age_in_days = (prefs.getPreferenceAgeInMSecs("Debug:Misc:LastCheck") / 86400000L);

        logger.warning("refresh update info last check " + update_age_in_days + " force " + force);

        final long update_check_interval = 7; // days
        // Without force, a check less than 7 days old skips the fetch entirely.
        if (!force && update_age_in_days < update_check_interval) {
            logger.warning("refresh update skipping");
            return;

        }

        if (!networkAvailable(ctxt)) {
            logger.warning("no network available");
            return;

        }

        List<String> urls = new Vector<String>(5);

        String update_url = makeUpdateUrl(ctxt, prefs, true, true);

        urls.add(update_url);

        String user_agent = makeUpdateAgent(ctxt);
        fetchRecentUpdateInfo(urls, user_agent, prefs);

        // Stamped whether or not the fetch succeeded, since fetchRecentUpdateInfo catches its own
        // exceptions, so the next unforced attempt waits the full interval.
        prefs.setPreferenceTimeNow("Debug:Misc:LastCheck");

    }

    /**
     * Each call starts a new thread, so the network request and the preference writes happen off
     * the caller's thread.
     */
    public static void refreshUpdateInfoBackground(final Context ctxt, final PreferenceHelper prefs, final boolean force) {
        logger.warning("refresh update info in background, force " + force);

        new Thread() {

            public void run() {
                refreshUpdateInfo(ctxt, prefs, force);
            }

        }.start();

    }

    /** opens the market url and finishes the activity */
    private static class KillOnClick implements DialogInterface.OnClickListener {
        public KillOnClick(Activity a, String u) {
            mActivity = a;
            mUrl = u;

        }

        private String mUrl;
        private Activity mActivity;

        /**
         * Ignores which button was pressed; it is attached only as a positive button, opens the
         * stored market URL and then finishes the activity.
         */
        public void onClick(DialogInterface dialog, int whichButton) {

            launchUrlApp(mActivity, mUrl);
            mActivity.finish();
        }

    }

    /**
     * Unless must is set, the warning appears at most once every 2 days; the timestamp is stored
     * before the dialog is shown, and Ignore just dismisses it.
     */
    private static void showUpdateDialog(Activity ctxt, PreferenceHelper prefs, String info, boolean must) {

        final long update_interval_in_days = 2;
        final long update_age_in_days = (prefs.getPreferenceAgeInMSecs("Debug:Misc:LastWarning") / 86400000L);

        if (!must && update_age_in_days < update_interval_in_days) {
            return;
        }

        prefs.setPreferenceTimeNow("Debug:Misc:LastWarning");

        String url_market = prefs.getStringPreference("Debug:Misc:UrlMarket");

        new AlertDialog.Builder(ctxt).setTitle("Warning").setPositiveButton("Update", new KillOnClick(ctxt, url_market)).setNegativeButton("Ignore", null).setMessage(info)
                .create().show();
    }

    /**
     * A stored latest version that is not a number makes Integer.parseInt throw
     * NumberFormatException, which reaches the caller.
     */
    private static boolean isUpdateAvailable(Context ctxt, PreferenceHelper prefs) {
        int curr_version = appVersionCode(ctxt);
        int latest_version = Integer.parseInt(prefs.getStringPreference("Debug:Misc:LatestVersion"));

        return latest_version > curr_version;
    }

    public static boolean hasAppExpired(PreferenceHelper prefs) {
        return prefs.getPreferenceBool("Debug:Misc:Expired");
    }

    /**
     * Returns true after showing a dialog with a single button that opens the market URL and
     * finishes the activity; returns false without any UI when the app has not expired.
     */
    public static boolean checkForExpiration(Activity ctxt, PreferenceHelper prefs, String info, String title) {

        logger.warning("expiration check");

        if (!hasAppExpired(prefs))
            return false;

        String url_market = prefs.getStringPreference("Debug:Misc:UrlMarket");
        new AlertDialog.Builder(ctxt).setTitle("Error").setPositiveButton(title, new KillOnClick(ctxt, url_market)).setMessage(info).create().show();

        return true;
    }

    public static void checkForUpdates(Activity ctxt, PreferenceHelper prefs, String info) {
        if (!isUpdateAvailable(ctxt, prefs))
            return;

        logger.info("show update dialog");
        boolean must_show = false;
        showUpdateDialog(ctxt, prefs, info, must_show);

    }

    /**
     * A stored install time of 0 marks the first start: the refresh is forced and the install time
     * recorded. The returned value is the expiration result.
     */
    public static boolean startupChecks(Activity ctxt, PreferenceHelper prefs, String update_msg, String expired_msg, String expired_button) {

        if (prefs.getPreferenceTimeInMSecs("Debug:Misc:InstallDate") == 0) {
            logger.info("first time startup");
            refreshUpdateInfoBackground(ctxt, prefs, true);
            prefs.setPreferenceTimeNow("Debug:Misc:InstallDate");
        } else {
            refreshUpdateInfoBackground(ctxt, prefs, false);
        }

        checkForUpdates(ctxt, prefs, update_msg);
        return checkForExpiration(ctxt, prefs, expired_msg, expired_button);
    }

    /**
     * Always reports a network as available, so the network check in refreshUpdateInfo never stops
     * a fetch.
     */
    public static boolean networkAvailable(Context ctxt) {
        boolean available = true;

        return available;
    }

}

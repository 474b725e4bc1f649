/*
 * Keeps a registry of known preferences, each a "group:family:name" key with a default string and
 * a type, and reads and writes their values in the app's default SharedPreferences. Ints and dates
 * are stored as strings, dates as yyyy/MM/dd, and string sets are joined with "@". The constructor
 * registers the standard entries, and MaybeInitPrefs then writes a default for each registered key
 * that is not yet stored. Each setter commits its own edit under the instance lock, while readers
 * fall back to 0, "" or false. GetRandomAd picks one of several "@"-separated ad entries at
 * random.
 */
package org.melrolin.android.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import junit.framework.Assert;

public class PreferenceHelper {
	private static Logger logger = Logger.getLogger("base");
	
	public static final int PREF_TYPE_STRING = 1;
	public static final int PREF_TYPE_INT = 2;
	public static final int PREF_TYPE_BOOLEAN = 3;
	public static final int PREF_TYPE_DATE = 4;
	public static final int PREF_TYPE_STRING_SET = 5;

	private final SharedPreferences mSettings;
	private final Context mContext;
	/**
	 * Used only to pick the ad index in GetRandomAd.
	 */
	private Random mGenerator;

	private static String kSetDelimiter = "@";
	/**
	 * Still accepted when reading sets, so values written with this older separator split
	 * correctly.
	 */
	private static String kSetDelimiterOld = "\0";
	/**
	 * A null set gives "". Otherwise elements follow the set's iteration order, so {"a", "b"} may
	 * give "a@b" or "b@a".
	 */
	public static String join(Set<String> s, String delimiter) {
		if (s == null) {
			return "";
		} else {
			Iterator<String> iter = s.iterator();
			StringBuilder builder = new StringBuilder();
			while(iter.hasNext()) {
				if (builder.length() > 0)
					builder.append(delimiter);
				builder.append(iter.next());
			}
			return builder.toString();
		}
	}

	public class AdInfo {
		public String text;
		public String url;
		public String color;
	}
	
	public PreferenceHelper(Context context) {
		mContext = context;
		mSettings	= PreferenceManager.getDefaultSharedPreferences(mContext);
		mGenerator = new Random();

		// insert to-be known preferences
		AddStandardPrefs();
	}
	
	private static class PrefInfo {
	    public String mFamily;
	    public String mGroup;
	    public String mName;
	    public String mDefault;
		public int mType;
		public String mKey;
		
		public static class PrefInfoComparator implements Comparator<PrefInfo> {
			@Override
			public int compare(PrefInfo left, PrefInfo right) {
				return left.mKey.compareTo(right.mKey);
			}		
		}
		/**
		 * Interning every string lets IsKnownPref and MaybeInitPrefs compare with ==, which works
		 * only when the other operand is also an interned or literal string.
		 */
		public PrefInfo(String group, String family, String name, String default_value, int type) {
			mFamily = family.intern();
			mGroup = group.intern();
			mName = name.intern();
			mDefault = default_value.intern();
			mType = type;
			// For example, group "Debug", family "Misc" and name "Eula" give the key
			// "Debug:Misc:Eula".
			mKey = (mGroup + ":" + mFamily + ":" + mName).intern();
		}
	}

	private final Vector<PrefInfo> mPrefInfo = new Vector<PrefInfo>();
	public void AddPref(String group, String family, String name, String default_value, int type) {
		PrefInfo pref = new PrefInfo(group, family, name, default_value, type);
		// The duplicate check runs only when assertions are enabled; otherwise a duplicate key is
		// appended as a second entry.
		for (PrefInfo p: mPrefInfo)
			assert(!p.mKey.equals(pref.mKey));
		mPrefInfo.add(pref);
	}

	public void AddPref(String key, String default_value, int type) {
		// shortcut taking a full "group:family:name" key
		String keys[] = key.split(":");
		AddPref(keys[0], keys[1], keys[2], default_value, type);
	}
	/**
	 * Registered as a plain string type whose default is the set joined with "@", the same form
	 * setStringSetPreference writes.
	 */
	public void AddPrefSet(String group, String family, String name, Set<String> s) {
		AddPref(group, family, name, join(s, kSetDelimiter), PreferenceHelper.PREF_TYPE_STRING);
	}

    private void AddStandardPrefs() {
		final String kGroupDebug = "Debug";
		final String kGroupAd = "Ad";
		final String kFamilyTrack = "Track";
		final String kFamilyMisc = "Misc";

		AddPref(kGroupDebug, kFamilyMisc, "Eula",				"false", 	PREF_TYPE_BOOLEAN);
		AddPref(kGroupDebug, kFamilyMisc, "LogLevel",			"OFF", 		PREF_TYPE_STRING);
		AddPref(kGroupDebug, kFamilyMisc, "DebugMode",			"false", 	PREF_TYPE_BOOLEAN);
		AddPref(kGroupDebug, kFamilyMisc, "Expired",				"false", 	PREF_TYPE_BOOLEAN);
		// Date defaults use yyyy/MM/dd so they parse with the same pattern as
		// getPreferenceTimeInMSecs.
		AddPref(kGroupDebug, kFamilyMisc, "LastCheck", 			"2009/01/01", 	PREF_TYPE_DATE);
		AddPref(kGroupDebug, kFamilyMisc, "LastWarning", 		"2009/01/01", 	PREF_TYPE_DATE);
		AddPref(kGroupDebug, kFamilyMisc, "InstallDate", 		"2000/01/01", 	PREF_TYPE_DATE);
		AddPref(kGroupDebug, kFamilyMisc, "LatestVersion", 		"0",           	PREF_TYPE_INT);
		AddPref(kGroupDebug, kFamilyMisc, "DemoMode",        	"true", 		PREF_TYPE_BOOLEAN);
		AddPref(kGroupDebug, kFamilyMisc, "UrlPrefix2",      	"http://updates.vendor.example/update", 		PREF_TYPE_STRING);
		AddPref(kGroupDebug, kFamilyMisc, "UrlMarket",      		"http://www.vendor.example/overview", 		PREF_TYPE_STRING);
		AddPref(kGroupDebug, kFamilyMisc, "UrlEmail",      		"mailto:contact@vendor.example", 		PREF_TYPE_STRING);

		AddPref(kGroupAd, kFamilyMisc, "Message",        	"More apps from this author",                 PREF_TYPE_STRING);
		AddPref(kGroupAd, kFamilyMisc, "Url",        		"http://www.vendor.example/overview",                 PREF_TYPE_STRING);
		AddPref(kGroupAd, kFamilyMisc, "Color",        	"cc0000",                 PREF_TYPE_STRING);

		AddPref(kGroupDebug, kFamilyTrack, "Version", 			"",           	PREF_TYPE_STRING);
		AddPref(kGroupDebug, kFamilyTrack, "Invocations", 		"0",        	PREF_TYPE_INT);
		AddPref(kGroupDebug, kFamilyTrack, "Disable", 			"false",        PREF_TYPE_BOOLEAN);

		AddPref(kGroupDebug, kFamilyMisc, "SkipSplash", 		"false",         PREF_TYPE_BOOLEAN);
	}
	
	/**
	 * Compares by reference, so a key built at runtime without intern() is reported unknown even
	 * when its text matches.
	 */
	public boolean IsKnownPref(String key) {
		// true if the given key is in mPrefInfo; false otherwise
		for (PrefInfo p : mPrefInfo)
			if (p.mKey == key)
				return true;
		return false;
	}

	public synchronized void resetAllPreferences() {
		SharedPreferences.Editor editor = mSettings.edit();
		editor.clear();
		editor.commit();
	}

	public void setPreferenceTimeNow(String key) {
		// Stores today's date in local time as a yyyy/MM/dd string, the form the date readers
		// parse.
		setStringPreference(key, new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime()));
	}


	public synchronized void setStringPreference(String key, String value) {
		assert(IsKnownPref(key));
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public synchronized void setStringSetPreference(String key, Set<String> values) {
		assert(IsKnownPref(key));
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(key, join(values, kSetDelimiter));
		editor.commit();
	}
	
	public synchronized void setIntPreference(String key, int value) {
		assert(IsKnownPref(key));
		SharedPreferences.Editor editor = mSettings.edit();
		// Stored as text; getPreferenceInt parses it back and returns 0 when parsing fails.
		editor.putString(key, Integer.toString(value));
		editor.commit();
	}
	public synchronized void setBooleanPreference(String key, boolean what) {
		assert(IsKnownPref(key));
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean(key, what);
		editor.commit();
	}

	public String getStringPreference(String key) {
		assert(IsKnownPref(key));
		return mSettings.getString(key, "");
	}
	
	public Set<String> getStringSetPreference(String key) {
		assert(IsKnownPref(key));
		String s = mSettings.getString(key, "");
		// split on both the current and the old delimiter
		String regex = "[" + kSetDelimiter + kSetDelimiterOld + "]";  
		// An empty stored value gives a set containing the single empty string, because splitting
		// "" returns one empty element.
		return new HashSet<String>(Arrays.asList(s.split(regex)));
	}

	public long getPreferenceTimeInMSecs(String key) {
		long val = 0;
		DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		try {
			// Gives local midnight of the stored date, or 0 when the value is missing or does not
			// parse.
			val = formatter.parse(getStringPreference(key)).getTime();
		} catch (Exception ignored) {
		}
		return val;
	}
	public int getPreferenceInt(String key) {
		int val = 0;
		try {
			val = Integer.valueOf(getStringPreference(key));
		} catch (Exception ignored) {
		}
		return val;
	}
	public boolean getPreferenceBool(String key) {
		assert(IsKnownPref(key));
		// Falls back to false for a key that is not stored.
		return mSettings.getBoolean(key, false);
	}
    public long getPreferenceAgeInMSecs(String key) {
		long val = 0;
		DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		long now = Calendar.getInstance().getTime().getTime();
		try {
			// For example, a stored date of today gives the milliseconds since local midnight; a
			// value that does not parse gives 0.
			val = now - formatter.parse(getStringPreference(key)).getTime();
		} catch (Exception ignored) {
		}
		return val;
	}

    public HashSet<String> getStringPreferenceSet(String group) {
        // find all strings that correspond to active (=true) preferences in the given preference group
        HashSet<String> items = new HashSet<String>(20);
        // The type check comes before getPreferenceBool, so only keys registered as booleans are
        // read with getBoolean.
        for (PrefInfo pi: mPrefInfo) {
            // The returned strings are the key minus the group prefix. With group "Debug:Misc:",
            // the key "Debug:Misc:Eula" gives "Eula". Only boolean preferences are read.
            if (pi.mKey.startsWith(group) && pi.mType == PREF_TYPE_BOOLEAN && getPreferenceBool(pi.mKey))
                items.add(pi.mKey.substring(group.length()));
        }
        return items;
    }

	public synchronized void MaybeInitPrefs() {
		// makes sure that all preferences are initialized
		SharedPreferences.Editor editor = mSettings.edit();
		// Only keys absent from storage are written, so existing user values survive, and all
		// defaults go out in the one commit at the end.
		for (PrefInfo pi : mPrefInfo) {
			if (!mSettings.contains(pi.mKey)) {
				logger.info( "initialize pref " + pi.mKey + " -> " + pi.mDefault);
				// The default is compared with the literal "true" by reference, which works
				// because PrefInfo interns it.
				if (pi.mType == PREF_TYPE_BOOLEAN)
					editor.putBoolean(pi.mKey, (pi.mDefault == "true"));
                else if (pi.mType == PREF_TYPE_STRING)
					editor.putString(pi.mKey, pi.mDefault);
                else if (pi.mType == PREF_TYPE_STRING_SET)
                    editor.putString(pi.mKey, pi.mDefault);
				else if (pi.mType == PREF_TYPE_INT)
					editor.putString(pi.mKey, pi.mDefault);
				else if (pi.mType == PREF_TYPE_DATE)
					editor.putString(pi.mKey, pi.mDefault);
				else {
					logger.severe( "unexpected pref " + pi.mKey );
					// An unknown type throws JUnit's AssertionFailedError, so no defaults are
					// committed from this call.
					Assert.fail("unexpected pref " + pi.mKey);
				}
			}
		}
		editor.commit();
	}

    public AdInfo GetRandomAd() {
        AdInfo info = new AdInfo();
        info.url = "http://www.vendor.example/overview";
        info.text = "More Apps From vendor.example";
        info.color = "cc0000";

        try {
            // The three stored values are parallel lists split on "@", and the message list sets
            // the range of the random index.
            String messages[] = getStringPreference("Ad:Misc:Message").split("@");
            String urls[] = getStringPreference("Ad:Misc:Url").split("@");
            String colors[] = getStringPreference("Ad:Misc:Color").split("@");

            int i = mGenerator.nextInt(messages.length);
            info.text = messages[i];
            // A URL or color list shorter than the message list falls back to its first entry for
            // the higher indexes.
            info.url = (i < urls.length) ? urls[i] : urls[0];
            info.color = (i < colors.length) ? colors[i] : colors[0];
        } catch (Exception e) {
            // After an exception the object keeps the built-in defaults, or any fields already set
            // before the failure.
            logger.warning("exception " + e);
        }

        return info;
    }

}

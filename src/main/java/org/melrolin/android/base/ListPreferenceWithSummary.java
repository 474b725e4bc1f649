package org.melrolin.android.base;

import android.content.Context;
import android.preference.ListPreference;

/** A ListPreference whose summary shows the entry now chosen. */
public class ListPreferenceWithSummary extends ListPreference {
	public ListPreferenceWithSummary(Context context, String key, String[] entries, String[] values) {
		super(context);
		setKey(key);
		setEntries(entries);
		setEntryValues(values);
		// ListPreference puts the chosen entry in place of %s
		setSummary("%s");
	}
}

/*
 * Loads a pool of newline-separated strings and a table of verb forms into memory, then answers
 * lookups on verbs, their forms, translations and tags. Every string, including tense, person and
 * tag names, is named by its byte offset in the pool: makeId turns text into such an id,
 * makeString turns an id back into text, and id 0 stands for the empty string. The constructor
 * runs its steps in a fixed order: strings, first-byte index, forms, tag ids, sorted infinitives
 * and suggestions, then the translation language map, because each step reads what the earlier
 * ones built. Several query methods return flat lists in which a marker VerbForm with tense 0
 * opens each verb's group of forms.
 */
package org.melrolin.android.verbs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.melrolin.android.base.FileIO;
import org.melrolin.android.base.Glob;

// In memory representation of bundled databases.

public final class VerbDatabase {

	private static Logger logger = Logger.getLogger("verbs");

	/**
	 * One row of the forms table, holding five string ids: tense, person, form, the alternate form
	 * used by accent-insensitive searches, and an extra value such as a translation or tag list.
	 */
	public final static class VerbForm {
		public final int mTense;
		public final int mPerson;
		public final int mForm;
		public final int mFormAlt;
		public final int mExtra;

		/**
		 * Copies five consecutive values starting at offset, so vals must hold at least offset + 5
		 * entries; processVf passes offset 1 to skip the verb id.
		 */
		public VerbForm(int vals[], int offset) {
			mTense = vals[offset + 0 ];
			mPerson = vals[offset + 1 ];
			mForm = vals[offset + 2 ];
			mFormAlt = vals[offset + 3 ];
			mExtra = vals[offset + 4 ];
		}

		/**
		 * Builds the marker that opens a verb's group in result lists: tense and person are 0, and
		 * the verb id sits in both form fields, so makeString(mForm) gives the verb's name string.
		 */
		public VerbForm(int verb_id) {
			mTense = mPerson = 0;
			mForm = verb_id;
			mFormAlt = verb_id;
			mExtra = 0;
		}
		/**
		 * True for group markers, and also for EMPTY_FORM and for the closing VerbForm(0) that
		 * findMatchingForms appends.
		 */
		public boolean isVerbMarker() {
			return mTense == 0;
		}
	}

	/**
	 * Six zeros, although a VerbForm reads only five; EMPTY_FORM has every field 0, so each of its
	 * string ids reads back as the empty string.
	 */
	public static final int[] ZEROS = new int[] {0, 0, 0, 0, 0, 0};
	public static final VerbForm EMPTY_FORM = new VerbForm(ZEROS, 0);

	// verb_id -> ArrayList<VerbForm>

	final HashMap<Integer, ArrayList<VerbForm>> mAllVerbs;
	/**
	 * Form registered under verb id 0, whose mExtra holds the version text; stays null if the
	 * table has no such row.
	 */
	VerbForm mVersion;
	/**
	 * String pool of newline-separated UTF-8 lines sorted by unsigned bytes; an id is the offset
	 * of a line's first byte, and that byte must follow a newline.
	 */
	byte[] mStr;

	/**
	 * Ids of the tag strings used as tense values, resolved in phase 5; a tag missing from the
	 * pool gets -1.
	 */
	final int CONJUGATION, TRANSLATION, INFINITIVE, PARTICIPLE, ARCHAIC, LABEL;

	/**
	 * Verb ids in ascending order; because the pool is sorted, offset order is also the byte order
	 * of the verb names, which findVerbPos relies on.
	 */
	final int[] mAllInfinitiveIdsSorted;
	final String[] mAllInfinitiveNamesSorted;
	final String[] mSearchSuggestions;
	/**
	 * Language name mapped to the id used as mPerson in TRANSLATION forms.
	 */
	final Map<String, Integer> mTranslationMap;

	/**
	 * True if any UTF-16 char is at or above 128.
	 */
	public static boolean isNonAscii(String word) {
		for (int j = 0; j < word.length(); ++j) {
			if (word.charAt(j) >= 128)
				return true;

		}
		return false;
	}

	/**
	 * Folds the listed lowercase Latin-1 accented letters to their base letter, so "él" becomes
	 * "el"; uppercase accented letters pass through unchanged, and ß becomes a single s.
	 */
	public static String translateAccents(String s) {
		return s
			.replace('\u00e0', 'a')
			.replace('\u00e1', 'a')
			.replace('\u00e2', 'a')
			.replace('\u00e4', 'a')
			.replace('\u00e8', 'e')
			.replace('\u00e9', 'e')
			.replace('\u00ea', 'e')
			.replace('\u00eb', 'e')
			.replace('\u00ec', 'i')
			.replace('\u00ed', 'i')
			.replace('\u00ee', 'i')
			.replace('\u00ef', 'i')
			.replace('\u00f2', 'o')
			.replace('\u00f3', 'o')
			.replace('\u00f4', 'o')
			.replace('\u00f6', 'o')
			.replace('\u00f9', 'u')
			.replace('\u00fa', 'u')
			.replace('\u00fb', 'u')
			.replace('\u00fc', 'u')
			.replace('\u00f1', 'n')
			.replace('\u00e7', 'c')
			.replace('\u00df', 's')
			;
	}

	// hook, if not null, is run between the loading phases.

	public VerbDatabase(InputStream istr, InputStream vfstr, Runnable hook) {
		long start_total = System.currentTimeMillis();

		mAllVerbs = new HashMap<Integer, ArrayList<VerbForm>>(1500, 1.0f);
		mVersion = null;
		mStr = null;

		logger.info("phase 1: loading strings");
		long start_phase = System.currentTimeMillis(); 
		try {
			mStr = FileIO.ReadFromStream(istr, true, true);
		} catch (Exception e) {
			logger.severe("Failure loading string" + e);
		}

		logger.info("phase 1: took " 
			    + (System.currentTimeMillis() - start_phase)
			    + "ms");

		logger.info("phase 2: initialize first occur took");
		start_phase = System.currentTimeMillis(); 
		// Must run before any makeId call, since makeId starts its scan from this table.
		mFirstOccur = initializeFirstOccur(mStr);
		logger.info("phase 2: took " 
			    + (System.currentTimeMillis() - start_phase)
			    + "ms");

		// hook runs after each loading phase, and processVf also runs it while parsing forms, so
		// the caller gets a callback between steps.
		if (hook != null) {
			hook.run();
		}

		logger.info("phase 3: loading forms");
		start_phase = System.currentTimeMillis(); 
		// Stays empty if reading the forms fails, so processVf then registers no forms.
		byte[] str = {};
		try {
			str = FileIO.ReadFromStream(vfstr, true, true);
		} catch (Exception e) {
			logger.severe("Failure loading forms " + e);
		}
		logger.info("phase 3: took " 
			    + (System.currentTimeMillis() - start_phase)
			    + "ms");

		if (hook != null) {
			hook.run();
		}

		logger.info("phase 4: processing forms");
		start_phase = System.currentTimeMillis(); 
		processVf(str, hook);
		logger.info("phase 4: took " 
			    + (System.currentTimeMillis() - start_phase)
			    + "ms");

		logger.info("phase 5: misc");
		start_phase = System.currentTimeMillis(); 
		// Tag ids depend only on the pool, but they must exist before phase 6 because
		// makeSearchSuggestions filters on INFINITIVE.
		CONJUGATION = makeId("Conjugation");
		TRANSLATION = makeId("Translation");
		INFINITIVE = makeId("Infinitive");
		PARTICIPLE = makeId("Participle");
		ARCHAIC = makeId("a");
		LABEL = makeId("Label");

		logger.info("phase 5: took " 
			    + (System.currentTimeMillis() - start_phase)
			    + "ms");

		logger.info("phase 6: sorting infinitives");
		start_phase = System.currentTimeMillis();

		// Names and suggestions are built from this array, so it is filled first.
		mAllInfinitiveIdsSorted = makeSortedInfinitiveIdArray();

		mAllInfinitiveNamesSorted = makeSortedInfinitiveNameArray();
		mSearchSuggestions = makeSearchSuggestions();
		logger.info("infinitives " + mAllInfinitiveNamesSorted.length);
		logger.info("suggestions " + mSearchSuggestions.length);

		logger.info("phase 6: took " 
			    + (System.currentTimeMillis() - start_phase)
			    + "ms");

		logger.info("phase 7: compute language map");
		start_phase = System.currentTimeMillis();
		// Needs both TRANSLATION and the sorted ids, so it comes last.
		mTranslationMap = getTranslationMap();
		logger.info("phase 7: took " 
			    + (System.currentTimeMillis() - start_phase)
			    + "ms");


		long now = System.currentTimeMillis();
		logger.info("total db load time " + (now - start_total) + "ms");
	}

	public String version() {
		if (mVersion == null) {
			return "@no-version@";
		} else {
			// The version form's mExtra is the string id of the version text.
			return makeString(mVersion.mExtra);
		}
	}

	// Args might be bytes [-128,127] or unsigned [0, 255].

	private final int cmpUnsignedBytes(int c1, int c2) {
		// Maps a signed byte back to 0..255; for example, -61 (0xC3, a UTF-8 lead byte) becomes
		// 195, so non-ASCII bytes sort after ASCII, as in the pool.
		if (c1 < 0) {
			c1 += 256;
		}
		if (c2 < 0) {
			c2 += 256;
		}
		return c1 - c2;
	}

	// Compare the newline terminated string at start with target.

	private final int strCmp(int start, byte target[]) {
		// try to find word
		int ret;
		// Stops at the first differing byte; if the line is shorter than the target, its newline
		// is compared against a target byte.
		for (int j = 0; j < target.length; ++j) {
			ret = cmpUnsignedBytes(mStr[start + j], target[j]);
			if (ret != 0) {
				return ret;
			}
		}
		// After a full prefix match, zero means the line ends exactly here; a longer line gives
		// its next byte minus 10, a positive result.
		ret = cmpUnsignedBytes(mStr[start + target.length], (byte) '\n');
		return ret;
	}

	/**
	 * The checked exception from getBytes is caught here so callers need no handler; the fallback
	 * is an empty array.
	 */
	private final byte[] encode(String str) {
		try {
			return str.getBytes("utf-8");	
		} catch (Exception e) {
			logger.severe("Failure encode [" + str + "]");
		}
		return new byte[] {};
	}

	// Return insertion point in sorted mAllInfinitiveIdsSorted
	public final int findVerbPos(String word) {
		byte target[] = encode(word);

		int low = 0;
		int high = mAllInfinitiveIdsSorted.length - 1;
		int ret = 0;
		logger.info("start");
		// Binary search by string over ids sorted by offset. On a miss the result is a neighbour,
		// not always the slot after it: with names a, c, e and the word b, mid 1 (c) is greater,
		// so high becomes 0 and index 0 (a) is returned; with d, mid 1 is smaller, low becomes 2
		// and index 2 (e) is returned.
		for ( ;; ) {
			assert low <= high;
			if (low == high) {
				return low;
			}
			int mid = (low + high) / 2;

			ret = strCmp(mAllInfinitiveIdsSorted[mid], target);
			if (ret < 0) {
				low = mid + 1;
				if (low > high)
					return mid;
			} else if (ret > 0) {
				high = mid - 1;
				if (low > high)
					return mid;
			} else {
				return mid;
			}
		}
	}

	private int[] mFirstOccur;

	/**
	 * Records, for each byte value, the index of the first newline followed by that byte, or -1.
	 * The stored index is the newline itself, which is where makeId begins scanning, and the last
	 * byte is never examined because a newline there starts no line.
	 */
	private static final int[] initializeFirstOccur(byte str[]) {
		int j;
		int[] out = new int[256];
		for (j = 0; j < 256; ++j) {
			out[j] = -1;
		}
		for (j = 0; j < str.length - 1; ++j) {
			if (str[j] == '\n') {
				int x = str[j+1];
				if (x < 0) { 
					x += 256;
				}
				if (out[x] == -1) {
					out[x] = j;
				}
			}
		}
		return out;
	}

	public final int makeId(String word) {
		if (word.length() == 0)
			return 0;

		final byte target[] = encode(word);

		// The unsigned first byte indexes mFirstOccur, which skips all lines starting with a
		// smaller byte.
		final int zb = target[0] < 0 ? target[0] + 256 : target[0];

		if (mFirstOccur[zb] == -1) {
			return -1;
		}

		// Scans forward line by line, starting from the first line that shares the target's first
		// byte.
		for (int j = mFirstOccur[zb]; j < mStr.length - 1; ++j) {
			if (mStr[j] != '\n') {
				continue;
			}
			int word_start = j + 1;

			// Only lines of exactly the target's length are compared. Because mStr is sorted by
			// unsigned bytes, the first same-length line that sorts after the target ends the
			// search with -1, as does a target longer than the lines left.
			if (word_start + target.length >= mStr.length) {
				return -1;
			}
			if (mStr[word_start + target.length] != '\n') {
				continue;
			}
			// try to find word
			for (int k = 0; k < target.length; ++k) {
				// A smaller byte means this line sorts before the target, so the k loop breaks and
				// the outer scan moves to the next line.
				int ret = cmpUnsignedBytes(mStr[word_start + k], target[k]);
				if (ret < 0) {
					break;
				} else if (ret > 0) {
					return -1;
				} else {
					// match so far, may be at end
					if (k == target.length - 1) {
						// we're at end
						return word_start;
					}
				}	
			}  // end k loop
		} // end loop
		return -1;
	}

	/**
	 * start must be a line start taken from makeId or the forms table; 0 is reserved for the empty
	 * string, so the pool's first line can never be read through an id.
	 */
	public final String makeString(int start) {
		if (start == 0) {
			return "";
		}
		assert start > 0;
		assert mStr[start-1] == '\n';
		int end = start;
		while (mStr[end] != '\n') {
			end++;
		}
		try {
			return new String(mStr, start, end - start, "utf-8");
		} catch (Exception e) {
			logger.severe("Failure makeString " + e);
			return "@ERROR@";
		}
	}

	public int numVerbs() {
		return mAllVerbs.size();
	}

	/**
	 * Keys come out of the hash map in no set order, so sorting restores pool order.
	 */
	private int[] makeSortedInfinitiveIdArray() {
		int[] out = new int[numVerbs()];
		int j = 0;

		for (Integer x : mAllVerbs.keySet()) {
			out[j++] = x;
		}
 		Arrays.sort(out);
		return out;
	}

	private String[] makeSearchSuggestions() {
		// Collects ids rather than strings, so a form equal to its alternate is kept once; the
		// result is then sorted as Java strings by UTF-16 units, not by pool byte order.
		Set<Integer> strings = new HashSet<Integer>(numVerbs() * 2);

		int j = 0;

		for (int p : getAllVerbNameIdsSorted()) {
			// Every id in the sorted array is a key of mAllVerbs, so get never returns null here.
			for (VerbForm x : mAllVerbs.get(p)) {
				if (x.mTense == INFINITIVE) {
					strings.add(x.mFormAlt);
					strings.add(x.mForm);
				}
			}
		}

		String[] out = new String[strings.size()];
		j = 0;
		for (int p : strings) {
			out[j++] = makeString(p);
		}
 		Arrays.sort(out);
		return out;
	}

	private String[] makeSortedInfinitiveNameArray() {
		int[] sorted = getAllVerbNameIdsSorted();
		String[] out = new String[sorted.length];
		int j = 0;
		for (int x : sorted) {
			out[j++] = makeString(x);
		}
		return out;
	}

	// Verb id 0 carries the database version.

	private void registerVerbForm(int verbId, VerbForm vf) {
		if (verbId == 0) {
			mVersion = vf;
		} else {
			ArrayList<VerbForm> verbForms = mAllVerbs.get(verbId);
			if (verbForms == null) {
				verbForms = new ArrayList<VerbForm>(64);
				mAllVerbs.put(verbId, verbForms);
			}
			verbForms.add(vf);
		}
	}

	// Each line holds six comma separated unsigned integers: the verb id
	// followed by the fields of one VerbForm.

	private void processVf(byte[] str, Runnable runnable) {

		logger.info("processing vf");
		
		long start_time = System.currentTimeMillis();

		// val accumulates decimal digits; each comma or newline stores it into values and resets
		// it, so an empty field stores 0.
		int val = 0;
		int index = 0;
		int values[] = new int[10];
		int nforms = 0;

		int verbId;

		// Highest first byte of a verb name seen so far, compared as a signed byte.
		byte lastEnd = 0;

		for (int j = 0; j < str.length; ++j) {
			byte c = str[j];
			if (c == ',' || c == '\n') {
				// on initial value; this will be the verb ID
				if (val != 0) {
					// Non-zero values are pool ids, so the byte before each one must be a newline.
					assert mStr[val-1] == '\n';
				}
				values[index] = val;
				index++;
				val = 0;
			} else {
				assert '0' <= c && c <= '9';
				val = val * 10 + c - '0';
			}
			if (c == '\n') {
				// Runs the hook each time a line's verb name starts with a higher byte than any
				// before, for example when a line for a verb starting with b follows lines for
				// verbs starting with a.
				if (mStr[values[0]] > lastEnd) {
					if (runnable != null) {
						runnable.run();
					}
					lastEnd = mStr[values[0]];
				}

				// A line yields a form only at its newline, so a final line without one is
				// dropped; each line must hold exactly six values.
				assert index == 6;
				verbId = values[0];
				nforms++;
				registerVerbForm(verbId, new VerbForm(values, 1));
				index = 0;
			}
		}
		logger.info("found "
			    + nforms
			    + " forms, used " 
			    + (System.currentTimeMillis() - start_time)
			    + "ms");
	}

	public Map<String, Integer> getTranslationMap() {
		// Language names come only from the first sorted verb's TRANSLATION forms: mPerson is the
		// language id, and its string is the key.
		int verbId = mAllInfinitiveIdsSorted[0];
		HashMap<String,Integer> out = new HashMap<String,Integer>(10);
		for (VerbForm vf : findTense(verbId, TRANSLATION)) {
			out.put(makeString(vf.mPerson), vf.mPerson);
		}
		return out;
	}

	// Return VerbForm that match verb_id/tense for all moods and
	// persons.

	public ArrayList<VerbForm> findTense(int verbId, int tenseId) {
		// Keeps the stored order; an unknown verb id yields an empty list rather than null.
		ArrayList<VerbForm> out = new ArrayList<VerbForm>(6);
		if (!mAllVerbs.containsKey(verbId)) {
			return out;			
		}
		for (VerbForm vf : mAllVerbs.get(verbId)) {
			if (vf.mTense == tenseId) {
				out.add(vf);
			}
		}
		return out;
	}

	// Return ids of sorted infinitives.

	public int[] getAllVerbNameIdsSorted() {
		return mAllInfinitiveIdsSorted;
	}

	// Infinitive names in the order of getAllVerbNameIdsSorted().

	public String[] getAllVerbNamesSorted() {
		return mAllInfinitiveNamesSorted;
	}

	public String[] getSearchSuggestions() {
		return mSearchSuggestions;
	}

	// Return VerbForms such that list is
	//	VerbForm(vid1)
	//	VerbForm(i.mTense == INFINITIVE) ie fwiw
	//	VerbForm(vid2) ...

	public ArrayList<VerbForm> findMatchingInfinitives(String query,
							   boolean matchAlternate) {
		Glob glob = new Glob();
		ArrayList<VerbForm> out = new ArrayList<VerbForm>(6);
		for (int v : getAllVerbNameIdsSorted()) {
			for (VerbForm i : mAllVerbs.get(v)) {
				// Non-infinitive forms are skipped, so the break below fires after the first
				// INFINITIVE form whether or not it matched.
				if (i.mTense != INFINITIVE) {
					continue;
				}
				// Each hit adds a marker followed by the infinitive form; mFormAlt is tried only
				// when mForm fails and matchAlternate is set.
				if (glob.match(makeString(i.mForm), query, false)) {
					// Add a sentinel form with 0 tense ahead of the match.
					out.add(new VerbForm(v));
					out.add(i);
				} else if (matchAlternate
					   && glob.match(makeString(i.mFormAlt), query, false)) {
					// Add a sentinel form with 0 tense ahead of the match.
					out.add(new VerbForm(v));
					out.add(i);
				}
				break; // Only the first infinitive form is checked.
			}
		}
		return out;
	}

	// Return [VerbForm(vid1), matching forms of vid1, VerbForm(vid2), ...]
	// for all verbs having a form equal to query; empty if none.

	public ArrayList<VerbForm> findVerbForm(
		String query,
		boolean accentInsensitive) {

		logger.info("initial query " + query);

		ArrayList<VerbForm> out = new ArrayList<VerbForm>(6);

		// The empty query would map to id 0, so it is rejected before makeId.
		if (query.equals("")) {
			return out;
		}

		String tquery;

		if (accentInsensitive) {
			tquery = translateAccents(query);
		} else {
			tquery = query;
		}

		logger.info("final query " + tquery);

		// makeId gives -1 when the exact text is absent from the pool, and then no form can hold
		// it.
		int formId = makeId(tquery);

		logger.info("final query id " + formId);

		if (formId < 0) {
			return out;
		}

		for (int x : getAllVerbNameIdsSorted()) {
			// deja makes the marker appear once per verb, even if several persons share the form.
			boolean deja = false;

			for (VerbForm vf : mAllVerbs.get(x)) {
				if (accentInsensitive) {
					// Accent-insensitive search compares only against mFormAlt, and the plain
					// search only against mForm.
					if (formId == vf.mFormAlt) {
						if (!deja) {
							out.add(new VerbForm(x));
							deja = true;
						}
						out.add(vf);
					} 
				} else if (formId == vf.mForm) {
					if (!deja) {
						out.add(new VerbForm(x));
						deja = true;
					}
					out.add(vf);
				} 
			}
		}
		return out;
	}

	public Set<String> getTranslationLanguages() {
		return mTranslationMap.keySet();
	}

	public String getTranslation(int verbId, String lang) {
		// An unknown language gives "" without scanning any forms.
		Integer langId = mTranslationMap.get(lang);
		if (langId != null) {
			for (VerbForm i : findTense(verbId, TRANSLATION)) {
				if (i.mPerson == langId) {
					return makeString(i.mExtra);
				}
			}
		}
		return "";
	}

	public ArrayList<VerbForm> findTranslations(String query, String lang) {
                ArrayList<VerbForm> out = new ArrayList<VerbForm>(5);

		Integer langId = mTranslationMap.get(lang);
		if (langId == null) {
			return out;
		}
		for (int x : getAllVerbNameIdsSorted()) {
			// 0 is the empty-string id and here means "no translation in this language"; only a
			// verb's first translation in lang is checked.
			int foundId = 0;
			search_main:			
			for (VerbForm i : mAllVerbs.get(x)) {
				if (i.mTense == TRANSLATION &&
				    i.mPerson == langId) {
					foundId = i.mExtra;
					break search_main;
				}
			}
			// A case-sensitive substring test, so an empty query matches every verb with a
			// translation in lang; only markers are added, never forms.
			if (foundId != 0
			    && makeString(foundId).indexOf(query) >= 0) {
				out.add(new VerbForm(x));
			}
		}
		return out;
	}

	/**
	 * Unknown names become -1 and empty names 0; duplicates collapse.
	 */
	private HashSet<Integer> StringListToTokenHashSet(List<String> verbIdStrings) {
		HashSet<Integer> o = new HashSet<Integer>(verbIdStrings.size() * 2);
		for (String str: verbIdStrings) {
			o.add(makeId(str));
		}
		return o;
	}

	// Return ArrayList of <VerbIdForm> such that
	//	[VerbIdForm(v1), VerbForm(f1), Verbform(f2) ...,
	//	[VerbIdForm(v2), ...].

	public ArrayList<VerbForm> findMatchingForms(
		List<String>verbIdStrings,
		List<String> tenseIdStrings,
		List<String> moodIdStrings) {

		long start_time = System.currentTimeMillis();

		// This is only an initial capacity; the list grows as needed.
		ArrayList<VerbForm> out = new ArrayList<VerbForm>(verbIdStrings.size()
								  * tenseIdStrings.size()
								  * moodIdStrings.size()
								  * 3 / 2);

		HashSet<Integer> tenseIds
			= StringListToTokenHashSet(tenseIdStrings);

		HashSet<Integer> moodIds
			= StringListToTokenHashSet(moodIdStrings);

		for (String s : verbIdStrings) {
			int verbId = makeId(s);
			boolean deja = false;

			// Each string must name a verb present in the table, because the lookup result is
			// iterated directly.
			for (VerbForm vf : mAllVerbs.get(verbId)) {
				// Moods are matched against the mPerson field.
				if (tenseIds.contains(vf.mTense)
				    && moodIds.contains(vf.mPerson)) {
					if (! deja) {
						deja = true;
						out.add(new VerbForm(verbId));
					}
					out.add(vf);
				}
			}
		}
		// End list with a dummy so we know where last verb ends.
		out.add(new VerbForm(0));

		logger.info("found matching forms: " 
			    + out.size()
			    + "  in "
			    + (System.currentTimeMillis() - start_time)
			    + "ms");
		return out;
	}

	// Return the conjugation of the verb, "reg" if it has none.

	public String getConjugation(int verbId) {
		String conjugation = "reg";
		ArrayList<VerbForm> conj_forms = findTense(verbId, CONJUGATION);

		// Only the first CONJUGATION form counts.
		if (conj_forms.iterator().hasNext()) {
			VerbForm conj_form = conj_forms.iterator().next();
			conjugation = makeString(conj_form.mExtra);
		}
		return conjugation;
	}

	// Return infinitive names whose semicolon separated extra field of
	// the given tag contains "query" as an entry.

	public ArrayList<String> getVerbsMatching(String query, int verbFormTag) {
		// Semicolons on both sides make this a whole-entry match: extra "ar;irr" becomes
		// ";ar;irr;", which contains ";irr;" but not ";ir;".
		query = ";" + query + ";";
		ArrayList<String> out = new ArrayList<String>(10);
		for (int x : getAllVerbNameIdsSorted()) {
			for (VerbForm i : mAllVerbs.get(x)) {
				if (i.mTense != verbFormTag)
					continue;
				String a = ";" + makeString(i.mExtra) + ";";
				if (a.contains(query)) {
					// A verb is added once per matching form, so it can appear more than once.
					out.add(makeString(x));
				}
			}
		}
		return out;
	}

	public ArrayList<String> getVerbsMatchingConjugation(String query) {
		return getVerbsMatching(query, CONJUGATION);
	}

	// Return infinitive names matching flag label.

	public ArrayList<String> getVerbsMatchingLabel(String query) {
		return getVerbsMatching(query, LABEL);
	}

	public String getFirstForTense(int verbId, int tenseId) {
		for (VerbForm i: findTense(verbId, tenseId)) {
			// Forms whose mExtra is the id of the string "a" are skipped, and the first remaining
			// form of the tense wins.
			if (i.mExtra != ARCHAIC) {
				return makeString(i.mForm);
			}
		}
		// Don't fail, just in case of bogus verb data
		return "@unknown@";
	}

	public String getInfinitive(int verbId) {
		return getFirstForTense(verbId, INFINITIVE);
	}

	public String getParticiple(int verbId) {
		return getFirstForTense(verbId, PARTICIPLE);
	}
}

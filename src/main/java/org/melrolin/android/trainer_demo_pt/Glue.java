/*
 * Turns flashcard ids of the form verb,tense,pronoun into the HTML pages and spoken text of a
 * drill card, and keeps the verb, tense and pronoun selections that decide which ids a drill
 * contains. RenderedCard and BitFlags are inner classes, so both read the outer instance's
 * VerbRenderer, languages and demo flag. A BitFlags travels through MakeSelectorIntent to a
 * selector activity, comes back through ConsumeResultIntent, and GenerateIds then expands it into
 * card ids. CreateSampleDrills uses that same path to build drills from a string resource.
 * Everything hangs off one lazily built instance from GetSingleton, which also holds a
 * per-language cache of verb translations.
 */
package org.melrolin.android.trainer_demo_pt;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import junit.framework.Assert;

import org.melrolin.android.base.FlashCardItem;
import org.melrolin.android.base.FlashCardSet;
import org.melrolin.android.base.PreferenceHelper;
import org.melrolin.android.base.TtsHelper;
import org.melrolin.android.base.UpdateHelper;
import org.melrolin.android.verbs.VerbDatabase;
import org.melrolin.android.verbs.VerbRenderer;

/** Stuff used by all drill views and activities. */
public class Glue {
    /**
     * Holds the three HTML pages (front, back and a show-answer button page), the text to speak
     * for each side with its speech language, and the card's verb in mKey.
     */
    public class RenderedCard {
        public final String mFrontHtml, mBackHtml, mShowAnswer;
        public final String mFrontVoice, mBackVoice;
        public final String mFrontLanguage, mBackLanguage;
        public final String mKey;

        /**
         * Opens a page with a style block and the body and center tags; AppendEpilog closes the
         * body and center. Elements the user chose not to show are hidden through CSS: on the
         * front, translation and conjugation elements; on the back, only translation. dark picks a
         * dark blue page with white text, otherwise black with dark gray text.
         */
        void AppendProlog(StringBuilder sb, PreferenceHelper prefs, boolean front, boolean dark) {
            sb.append("<style  type='text/css'>");
            if (front) {
                if (!prefs.getPreferenceBool("Trainer:View:TranslationFront"))
                    sb.append("translation { display:none; }\n");
                if (!prefs.getPreferenceBool("Trainer:View:Conjugation"))
                    sb.append("conjugation { display:none; }\n");
            } else {
                if (!prefs.getPreferenceBool("Trainer:View:TranslationBack"))
                    sb.append("translation { display:none; }\n");
            }
            sb.append("body { ");
            if (dark) {
                sb.append("background-color:darkblue;");
                sb.append("color:white;");
            } else {
                sb.append("background-color:black;");
                sb.append("color:darkgray;");
            }
            sb.append(" }");

            sb.append("</style>");

            sb.append("<body>");
            sb.append("<center class=main>");
        }

        void AppendEpilog(StringBuilder sb) {
            sb.append("</center></body>");
        }

        /**
         * Splits the item's id into verb, tense and pronoun and renders the card. The tense
         * "Translation" makes a card that asks for the verb's meaning; any other tense asks for a
         * conjugation. The same StringBuilder is reused, so each page is cleared with setLength(0)
         * before it is built.
         */
        public RenderedCard(FlashCardItem item, PreferenceHelper prefs, String button_answer) {
            final String trlang = TranslationLanguage(prefs);
            final VerbRenderer renderer = mRenderer;

            String key;
            try {
                key = item.IdString();
            } catch (Exception e) {
                // A failing id becomes a Translation card for the verb "@error@", so the card
                // still renders and does not abort.
                key = "@error@,Translation,";
                logger.severe("bad id");
            }
            logger.info("item key is: " + key + " trlang: " + trlang);
            final String[] tripleArray = IdToTriple(key);
            // Always holds, because IdToTriple returns exactly three entries.
            Assert.assertEquals(tripleArray.length, 3);
            final int verb_idx = renderer.GetVerbId(tripleArray[0]);
            final String pronoun = tripleArray[2], tense = tripleArray[1];
            mKey = tripleArray[0];

            final StringBuilder sb = new StringBuilder(200);

            final String translation = renderer.renderTranslation(verb_idx, trlang);

            if (tense.equals("Translation")) {
                sb.setLength(0);
                AppendProlog(sb, prefs, true, true);
                renderer.renderHtmlTitle(sb, verb_idx, trlang, true, false);
                AppendEpilog(sb);
                mFrontHtml = sb.toString();
                sb.setLength(0);
                renderer.renderTitle(sb, verb_idx, trlang, true, false, false, false);
                mFrontVoice = sb.toString();
                // The front shows the verb title and is spoken in the app's verb language.
                mFrontLanguage = mAppLanguage;

                sb.setLength(0);
                AppendProlog(sb, prefs, false, true);
                // An empty translation means the database has nothing for the chosen language, so
                // the back tells the user how to change the setting.
                if (translation.equals("")) {
                    sb.append("No translation to language '");
                    sb.append(trlang);
                    sb.append("'.<br />");
                    sb.append("Change translation settings under preferences");
                } else {
                    sb.append("<h2>");
                    sb.append(translation);
                    sb.append("</h2>");
                }
                AppendEpilog(sb);
                mBackHtml = sb.toString();
                
                // voice each translation on its own line
                mBackVoice = translation.replace(";", "\n");
                // The back is spoken in the translation language, not the verb language.
                mBackLanguage = TranslationLanguage(prefs);
            } else {

                // question: show title  and divider
                sb.setLength(0);
                AppendProlog(sb, prefs, true, true);
                renderer.renderHtmlTitle(sb, verb_idx, trlang, true, true);

                // show name of pronoun and tense
                sb.append("<p>");
                sb.append("<h2>");
                String pron_name = renderer.namePronoun(pronoun);
                // The pronoun label is shown in brackets only when the renderer gives a non-empty
                // name; tenses without pronouns get none.
                if (pron_name != null && !pron_name.equals(""))
                    sb.append("[" + pron_name + "]");
                sb.append("&nbsp;");
                sb.append(renderer.nameTenseLong(tense));
                sb.append("</h2>");
                AppendEpilog(sb);
                mFrontHtml = sb.toString();

                // for voice use 'titlecard', plus names
                sb.setLength(0);
                renderer.renderTitle(sb, verb_idx, trlang, true, false, false, false);
                if (!mAppLanguage.equals("fr")) {
                    sb.append(".  "); // period after the title, but not in french
                }
                // A null pronoun name is skipped, but the space before the tense name is still
                // added.
                if (pron_name != null)
                    sb.append(pron_name);
                sb.append(" ");
                sb.append(renderer.nameTenseLong(tense));

                mFrontVoice = sb.toString();
                mFrontLanguage = mAppLanguage;

                // answer: display verb name, translation in small, and answer
                sb.setLength(0);
                AppendProlog(sb, prefs, false, true);
                renderer.renderHtmlTranslation(sb, verb_idx, trlang);
                sb.append("<p>");
                // Conjugate may return several forms; each gets its own heading on the page, and
                // all of them are joined with spaces for speech.
                final ArrayList<String> outvec = renderer.Conjugate(tripleArray[0], tripleArray[1],
                        tripleArray[2]);
                for (String conj : outvec) {
                    sb.append("<h2>");
                    sb.append(conj);
                    sb.append("</h2>");
                    sb.append("<p>");
                }
                AppendEpilog(sb);
                mBackHtml = sb.toString();

                // for voice, use conjugated form only
                sb.setLength(0);
                for (String form : outvec) {
                    sb.append(form);
                    sb.append(" ");
                }
                mBackVoice = sb.toString();
                mBackLanguage = mAppLanguage;
            }

            // show- answer-page
            sb.setLength(0);
            // The show-answer page uses the non-dark colours, so it looks different from both card
            // sides.
            AppendProlog(sb, prefs, false, false);
            sb.append("<h2>&nbsp;</h2><h3>");
            sb.append(button_answer);
            sb.append("</h3>");
            AppendEpilog(sb);
            mShowAnswer = sb.toString();
        }
    }

    /**
     * Keeps three boolean arrays parallel to the verb, tense and pronoun arrays: index i of a
     * flags array says whether entry i of the matching names or tags array is selected. The tag
     * arrays hold internal codes that go into ids; the name arrays hold display text that is sent
     * to the selector screens.
     */
    public class BitFlags {
        final String[] mVerbNames;
        final String[] mTenseTags, mTenseNames;
        final String[] mPronounTags, mPronounNames;

        boolean[] mVerbFlags;
        boolean[] mTenseFlags;
        boolean[] mPronounFlags;

        /**
         * Marks each name that is in the set; set members that are not in names are ignored.
         */
        boolean[] MakeFlags(Set<String> is, String[] names) {
            boolean[] ret = new boolean[names.length];
            for (int x = 0; x < names.length; ++x)
                ret[x] = is.contains(names[x]);
            return ret;
        }

        /**
         * Builds the intent that opens a selector activity for one mode. Keys are display labels
         * in the same order as the flags; for Verbs the secondary array gives each verb's
         * translation. The activity class is found as the package name plus the class name, for
         * example package p and mode Tenses give p.ActivitySelector.
         */
        public Intent MakeSelectorIntent(String mode, PreferenceHelper prefs, Context context) {
            final String[] keys;
            final boolean[] flags;
            final String[] values;
            final String clsname;

            final String packname = context.getPackageName();
            Intent intent = new Intent();

            if (mode.equals("Verbs")) {
                final String lang = TranslationLanguage(prefs);
                flags = mVerbFlags;
                // The verb labels come from the outer mVerbTitles, which follows the same sorted
                // infinitive order as mVerbNames, so the length check below matches.
                keys = mVerbTitles;
                values = GetTranslationArray(lang);
                clsname = "ActivitySelectorVerbs";
            } else if (mode.equals("Tenses")) {
                flags = mTenseFlags;
                keys = mTenseNames;
                values = null;
                clsname = "ActivitySelector";
            } else if (mode.equals("Pronouns")) {
                flags = mPronounFlags;
                keys = mPronounNames;
                values = null;
                clsname = "ActivitySelector";
            } else {
                logger.severe("bad mode: " + mode);
                throw new IllegalArgumentException("bad mode " + mode);
            }
            Assert.assertEquals(keys.length, flags.length);

            intent.setClassName(packname, packname + "." + clsname);
            intent.setType("");
            intent.putExtra("mode", mode);
            intent.putExtra("flags", flags);
            intent.putExtra("keys", keys);
            intent.putExtra("secondary", values);

            return intent;
        }

        /**
         * Takes the flags returned by a selector and replaces the stored array for that mode. The
         * array is kept as it is, so it must keep the length and order of the keys sent out. An
         * unknown mode throws.
         */
        public void ConsumeResultIntent(Intent intent) {
            final String mode = intent.getStringExtra("mode");
            final boolean[] flags = intent.getBooleanArrayExtra("flags");
            final String[] keys = intent.getStringArrayExtra("keys");
            Assert.assertEquals(keys.length, flags.length);
            if (mode.equals("Verbs")) mVerbFlags = flags;
            else if (mode.equals("Tenses")) mTenseFlags = flags;
            else if (mode.equals("Pronouns")) mPronounFlags = flags;
            else {
                logger.severe("bad mode: " + mode);
                throw new IllegalArgumentException("bad mode " + mode);
            }
        }

        /**
         * Builds the short tense list used by demos and by "basic" drills. For "pt" it gives
         * Present, Imperfect, Future, Participle. A language not named here gets only Present and
         * Participle.
         */
        public List<String> GetBasicTenses(VerbRenderer renderer) {
                final String lang = renderer.Language();
                final List<String> ret = new ArrayList<String>(20);
                ret.add("Present");
                if (lang.equals("es") || lang.equals("fr") || lang.equals("pt") || lang.equals("it")) {
                    ret.add("Imperfect");
                    ret.add("Future");
                } else if (lang.equals("de")) {
                    ret.add("Preterite");
                } else if (lang.equals("en")) {
                    ret.add("PresentNegative");
                    ret.add("PresentContinuous");
                    ret.add("PresentQuestion");
                    ret.add("Preterite");
                }
                ret.add("Participle");
                return ret;
        }

        /**
         * A demo offers only the basic tenses, the full app every tense of the renderer. Both get
         * "Translation" added last, so translation cards can be selected like a tense.
         */
        String[] GetTenses(VerbRenderer renderer) {
            final List<String> ret;
            if (mIsDemo) {
                ret = GetBasicTenses(renderer);
            } else {
                ret = new ArrayList<String>(renderer.getTenseList());
            }
            ret.add("Translation");
            return ret.toArray(new String[ret.size()]);
        }

        public String[] GetPronouns(VerbRenderer renderer) {
            List<String> ret = mRenderer.getFormList();
            return ret.toArray(new String[ret.size()]);
        }

        public void SetVerbs(Set<String> verbs) { mVerbFlags = MakeFlags(verbs, mVerbNames); }

        public void SetTenses(Set<String> tenses) { mTenseFlags = MakeFlags(tenses, mTenseTags); }

        public void SetPronouns(Set<String> prons) { mPronounFlags = MakeFlags(prons, mPronounTags); }

        /**
         * Fills the tag and display-name arrays, then sets the flags to the verbs, tenses and
         * pronouns already used by the cards of cardset. This lets the selectors open with the
         * set's current contents ticked.
         */
        public BitFlags(FlashCardSet cardset) {
            mVerbNames = mRenderer.getAllInfinitiveNamesSorted();
            mTenseTags = GetTenses(mRenderer);
            mTenseNames = new String[mTenseTags.length];
            for (int x = 0; x < mTenseTags.length; ++x) {
                mTenseNames[x] = mRenderer.nameTenseLong(mTenseTags[x]);
            }
            mPronounTags = GetPronouns(mRenderer);
            mPronounNames = new String[mPronounTags.length];
            for (int x = 0; x < mPronounTags.length; ++x) {
                mPronounNames[x] = mRenderer.namePronoun(mPronounTags[x]);
            }

            final Set<String> verbs = new HashSet<String>(mVerbNames.length);
            final Set<String> tenses = new HashSet<String>(mTenseTags.length);
            final Set<String> prons = new HashSet<String>(mPronounTags.length);

            for (FlashCardItem card : cardset.GetCards()) {
                String key;
                try {
                    key = card.IdString();
                } catch (Exception e) {
                    // A failing id falls back to a verb that is not among the sorted names, so
                    // MakeFlags never marks it.
                    key = "@error@,Translation,";
                    logger.severe("bad id");
                }
                String[] a = IdToTriple(key);
                verbs.add(a[0]);
                tenses.add(a[1]);
                prons.add(a[2]);
            }
            SetVerbs(verbs);
            SetTenses(tenses);
            SetPronouns(prons);
        }

        /**
         * Builds every id for the selected verbs, tenses and pronouns, in array order. For
         * example, two verbs, Present (with pronouns) and Participle (without), and pronouns 1 and
         * 2 give 2+1 ids per verb, 6 in all. The initial capacity is the full product, an upper
         * bound.
         */
        public List<String> GenerateIds() {
            final List<String> out = new ArrayList<String>(
                    mVerbFlags.length * mPronounFlags.length * mTenseFlags.length
                    );
            for (int x = 0; x < mVerbFlags.length; ++x) {
                if (!mVerbFlags[x]) continue;
                final String verb = mVerbNames[x];
                for (int y = 0; y < mTenseFlags.length; ++y) {
                    if (!mTenseFlags[y]) continue;
                    final String tense = mTenseTags[y];

                    if (!mRenderer.hasTensePronouns(tense)) {
                        // tense has no pronouns
                        out.add(TripleToId(verb, tense, ""));
                    } else {
                        for (int z = 0; z < mPronounFlags.length; ++z) {
                            if (!mPronounFlags[z]) continue;
                            final String pronoun = mPronounTags[z];
                            // imperative only uses pronouns 2 and 5
                            if (tense.equals("Imperative") && !pronoun.equals("2") &&
                                    !pronoun.equals("5")) continue;
                            out.add(TripleToId(verb, tense, pronoun));
                        }
                    }
                }
            }
            return out;
        }
    }

    /**
     * mAppLanguage is the language of the verbs being drilled. mResourceLanguage stands in for the
     * "auto" translation setting. mPhoneLanguage is only read here.
     */
    final String mResourceLanguage, mAppLanguage, mPhoneLanguage;
    final String mStorageDir;
    final VerbDatabase mDb;
    final VerbRenderer mRenderer;
    final Set<String> mTranslationLanguages;
    final boolean mIsDemo;
    final String[] mVerbTitles;
    /**
     * Per-language cache filled by GetTranslationArray; each entry follows the sorted infinitive
     * order.
     */
    final Map<String, String[]> mVerbTranslations = new HashMap<String, String[]>(10);
    static Logger logger = Logger.getLogger("glue");
    static Glue singleton = null;

    /**
     * Renders one plain-text title per verb, in getAllInfinitiveNamesSorted order, so that index x
     * matches BitFlags.mVerbNames[x].
     */
    String[] MakeTitleArray() {
        final String[] ret = mRenderer.getAllInfinitiveNamesSorted();
        final String[] retitles = new String[ret.length];
        final boolean no_translation = true;
        final boolean colors = true;
        final boolean use_html = false;
        StringBuilder sb = new StringBuilder(100);
        for (int x = 0; x < ret.length; ++x) {
            sb.setLength(0);
            final int idx = mRenderer.GetVerbId(ret[x]);
            mRenderer.renderTitle(sb, idx, "", no_translation, colors, use_html, false);
            retitles[x] = sb.toString();
        }
        return retitles;
    }

    String[] MakeTranslationArray(String lang) {
        final String[] ret = mRenderer.getAllInfinitiveNamesSorted();
        final String[] translist = new String[ret.length];
        for (int x = 0; x < ret.length; ++x) {
            final int idx = mRenderer.GetVerbId(ret[x]);
            translist[x] = mRenderer.renderTranslation(idx, lang);
        }
        return translist;
    }

    /**
     * Builds the translation array once per language and afterwards returns the same array from
     * the map.
     */
    String[] GetTranslationArray(String language) {
        if (mVerbTranslations.get(language) == null)
            mVerbTranslations.put(language, MakeTranslationArray(language));
        return mVerbTranslations.get(language);
    }

    /**
     * The preference value "auto" means the resource language; any other value is used unchanged.
     */
    String TranslationLanguage(PreferenceHelper prefs) {
        final String lang = prefs.getStringPreference("Verb:Language:Translation");
        return lang.equals("auto") ? mResourceLanguage : lang;
    }

    // return list of all translation languages
    String[] AllTranslationLanguages() {
        // One slot more than there are languages, because "auto" always comes first; the others
        // follow in the set's own iteration order.
        final String[] out = new String[mTranslationLanguages.size() + 1];
        out[0] = "auto";
        int x = 1;
        for (String lang : mTranslationLanguages)
            out[x++] = lang;
        return out;
    }

    /**
     * Each drill in the drill_sets resource is separated by ";" and has the fields
     * key|tenses|description, with an optional fourth field. A set that ends with no cards is not
     * written to disk.
     */
    public void CreateSampleDrills(Context context) {
        final VerbRenderer renderer = mRenderer;
        logger.info("create sample drills");
        final String[] rawlist = context.getString(R.string.drill_sets).split(";");

        for (int x = 0; x < rawlist.length; ++x) {
            final String[] a = rawlist[x].split("[|]");
            // Entries with fewer than three or more than four fields are ignored.
            if (!(a.length == 3 || a.length == 4)) continue;
            // Parsed as (!a[3].equals("demo")) == mIsDemo. An entry marked "demo" is kept only in
            // the demo app, an entry with any other fourth field only in the full app, and
            // three-field entries in both.
            if (a.length == 4 && !a[3].equals("demo") == mIsDemo) continue;
            // Spaces and newlines are removed from the key and the tense list, but not from the
            // description.
            final String key = a[0].replaceAll("[ \\n]", "");
            final String raw_tenses = a[1].replaceAll("[ \\n]", "");
            final String desc = a[2];
            final List<String> verbs;
            final Set<String> tenses;
            logger.info("creating " + desc + " " + key + " " + raw_tenses);
            FlashCardSet fc = new FlashCardSet();
            // BitFlags is built from a new, empty set so its name arrays exist; its verb, tense
            // and pronoun flags are all replaced below.
            BitFlags bits = new BitFlags(fc);
            fc.SetTitle(desc);
            if (key.startsWith("conjugation:")) {
                // Twelve is the length of "conjugation:" and six the length of "label:", so the
                // substring is the text after the prefix.
                verbs = renderer.getVerbsMatchingConjugation(key.substring(12));
            } else if (key.startsWith("label:")) {
                verbs = renderer.getVerbsMatchingLabel(key.substring(6));
            } else if (key.startsWith("all")) {
                verbs = Arrays.asList(renderer.getAllInfinitiveNamesSorted());
            } else {
                logger.severe("bad verb specifier");
                verbs = new ArrayList<String>();
            }
            bits.SetVerbs(new HashSet<String>(verbs));
            if (raw_tenses.equals("basic")) {
                tenses = new HashSet<String>(bits.GetBasicTenses(mRenderer));
            } else {
                tenses = new HashSet<String>(Arrays.asList(raw_tenses.split(",")));
            }
            // A drill that asks for Translation is skipped when the database has no translations
            // in the resource language.
            if (tenses.contains("Translation") && !mTranslationLanguages.contains(mResourceLanguage)) {
                logger.info("skipping unsupported translation");
                continue;
            }
            bits.SetTenses(tenses);
            // Sample drills select every pronoun; GenerateIds still restricts tenses without
            // pronouns and the Imperative.
            bits.SetPronouns(new HashSet<String>(Arrays.asList(bits.GetPronouns(mRenderer))));
            final List<String> mylist = bits.GenerateIds();
            final int numcards = fc.JoinCards(mylist);
            if (numcards == 0) {
                logger.warning("skipping drill: " + desc);
                continue;
            }
            ActivityEdit.WriteUnitToDisk(context, fc, false);
            logger.info("wrote drill " + " [" + a[2] + "] " + " cards " + fc.NumCards());
        }
    }

    /** joins verb, tense and pronoun into a card id */
    static String TripleToId(String verb, String tense, String pron) {
        return verb + "," + tense + "," + pron;
    }

    /**
     * String.split drops trailing empty strings, so "v,Participle," gives two parts and out[2]
     * stays "". The loop expects at most three fields.
     */
    public static String[] IdToTriple(String id) {
        final String[] a = id.split(",");
        final String[] out = new String[]{ "", "", "" };
        for (int x = 0; x < a.length; ++x)
            out[x] = a[x];
        return out;
    }

    /** start appropriate tts engines for a card */
    public void StartTts(final Map<String, TtsHelper> mapTts, PreferenceHelper prefs, final String switchname, Context context) {
        // tts
        if (prefs.getPreferenceBool(switchname)) {
            // If the app language and the translation language are the same, the containsKey check
            // below makes only one engine.
            final String languages[] = { mAppLanguage, TranslationLanguage(prefs) };
            for (String lang : languages) {
                // A language that already has an engine keeps it.
                if (mapTts.containsKey(lang)) continue;
                mapTts.put(lang, new TtsHelper(context,
                            lang,
                            context.getString(R.string.button_tts_disable),
                            context.getString(R.string.button_ok),
                            context.getString(R.string.button_tts_install),
                            context.getString(R.string.error_tts_init)) {
                    // When the user disables speech from the engine's dialog, the preference
                    // switch is turned off, so later StartTts calls create no engines.
                    @Override
                    public void DisableCallback() {
                        prefs.setBooleanPreference(switchname, false);
                    }
                });
            }
        }
    }

    /** stop all tts engines */
    public void StopTts(Map<String, TtsHelper> mapTts) {
        for (TtsHelper h : mapTts.values())
            h.Shutdown();
        // Clearing the map lets a later StartTts create new engines for the same languages.
        mapTts.clear();
    }

    public String GetExtraAboutInfo() {
        return "Storage: " + mStorageDir + "\n" + mRenderer.Info();
    }

    /**
     * Order matters here: the database comes before the renderer, and the translation languages
     * must be loaded before AllTranslationLanguages is called for the preferences. mVerbTitles is
     * built last because it needs the renderer.
     */
    Glue(Runnable postinit, Context context) {
        mAppLanguage = context.getString(R.string.language);
        mPhoneLanguage = UpdateHelper.getPhoneLanguage(context);
        mResourceLanguage = context.getString(R.string.resource_language);
        mStorageDir = UpdateHelper.appStorageDir(context);
        mDb = new VerbDatabase(
                context.getResources().openRawResource(R.raw.str),
                context.getResources().openRawResource(R.raw.vf),
                postinit);
        mRenderer = new VerbRenderer(mDb, context.getString(R.string.language));
        mTranslationLanguages = mDb.getTranslationLanguages();
        mIsDemo = UpdateHelper.appIsDemoVersion(context);
        ActivityViewPrefs.InitPreferences(mRenderer.getTenseList(), mRenderer.nameTenseLongMap(),
                mRenderer.getImportantVerbs(), AllTranslationLanguages());
        mVerbTitles = MakeTitleArray();
    }

    public String renderVerbHtml(String verbname, String html_template, PreferenceHelper prefs) {
        // Passes the view preferences to the renderer; the translation language goes through the
        // same "auto" rule as the cards.
        return mRenderer.renderVerbHtml(verbname, html_template,
                TranslationLanguage(prefs), prefs.getStringPreferenceSet("View:Tenses:"),
                prefs.getPreferenceInt("View:Misc:DispColumns"),
                prefs.getPreferenceBool("View:Misc:ShowTitle"),
                prefs.getPreferenceBool("View:Misc:ShowTranslation"),
                prefs.getPreferenceBool("View:Misc:UsePronouns"),
                prefs.getPreferenceBool("View:Misc:UseTTS")
                );
    }

    /** lazily creates the shared instance. */
    public synchronized static Glue GetSingleton(
            Runnable postinit, Context context) {
        // Only the first call builds the instance, so its postinit and context are the ones used;
        // later arguments are ignored. synchronized keeps two threads from building two instances.
        if (singleton == null) {
            singleton = new Glue(postinit, context);
        }
        return singleton;
    }
}

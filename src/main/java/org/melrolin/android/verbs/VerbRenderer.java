/*
 * Builds display text for verbs from a VerbDatabase, either as plain strings or as an HTML page
 * for a web view. Each tense is described by a format from VerbRendererNames, an array of parts
 * that are literal text or '@' directives for pronouns, conjugated forms and first forms.
 * renderVerbTenseGeneric resolves such a format into one row of strings per person form.
 * renderVerbHtml lays these rows out as a table of tenses, and Conjugate joins them into plain
 * lines. The perfect-tense auxiliary is chosen by language code and by labels in the verb's
 * conjugation string.
 */
package org.melrolin.android.verbs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import junit.framework.Assert;

/**
 * Holds no mutable state besides the name cache, so a renderer is bound to one database and one
 * language for its lifetime.
 */
public class VerbRenderer {

    private static Logger logger = Logger.getLogger("verbs");
    private final VerbDatabase mDb;
    private final String mLanguage; // language code, e.g. "en", "de"
    private final VerbRendererNames mNames;
   
    private final HashMap<Integer, String> mPronounOrTenseNameCache = new HashMap<Integer, String>(100); // unused

    public VerbRenderer(VerbDatabase db, String language) {
        mDb = db;
        mLanguage = language;
        mNames = new VerbRendererNames(language);
    }

    public String Language() {
        return mLanguage;
    }

    // ------- string build helpers

    public void renderConjugation(StringBuilder br, int verbId) {
        br.append(mDb.getConjugation(verbId));
    }

    public String renderTranslation(int verbId, String lang) {
        return mDb.getTranslation(verbId, lang);
    }

    /**
     * Parts are separated by a single space only when something was written before them, so with
     * name and conjugation enabled the result is "name (conj)". The phonetic text is read as a
     * translation into the pseudo-language "ph".
     */
    public void renderTitle(StringBuilder br, int verbId, String lang, boolean withName, boolean withConjugation, boolean withTranslation, boolean withPhonetic) {
        String sep = "";
        if (withName) {
            String name = mDb.getInfinitive(verbId);
            br.append(name);
            sep = " ";
        }
        if (withPhonetic) {
            String phonetic = renderTranslation(verbId, "ph");
            // An empty phonetic text writes nothing and leaves the separator unchanged, so the
            // next part is not preceded by an extra space.
            if (!phonetic.equals("")) {
                br.append(sep);
                sep = " ";
                br.append("[");
                br.append(phonetic);
                br.append("]");
            }
        }
        if (withConjugation) {
            br.append(sep);
            sep = " ";
            br.append("(");
            renderConjugation(br, verbId);
            br.append(")");
        }
        if (withTranslation) {
            br.append(sep);
            br.append(renderTranslation(verbId, lang));
        }
    }

    public void renderHtmlTranslation(StringBuilder br, int verbId, String lang) {
        String translation = renderTranslation(verbId, lang);
        // An empty translation produces no element at all, so callers need not check for one.
        if (!translation.equals("")) {
            br.append("<translation><h3>(");
            br.append(translation);
            br.append(")</h3></translation>");
        }
    }

    public void renderHtmlTitle(StringBuilder br, int verbId, String lang, boolean withConjugation, boolean withTranslation) {
        br.append("<h2>");
        String name = mDb.getInfinitive(verbId);
        br.append(name);
        if (withConjugation) {
            br.append("&nbsp;");
            br.append("<conjugation>(");
            renderConjugation(br, verbId);
            br.append(")</conjugation>");
        }
        br.append("</h2>");
        if (withTranslation) {
            renderHtmlTranslation(br, verbId, lang);
        }
    }

    // ------- query

    public int GetVerbId(String verbName) {
        return mDb.makeId(verbName);
    }

    /**
     * The order of the joined items follows the set's iteration order, and an empty set yields "".
     */
    public static String join(Set<String> set, String delimiter) {
        StringBuffer buf = new StringBuffer();
        String sep = "";
        for (String s : set) {
            buf.append(sep);
            buf.append(s);
            sep = delimiter;
        }
        return buf.toString();
    }

    public String Info() {
        StringBuilder sb = new StringBuilder(4096);
        sb.append("DB version: " + mDb.version() + " ");
        // Writes the verb count and the number of known tenses as "verbs:tenses".
        sb.append(mDb.numVerbs() + ":" + mNames.getTenseList().size());
        sb.append(" [");
        sb.append(join(mDb.getTranslationLanguages(), ","));
        sb.append("]\n");
        return sb.toString();
    }

    // ------- conjugation core

    // return the id of the verb that is actually conjugated for the given hint
    private int getActualConjugatedVerb(String hint, int verbId) { 
        // Every hint except "conj" replaces the verb: "conjaux" asks for the main verb's perfect
        // auxiliary, and the others look up a fixed verb by its infinitive.
        if (hint.equals("conjaux")) {
            // perfect tense auxiliary of the main verb
            verbId = getPerfectTenseAuxiliary(verbId);
        } else if (hint.equals("conjwerden")) {
            verbId = mDb.makeId("werden");
        } else if (hint.equals("conjhave")) {
            verbId = mDb.makeId("have");
        } else if (hint.equals("conjwill")) {
            verbId = mDb.makeId("will");
        } else if (hint.equals("conjbe")) {
            verbId = mDb.makeId("be");
        } else if (hint.equals("conjdo")) {
            verbId = mDb.makeId("do");
        } else {
            // JUnit's Assert throws on failure whether or not JVM assertions are enabled, so an
            // unknown hint stops rendering.
            Assert.assertEquals("conj", hint);
        }
        return verbId;
    }

    // return the id of the verb whose first form is used for the given hint
    private int getFirstVerb(String hint, int verbId) {
        if (hint.equals("firstaux")) {
            // perfect tense auxiliary of the main verb
            verbId = getPerfectTenseAuxiliary(verbId);
        } else {
            // Only "first" and "firstaux" are accepted; "first" keeps the given verb.
            Assert.assertEquals("first", hint);
        }
        return verbId;
    }

    // render an array of text or special formats or conjugations, in given verbId for given tense, only for given person if person!=null
    private ArrayList<String[]> renderVerbTenseGeneric(int verbId, String[] format, String person) {
        // The first pass resolves every part that does not depend on the person. The second pass
        // builds one output row per form found for the conjugated verb.
        String[] names = new String[format.length]; // format with the fixed parts resolved
        ArrayList<VerbDatabase.VerbForm> list = null; // forms of the conjugated verb
        int actualverbId = 0; // id of the verb that is actually conjugated (may be an auxiliary)
        for (int k = 0; k < format.length; k++) {
            String tense = format[k];
            if (tense.charAt(0) != '@') {
                // literal text
                names[k] = tense;
            } else if (tense.startsWith("@pron")) {
                // pronouns are resolved per form below
                names[k] = tense;
            } else if (tense.startsWith("@conj")) { // e.g. @conjaux@TENSENAME
                // Allows at most one conjugating part per format, since only one list of forms is
                // kept.
                Assert.assertEquals(null, list);
                String[] bit = tense.split("@"); // ["", hint, "TENSENAME"]
                // A part such as "@conjaux@X" splits into three pieces. Any extra '@' inside the
                // tense name fails this check.
                Assert.assertEquals(bit.length, 3);
                actualverbId = getActualConjugatedVerb(bit[1], verbId); // might be auxiliary instead
                int tenseId = mDb.makeId(bit[2]);
                list = mDb.findTense(actualverbId, tenseId);
                names[k] = tense;
            } else if (tense.startsWith("@first")) { // e.g. @firstaux@TENSENAME
                int tenseId, firstVerbId;
                String[] bit = tense.split("@"); // ["", hint, "TENSENAME"]
                Assert.assertEquals(bit.length, 3);
                firstVerbId = getFirstVerb(bit[1], verbId); // might be auxiliary instead
                tenseId = mDb.makeId(bit[2]);
                names[k] = mDb.getFirstForTense(firstVerbId, tenseId);
                // The participle marking reads actualverbId, which is set only by a "@conj" part.
                // The format therefore needs its conjugating part before the "@first" part.
                if ((mLanguage.equals("fr") || mLanguage.equals("it")) && bit[2].equals("Participle")) {
                    String auxName = mDb.makeString(actualverbId);
                    if (auxName.equals("essere") || auxName.equals("etre")) {
                        // The "@hack@" prefix defers the participle to the second pass, where it
                        // is inflected per person.
                        names[k] = "@hack@" + names[k];
                    }
                }
            } else { // unknown
                logger.severe("unknown meta prefix " + tense);
                Assert.fail("unknown meta prefix " + tense);
            }
        }

        // keep only the forms matching the requested person
        if (person != null) {
            ArrayList<VerbDatabase.VerbForm> tmp = new ArrayList<VerbDatabase.VerbForm>(6);
            for (VerbDatabase.VerbForm vf: list) {
                if (formsMatch(mDb.makeString(vf.mPerson), person)) tmp.add(vf);
            }
            list = tmp;
        }

        Assert.assertNotNull(list);

        // render list of tense forms, for this verb and person
        ArrayList<String[]> result = new ArrayList<String[]>();
        for (VerbDatabase.VerbForm vf: list) {
            // The extra last column carries the form's marker; renderVerbTenseHtml reads it as a
            // CSS class and Conjugate blanks it.
            String[] item = new String[names.length+1]; // last column holds the extra marker of the form
            String pronoun = "";
            for (int k = 0; k < names.length; k++) {
                String name = names[k];
                if (name.startsWith("@conj")) {
                    item[k] = mDb.makeString(vf.mForm);
                    // Only the plain "@conj@" hint fills the marker. Auxiliary hints leave it
                    // empty, and the row is then styled "reg".
                    item[names.length] = name.startsWith("@conj@") ? mDb.makeString(vf.mExtra) : "";
                } else if (name.equals("@pron")) {
                    pronoun = mDb.makeString(vf.mPerson);
                    // The raw person code is kept in pronoun so a later "@hack@" part in the same
                    // row can read it.
                    item[k] = mNames.namePronoun(pronoun);
                } else if (name.equals("@pronno")) {
                    item[k] = ""; // pronoun omitted
                } else if (name.equals("@pronopt")) {
                    pronoun = mDb.makeString(vf.mPerson);
                    item[k] = "(" + mNames.namePronoun(pronoun) + ")";
                } else if (name.startsWith("@hack@")) { // fr/it participle agreeing with the person
                    // Person codes starting with a character up to '3' count as singular; all
                    // others count as plural.
                    if (pronoun.charAt(0) <= '3') {
                        item[k] = name.substring(6); // singular persons: participle unchanged
                    } else {
                        if (mLanguage.equals("fr")) { // plural: append "s"
                            // For example, "allé" becomes "allés".
                            item[k] = name.substring(6) + "s";
                        }
                        if (mLanguage.equals("it")) { // plural: last letter becomes "i"
                            // For example, "andato" becomes "andati".
                            item[k] = name.substring(6, name.length() - 1) + "i";
                        }
                    }
                } else {
                    Assert.assertFalse(name.charAt(0) == '@');
                    item[k] = names[k]; // literal string
                }
            }
            result.add(item);
        }

        return result;
    }

    private void renderVerbTenseHtml(StringBuilder br, int verbId, String tenseformat, boolean verbose, boolean withPronoun, boolean withPlayback) {
        logger.info("render verb html tense " + tenseformat);
        // The long tense name is used only in single-column layout, where there is room for it.
        String name = verbose ? mNames.nameTenseLong(tenseformat) : mNames.nameTenseShort(tenseformat);
        String[] format = mNames.getExpandedFormat(tenseformat); // format of the tense, as parts
        Assert.assertNotNull(format);        	
        ArrayList<String[]> result = renderVerbTenseGeneric(verbId, format, null);

        // Clicking the tense heading calls the page's Tense function, which passes the tense key
        // to the host activity.
        br.append("<div style='white-space:nowrap;' class=tense onclick='javascript:Tense(\"");
        br.append(tenseformat);
        br.append("\")'>");
        br.append(name);        
        br.append("</div>\n");

        // The first form is compared against this placeholder instead of a real pronoun name, so
        // it gets no repeat bullet.
        String pronoun = "@@@@@@@";
        for (String[] item : result) {
            String hack = item[item.length-1];
            // A marker that is not a single character is reduced to one class by priority u, i, s,
            // a. For example, "ai" becomes "i" and an empty marker becomes "reg".
            if (hack.length() != 1) {
                if (hack.indexOf("u") != -1) {
                    hack = "u";
                } else if (hack.indexOf("i") != -1) {
                    hack = "i";
                } else if (hack.indexOf("s") != -1) {
                    hack = "s";
                } else if (hack.indexOf("a") != -1) {
                    hack = "a";
                } else {
                    hack = "reg";
                }
            }
            br.append("<div style='white-space:nowrap;' class='form " + hack + "'>\n");
            // The returned pronoun carries over to the next row, so consecutive forms with the
            // same pronoun text are bulleted.
            pronoun = renderOneFromHtml(br, item, format, pronoun, withPronoun, withPlayback);
            br.append("</div>\n");
        }
    }

    // render a single conjugated form; returns its pronoun so the next form can be compared with it
    private String renderOneFromHtml(StringBuilder br, String[] item, String[] format, String pronoun, boolean withPronoun, boolean withPlayback) {
        // With playback on, the whole form is wrapped in a clickable element whose Words call
        // receives the text to read aloud.
        if (withPlayback) {
            br.append("<div class=playback onclick='javascript:Words(\"");
            renderHtmlPlaybackString(br, item, format, withPronoun);
            br.append("\")'><span class=audio></span><span>&nbsp;</span>");
        }
        String current = "";
        for (int k = 0; k < format.length; k++) {
            if (format[k].startsWith("@pron")) {
                current = item[k];
                // The bullet is written even when withPronoun hides the pronoun itself.
                if (pronoun.equals(current)) br.append("&#x02022;"); // bullet when the pronoun repeats the previous one
                if (withPronoun) br.append(current);
            } else {
                // Spaces become non-breaking so a multi-word form stays on one line.
                br.append(item[k].replaceAll(" ", "&nbsp;"));
            }
            br.append("&nbsp;"); // separator between elements
        }
        if (withPlayback) br.append("</div>");
        // Returns the last pronoun part's text, or "" when the format has no pronoun part.
        return current;
    }

    // words to be read out by the javascript callback, with apostrophes escaped
    private void renderHtmlPlaybackString(StringBuilder br, String[] item, String[] format, boolean pronouns) {
        // Pronoun parts are included only when pronouns are requested. Other parts, including
        // empty ones, are each followed by a space.
        for (int k = 0; k < format.length; k++) {
            if (format[k].equals("@pronopt") || format[k].equals("@pron")) {
                if (pronouns) {
                    br.append(item[k].replaceAll("'", "&#39;")); // chr(39) == '
                    if (!item[k].endsWith("'")) br.append(" "); // no space after elided pronouns
                }
            } else {
                br.append(item[k].replaceAll("'", "&#39;"));
                br.append(" "); // word separator
            }
        }
    }

    /**
     * Returns null for an unknown verb. Otherwise it returns a complete HTML document whose
     * scripts forward clicks to window.Activity.ReadWords and window.Activity.ShowTense.
     */
    public String renderVerbHtml(String verb, String css, String lang, Set<String> tenses, int columns, boolean withLabel, boolean withTranslation, boolean withPronouns, boolean withPlayback) { 
        logger.info("render verb html " + verb);
        // A column count of 0 means the default of three columns.
        if (columns == 0) columns = 3;
        int verbId = mDb.makeId(verb);
        if (verbId < 0) return null;
        ArrayList<String> list = new ArrayList<String>(20);
        // Tenses appear in the order of getTenseList, not the set's order, and names in the set
        // that are not in that list are ignored.
        for (String tensename : getTenseList()) {
            if (tenses.contains(tensename)) list.add(tensename);
        }
        StringBuilder br = new StringBuilder(4096);
        br.append("<html>\n<head>\n");
        br.append("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/>\n");
        br.append("<link rel='stylesheet' type='text/css' href='" + css + "'>");
        br.append("<script type='text/javascript'>\n" +
                "function Words(s) { window.Activity.ReadWords(s); }\n" +
                "function Tense(s) { window.Activity.ShowTense(s); }\n" +
                "</script>\n");
        br.append("</head>\n<body>\n");

        if (withLabel) {
            br.append("<h3 class=title style='white-space:nowrap;'>");
            renderTitle(br, verbId, lang, true, true, withTranslation, true); // br, verbId, lang, WithName, WithConjugation, WithTranslation, WithPhonetic
            br.append("</h3>");
        }

        br.append("<table>\n");
        int num = 0;
        for (String tense : list) {
            // A row opens before every columns-th cell and closes after it.
            if (num % columns == 0) br.append("<tr>");
            br.append("<td valign=top>");
            renderVerbTenseHtml(br, verbId, tense, columns == 1, withPronouns, withPlayback);
            br.append("</td>");
            num++;
            if (num % columns == 0) br.append("</tr>\n");
        }
        // Pads the last row. For example, 5 tenses in 3 columns leave num at 5, so one empty cell
        // is added before the row closes.
        if (num % columns != 0) {
            while (num % columns != 0) { br.append("<td>&nbsp;</td>"); num++; }
            br.append("</tr>\n");
        }
        br.append("</table>\n");

        br.append("<h3>&nbsp;</h3>"); // blank space at bottom

        br.append("</body>\n</html>\n");
        logger.info("render verb html size " + br.length());

        return br.toString();
    }

    public ArrayList<String> getImportantVerbs() {
        return mDb.getVerbsMatchingLabel("top10");
    }
    
    // ------- delegated names

    public ArrayList<String> getTenseList() {
        return mNames.getTenseList();
    }

    public ArrayList<String> getFormList() {
        return mNames.getFormList();
    }

    public ArrayList<String> getExpandedFormList(Set<String> showlabels) {
        return mNames.getExpandedFormList(showlabels);
    }

    public String nameTenseShort(String formatter) {
        return mNames.nameTenseShort(formatter);
    }

    public String nameTenseLong(String key) {
        return mNames.nameTenseLong(key);
    }

    public Map<String, String> nameTenseLongMap() {
        return mNames.nameTenseLongMap();
    }

    public String namePronoun(String pron) {
        return mNames.namePronoun(pron);
    }
    
    // ------- delegated db queries
    
    public String[] getAllInfinitiveNamesSorted() {
        return mDb.getAllVerbNamesSorted();
    }

    public String[] getSearchSuggestions() {
        return mDb.getSearchSuggestions();
    }

    public int[] getAllInfinitiveIdsSorted() {
        return mDb.getAllVerbNameIdsSorted();
    }

    public ArrayList<String> getVerbsMatchingConjugation(String query) {
        return mDb.getVerbsMatchingConjugation(query);
    }

    public ArrayList<String> getVerbsMatchingLabel(String query) {
        return mDb.getVerbsMatchingLabel(query);
    }

    public boolean hasTensePronouns(String tenseformat) {
        return mNames.hasTensePronouns(tenseformat);
    }

    // persons match if they are equal or share the first character
    private static boolean formsMatch(String oneform, String otherform) {
        // Two empty strings match only through equals; an empty string never matches a non-empty
        // one.
        return oneform.equals(otherform) || (oneform.length() >= 1 && otherform.length() >= 1 && oneform.charAt(0) == otherform.charAt(0));
    }

    public static String join(String[] array, String delim) {
        StringBuffer b = new StringBuffer();
        for (int k = 0; k < array.length; k++) {
            if (k != 0) b.append(delim);
            b.append(array[k]);
        }
        return b.toString();
    }

    // if person!=null then restrict to that person, otherwise return all person forms
    public ArrayList<String> Conjugate(String verb, String tense, String person) {
        // A negative id marks an unknown verb, which is logged and answered with null.
        int verbId = mDb.makeId(verb);
        if (verbId < 0) { // no such verb
            logger.severe("unknown verb: " + verb);
            return null;
        }
        String[] names = mNames.getExpandedFormat(tense);
        Assert.assertNotNull(names);        	
        // optional pronouns are left out
        for (int i = 0; i < names.length; i++) {
        	if (names[i].equals("@pronopt"))
        		names[i] = "@pronno";
        	
        	if (names[i].equals("@pronopt"))
        		names[i] = "@pronno";        	
        }
        ArrayList<String[]> result = renderVerbTenseGeneric(verbId, names, person);
        ArrayList<String> list = new ArrayList<String>(5);
        for (String[] item : result) {
            // The blanked marker column is still joined, so each line ends with the delimiter. For
            // example, ["ich","bin",""] becomes "ich bin ".
            item[item.length-1] = ""; // clear extra marker column
            list.add(join(item, " "));
        }
        return list;
    }

    // determine the auxiliary verb used for perfect tenses of the given verb
    public int getPerfectTenseAuxiliary(int verbId) {
        String auxverb;
        // Wrapping the labels in semicolons makes contains match whole labels only. For example,
        // "x;sein" becomes ";x;sein;", which contains ";sein;", while a label "seinx" does not
        // match.
        String conjugation = ";" + mDb.getConjugation(verbId) + ";";
        if (mLanguage.equals("de")) {
            auxverb = "haben"; // default haben
            if (conjugation.contains(";sein;") || conjugation.contains(";sein2;")) auxverb = "sein";
        } else if (mLanguage.equals("es")) {
            auxverb = "haber";
        } else if (mLanguage.equals("fr")) {
            auxverb = "avoir"; // default avoir
            if (conjugation.contains(";etre;") || conjugation.contains(";etre2;")) auxverb = "etre";
        } else if (mLanguage.equals("it")) {
            auxverb = "avere"; // default avere
            if (conjugation.contains(";essere;") || conjugation.contains(";essere2;")) auxverb = "essere";
        } else if (mLanguage.equals("pt")) {
            auxverb = "ter";
        } else if (mLanguage.equals("en")) {
            auxverb = "have";
        } else {
            // The Java assert fires only with assertions enabled; otherwise the method returns -1
            // for an unsupported language.
            assert (false); // unsupported language
            return -1;
        }
        // The auxiliary is returned as a database id, looked up by its infinitive like any other
        // verb.
        return mDb.makeId(auxverb);
    }
}

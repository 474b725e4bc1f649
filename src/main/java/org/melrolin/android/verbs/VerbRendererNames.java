package org.melrolin.android.verbs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tense and pronoun names of Portuguese, the app's language (the only one given here), and the
 * format of each tense as VerbRenderer reads it: literal words, @pron, @pronopt, @conj@Tense,
 * @conjaux@Tense, @first@Tense.
 */
public class VerbRendererNames {
    // key, format parts, long name, short name; Translation has no format
    private static final String[][] kTenses = {
        { "Present", "@pron @conj@Present", "Presente", "Presente" },
        { "Imperfect", "@pron @conj@Imperfect", "Pretérito imperfeito", "Imperfeito" },
        { "Preterite", "@pron @conj@Preterite", "Pretérito perfeito", "Perfeito" },
        { "Future", "@pron @conj@Future", "Futuro do presente", "Futuro" },
        { "Conditional", "@pron @conj@Conditional", "Futuro do pretérito", "Condicional" },
        { "PresentSubjunctive", "que @pron @conj@PresentSubjunctive", "Presente do subjuntivo", "Subjuntivo" },
        { "Imperative", "@conj@Imperative @pronopt", "Imperativo", "Imperativo" },
        { "PresentPerfect", "@pron @conjaux@Present @first@Participle", "Pretérito perfeito composto", "Perfeito composto" },
        { "Participle", "@conj@Participle", "Particípio", "Particípio" },
        { "Gerund", "@conj@Gerund", "Gerúndio", "Gerúndio" },
        { "Translation", null, "Tradução", "Tradução" },
    };
    private static final String[] kForms = { "1", "2", "3", "4", "5", "6" };
    private static final String[] kPronouns = { "eu", "tu", "ele/ela", "nós", "vós", "eles/elas" };

    private final Map<String, String[]> mTenses = new LinkedHashMap<String, String[]>();
    private final Map<String, String> mPronouns = new HashMap<String, String>();

    public VerbRendererNames(String language) {
        for (String[] t : kTenses)
            mTenses.put(t[0], t);
        mPronouns.put("", "");
        for (int i = 0; i < kForms.length; i++)
            mPronouns.put(kForms[i], kPronouns[i]);
    }

    /** the tenses in display order, without the pseudo-tense Translation */
    public ArrayList<String> getTenseList() {
        ArrayList<String> out = new ArrayList<String>(mTenses.keySet());
        out.remove("Translation");
        return out;
    }

    /** a fresh array each call; null for a tense without a format */
    public String[] getExpandedFormat(String tense) {
        String[] t = mTenses.get(tense);
        return (t == null || t[1] == null) ? null : t[1].split(" ");
    }

    public boolean hasTensePronouns(String tense) {
        String[] format = getExpandedFormat(tense);
        if (format != null)
            for (String part : format)
                if (part.startsWith("@pron"))
                    return true;
        return false;
    }

    public ArrayList<String> getFormList() {
        return new ArrayList<String>(Arrays.asList(kForms));
    }

    /** the pronouns of the given form tags, in form order */
    public ArrayList<String> getExpandedFormList(Set<String> showlabels) {
        ArrayList<String> out = new ArrayList<String>();
        for (String form : kForms)
            if (showlabels.contains(form))
                out.add(namePronoun(form));
        return out;
    }

    public String namePronoun(String pron) {
        return mPronouns.get(pron);
    }

    public String nameTenseLong(String key) {
        return mTenses.get(key)[2];
    }

    public String nameTenseShort(String key) {
        return mTenses.get(key)[3];
    }

    public Map<String, String> nameTenseLongMap() {
        Map<String, String> out = new LinkedHashMap<String, String>();
        for (String key : mTenses.keySet())
            out.put(key, nameTenseLong(key));
        return out;
    }
}

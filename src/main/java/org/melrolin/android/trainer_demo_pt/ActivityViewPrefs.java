/*
 * Builds the app's settings screen in code and registers the default value and type of each
 * setting it uses. InitPreferences stores the tense list, the tense-to-title map and the
 * translation languages in static fields. GetPreferences then registers every setting as a group,
 * section and name triple, adding one boolean per tense, and hands the filled helper to its
 * caller. On create, createPreferenceHierarchy builds widgets whose keys join the same triples
 * with colons, so each widget shows and edits the value those calls describe. InitPreferences must
 * run before this activity is created, because the screen reads the tense fields without a null
 * check.
 */
package org.melrolin.android.trainer_demo_pt;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Window;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.melrolin.android.base.ListPreferenceWithSummary;
import org.melrolin.android.base.PreferenceHelper;
import org.melrolin.android.base.Tracker;
import org.melrolin.android.base.UpdateHelper;

public class ActivityViewPrefs extends PreferenceActivity {

  @SuppressWarnings("unused")
  private static Logger logger = Logger.getLogger("base");

  /**
   * These fields are static, so the values set once by InitPreferences are seen by GetPreferences
   * and by every instance of this screen. They stay null until that call.
   */
  private static List<String> mTenseList = null;
  private static Map<String, String> mTenseMap = null;
  private static List<String> mImportantList = null;
  private static String[] mTranslationLanguages = null;

  /**
   * The caller's references are stored as given. Any later change the caller makes to these lists
   * or the map shows up here.
   */
  public static void InitPreferences(
      List<String> iTenseList, Map<String, String> iTenseMap, List<String> iImportantList,
      String[] iTranslationLanguages) {
    mTenseList = iTenseList;
    mTenseMap = iTenseMap;
    mImportantList = iImportantList;
    mTranslationLanguages = iTranslationLanguages;
  }
  
  /**
   * Each AddPref call passes a group, a section, a name, a default written as a string and a type.
   * Defaults stay strings even for int and date settings, so for example Speed "80" must match one
   * of the stored values in the speed list built below.
   */
  public static PreferenceHelper GetPreferences(Activity iActivity) {
    PreferenceHelper helper = new PreferenceHelper(iActivity);
    helper.AddPref("Dialog", "Misc", "GeneralHelp2", "true", PreferenceHelper.PREF_TYPE_BOOLEAN);
    helper.AddPref("Dialog", "Misc", "TermsOfService", "true", PreferenceHelper.PREF_TYPE_BOOLEAN);
    helper.AddPref("Main", "Misc", "CreateSampleDrill", "true", PreferenceHelper.PREF_TYPE_BOOLEAN);
    helper.AddPref("Main", "Misc", "ShowBackups", "false", PreferenceHelper.PREF_TYPE_BOOLEAN);
    helper.AddPref("Dialog", "Misc", "LastTipShowing", "2009/01/01", PreferenceHelper.PREF_TYPE_DATE);
    
    helper.AddPref("Trainer", "TTS", "Enabled", "true", PreferenceHelper.PREF_TYPE_BOOLEAN);
    helper.AddPref("Trainer", "TTS", "BottomOnly", "false", PreferenceHelper.PREF_TYPE_BOOLEAN);
    helper.AddPref("Trainer", "TTS", "Speed", "80", PreferenceHelper.PREF_TYPE_INT);
    
    helper.AddPref("Verb", "Language", "Translation", "auto", PreferenceHelper.PREF_TYPE_STRING);
    
    helper.AddPref("Trainer", "View", "TranslationFront", "true", PreferenceHelper.PREF_TYPE_BOOLEAN);
    helper.AddPref("Trainer", "View", "TranslationBack", "false", PreferenceHelper.PREF_TYPE_BOOLEAN);
    helper.AddPref("Trainer", "View", "Conjugation", "false", PreferenceHelper.PREF_TYPE_BOOLEAN);
    helper.AddPref("Trainer", "View", "Vibrate", "true", PreferenceHelper.PREF_TYPE_BOOLEAN);

    helper.AddPref("View", "Misc", "UseTTS", "false", PreferenceHelper.PREF_TYPE_BOOLEAN);
    helper.AddPref("View", "Misc", "RememberScale", "true", PreferenceHelper.PREF_TYPE_BOOLEAN);
    // The default "2" is one of the four values, 1 to 4, that the columns list offers.
    helper.AddPref("View", "Misc", "DispColumns", "2", PreferenceHelper.PREF_TYPE_INT);
    helper.AddPref("View", "Misc", "DispLang", "", PreferenceHelper.PREF_TYPE_STRING);
    helper.AddPref("View", "Misc", "UsePronouns", "false", PreferenceHelper.PREF_TYPE_BOOLEAN);
    helper.AddPref("View", "Misc", "ShowTitle", "true", PreferenceHelper.PREF_TYPE_BOOLEAN);
    helper.AddPref("View", "Misc", "ShowTranslation", "true", PreferenceHelper.PREF_TYPE_BOOLEAN);
    // The default "dark" matches one of the two stored values in the background list.
    helper.AddPref("View", "Misc", "Background", "dark", PreferenceHelper.PREF_TYPE_STRING);
    helper.AddPref("View", "Misc", "SavedScale", "100", PreferenceHelper.PREF_TYPE_INT);
    // If InitPreferences has not run, no tense settings are registered and only the fixed ones
    // above are.
    if (mTenseList != null) {
      for (String tense: mTenseList) {
        // Default to off for imperfect subjunctive -se.
        if (tense.equals("ImperfectSubjunctiveSe")) {
          helper.AddPref("View", "Tenses", tense, "false", PreferenceHelper.PREF_TYPE_BOOLEAN);
        } else {
          helper.AddPref("View", "Tenses", tense, "true", PreferenceHelper.PREF_TYPE_BOOLEAN);
        }
      }
    }
    // This is called only after every AddPref call, so the helper holds the full set of settings
    // before it acts.
    helper.MaybeInitPrefs();
    return helper;
  }

  @Override
  protected void onStart() {
    super.onStart();
    Tracker.activityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    Tracker.activityStop(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Android requires window features to be requested before any content is set, so this call
    // comes before the screen is built.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    // The hierarchy is built in code rather than from a layout resource, so the number of tense
    // checkboxes can follow whatever list InitPreferences supplied.
    setPreferenceScreen(createPreferenceHierarchy());
  }

  /**
   * Categories and settings are all added directly to root, in order. A category is therefore a
   * header placed before the settings that follow it, not a container for them, and the order of
   * the addPreference calls is the order on screen.
   */
  private PreferenceScreen createPreferenceHierarchy() {
    // Root
    PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
    PreferenceCategory trainerPrefCat = new PreferenceCategory(this);
    trainerPrefCat.setTitle(R.string.pref_title_trainer);
    root.addPreference(trainerPrefCat);

    CheckBoxPreference vibratePref = new CheckBoxPreference(this);
    // This key matches the Trainer, View, Vibrate entry in GetPreferences, so the checkbox reads
    // and writes that same stored value.
    vibratePref.setKey("Trainer:View:Vibrate");
    vibratePref.setTitle(R.string.pref_vibrate);
    root.addPreference(vibratePref);

    CheckBoxPreference enableTTSPref = new CheckBoxPreference(this);
    enableTTSPref.setKey("Trainer:TTS:Enabled");
    enableTTSPref.setTitle(R.string.pref_tts);
    root.addPreference(enableTTSPref);

    CheckBoxPreference ttsBottomOnlyPref = new CheckBoxPreference(this);
    ttsBottomOnlyPref.setKey("Trainer:TTS:BottomOnly");
    ttsBottomOnlyPref.setTitle(R.string.pref_tts_bottom);
    root.addPreference(ttsBottomOnlyPref);

    {
      // The labels and values pair by index, five steps from slowest to fastest. For example, the
      // label "0" stores "80", which is the Speed default.
      String[] keys = {"--", "-", "0", "+", "++"};
      String[] values = {"50", "65", "80", "100", "125"};

      ListPreference ttsSpeed = new ListPreferenceWithSummary(
          this, "Trainer:TTS:Speed", keys, values);
      ttsSpeed.setDialogTitle(R.string.pref_tts_speed);
      ttsSpeed.setTitle(R.string.pref_tts_speed);
      root.addPreference(ttsSpeed);
    }

    {
      // The same array serves as both the labels and the stored values, so a language is stored
      // exactly as it is displayed.
      String[] keysValues = mTranslationLanguages;

      ListPreference translationLanguage = new ListPreferenceWithSummary(
          this, "Verb:Language:Translation", keysValues, keysValues);
      translationLanguage.setDialogTitle(R.string.pref_translation_language);
      translationLanguage.setTitle(R.string.pref_translation_language);
      root.addPreference(translationLanguage);
    }

    CheckBoxPreference showTranslationFrontPref = new CheckBoxPreference(this);
    showTranslationFrontPref.setKey("Trainer:View:TranslationFront");
    showTranslationFrontPref.setTitle(R.string.pref_translation_front);
    root.addPreference(showTranslationFrontPref);

    CheckBoxPreference showTranslationBackPref = new CheckBoxPreference(this);
    showTranslationBackPref.setKey("Trainer:View:TranslationBack");
    showTranslationBackPref.setTitle(R.string.pref_translation_back);
    root.addPreference(showTranslationBackPref);

    // Conjugate section.
    PreferenceCategory conjugatorPrefCat = new PreferenceCategory(this);
    conjugatorPrefCat.setTitle(R.string.pref_title_conjugator);
    root.addPreference(conjugatorPrefCat);

    CheckBoxPreference showPronouns = new CheckBoxPreference(this);
    showPronouns.setKey("View:Misc:UsePronouns");
    showPronouns.setTitle(R.string.pref_show_pronouns);
    root.addPreference(showPronouns);

    CheckBoxPreference showTitle = new CheckBoxPreference(this);
    showTitle.setKey("View:Misc:ShowTitle");
    showTitle.setTitle(R.string.pref_show_title);
    root.addPreference(showTitle);

    CheckBoxPreference showTranslation = new CheckBoxPreference(this);
    showTranslation.setKey("View:Misc:ShowTranslation");
    showTranslation.setTitle(R.string.pref_show_translation);
    root.addPreference(showTranslation);

    CheckBoxPreference rememberScale = new CheckBoxPreference(this);
    rememberScale.setKey("View:Misc:RememberScale");
    rememberScale.setTitle(R.string.pref_remember_zoom);
    root.addPreference(rememberScale);
    
    {
      String[] values = {"dark", "lite"};
      // The labels come from string resources so they can be translated, while the stored values
      // stay the fixed strings "dark" and "lite" that the default uses.
      String[] keys = new String[] { getString(R.string.pref_background_dark),
                                     getString(R.string.pref_background_lite)
                                   };
      ListPreference columns = new ListPreferenceWithSummary(this, "View:Misc:Background",
                                                             keys, values);
      columns.setDialogTitle(R.string.pref_background);
      columns.setTitle(R.string.pref_background);
      root.addPreference(columns);
    }

    {
      // The labels and the stored values are the same digits, so the choice shown is the number
      // stored. The default "2" is among them.
      String[] values = new String[]{"1", "2", "3", "4"};
      ListPreference columns = new ListPreferenceWithSummary(this, "View:Misc:DispColumns",
                                                             values, values);
      columns.setDialogTitle(R.string.pref_columns);
      columns.setTitle(R.string.pref_columns);
      root.addPreference(columns);
    }

    // Tense selection.
    PreferenceCategory tenseSelectionPrefCat = new PreferenceCategory(this);
    tenseSelectionPrefCat.setTitle(R.string.pref_title_tense_selection);
    root.addPreference(tenseSelectionPrefCat);

    // Each tense gets one checkbox with the key "View:Tenses:" plus the tense, matching the tense
    // entries in GetPreferences. If a tense is missing from mTenseMap, its title is null.
    for (String tense: mTenseList) {
      CheckBoxPreference checkbox = new CheckBoxPreference(this);
      checkbox.setKey("View:Tenses:" + tense);
      checkbox.setTitle(mTenseMap.get(tense));
      root.addPreference(checkbox);
    }

    // General Settings
    PreferenceCategory generalSettingsCat = new PreferenceCategory(this);
    generalSettingsCat.setTitle(R.string.pref_title_general);
    root.addPreference(generalSettingsCat);

    // The skip-splash checkbox appears only when the app is not the demo version. Its key has no
    // AddPref default in GetPreferences.
    if (!UpdateHelper.appIsDemoVersion(this)) {
      CheckBoxPreference skipSplashPref = new CheckBoxPreference(this);
      skipSplashPref.setKey("Debug:Misc:SkipSplash");
      skipSplashPref.setTitle(R.string.pref_skip_splash);
      root.addPreference(skipSplashPref);
    }

    CheckBoxPreference showBackups = new CheckBoxPreference(this);
    showBackups.setKey("Main:Misc:ShowBackups");
    showBackups.setTitle(R.string.pref_show_backups);
    root.addPreference(showBackups);

    CheckBoxPreference createSampleDrills = new CheckBoxPreference(this);
    createSampleDrills.setKey("Main:Misc:CreateSampleDrill");
    createSampleDrills.setTitle(R.string.pref_create_sample_drills);
    root.addPreference(createSampleDrills);

    return root;
  }
}

/*
 * Lets the user tick a subset of items and returns the choice to the calling activity. The caller
 * passes parallel arrays under "flags" and "keys", plus an optional "secondary" array and a "mode"
 * string. onCreate checks the rows from the flags, and each tap or select-all/none recounts the
 * title. Save copies the list's check states back into the flags and returns them with the keys
 * and mode, while Cancel finishes without a result.
 */
package org.melrolin.android.trainer_demo_pt;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.logging.Logger;

import org.melrolin.android.base.PreferenceHelper;
import org.melrolin.android.base.Tracker;
import org.melrolin.android.base.WordListAdapter;

public class ActivitySelector extends ListActivity {
  private static Logger logger = Logger.getLogger("train");
  private MenuHelper mMenuHelper;
  private PreferenceHelper mPrefs;
 
  
  /**
   * One entry per row, in the same order as mNames; its length bounds every loop over the list.
   */
  boolean[] mFlags;
  String[] mNames;
  /**
   * Optional and may be null; passed to the adapter by ActivitySelectorVerbs.
   */
  String[] mSecondary;
  String mMode;
  
  private PreferenceHelper InitPreferences() {
    PreferenceHelper prefs = new PreferenceHelper(this);
    prefs.MaybeInitPrefs();
    return prefs;
  }
  
  /**
   * Counts checked rows and fills the title format with count and total, e.g. 3 of 10 rows checked
   * passes 3 and 10.
   */
  public void UpdateTitle() {
    
    logger.info("selector: update title");
    ListView list = getListView();
    int num = 0;
    for (int i = 0; i < mFlags.length; i++) {
      if (list.isItemChecked(i)) num++;
    }

    
    String title = getString(R.string.title_selected);
    title = String.format(title, num, mFlags.length);
    setTitle(title);
  }

  public void buttonSelectAll(View v)  {
    Tracker.trackEvent("Selector", "Click", "SelectAll");
    ListView list = getListView();
    logger.info("select all " + mFlags.length);
    for (int i = 0; i< mFlags.length; i++) {
      list.setItemChecked(i, true);
    }
    UpdateTitle();
  }

  public void buttonSelectNone(View v)  {
    Tracker.trackEvent("Selector", "Click", "SelectNone");
    ListView list = getListView();
    logger.info("select none " + mFlags.length);
    for (int i = 0; i< mFlags.length; i++) {
      list.setItemChecked(i, false);
    }
    UpdateTitle();
  }

  public void buttonSave(View v)  {
    Tracker.trackEvent("Selector", "Click", "Save");
    ListView list = getListView();
    for (int i = 0; i < mFlags.length; i++) {
      // Overwrites the array received from the intent with the current check states before
      // returning it.
      mFlags[i] = list.isItemChecked(i);
    }

    Intent intent = new Intent();
    intent.putExtra("flags", mFlags);
    intent.putExtra("keys", mNames);
    
    intent.putExtra("mode", mMode);

    setResult(RESULT_OK, intent);
    finish();
  }
  
  public void buttonCancel(View v)  {
    Tracker.trackEvent("Selector", "Click", "Cancel");
    // No setResult here, so the caller gets RESULT_CANCELED and no data.
    finish();
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // Recounts after each tap so the title follows the toggled row.
    UpdateTitle();
  }

  /**
   * Hook that subclasses override to supply a different adapter; onCreate calls it before setting
   * the choice mode and the checks.
   */
  protected void setupAdaptor()  {
    setListAdapter(
        new WordListAdapter(this, android.R.layout.simple_list_item_multiple_choice, mNames));    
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

  @Override protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    
    logger.info("@@activity Selector");
    
    setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

    mPrefs = InitPreferences();
    mMenuHelper = new MenuHelper(this, MenuHelper.ModeEditor);
    setContentView(R.layout.selector);
    
    Intent intent = getIntent();
    // "flags" and "keys" are required: their lengths are read right away.
    mFlags = intent.getBooleanArrayExtra("flags");
    logger.info("@@@found values " + mFlags.length);
    mNames = intent.getStringArrayExtra("keys");
    logger.info("@@@found names " + mNames.length);
    mSecondary = intent.getStringArrayExtra("secondary");
    if (mSecondary != null)
      logger.info("@@@found secondary " + mSecondary.length);
    mMode = intent.getStringExtra("mode");

    setupAdaptor();
    ListView list = getListView();
    // Keeps row views from taking focus, so taps reach the list and toggle the check.
    list.setItemsCanFocus(false);
    list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    // Must come after setupAdaptor and CHOICE_MODE_MULTIPLE, since the list keeps check states
    // only while a choice mode is set.
    for (int i = 0; i < mFlags.length; i++) {
      list.setItemChecked(i, mFlags[i]);
    }
    UpdateTitle();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    mMenuHelper.Register(menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    mMenuHelper.HandleSelection(item);
    return true;
  }

}

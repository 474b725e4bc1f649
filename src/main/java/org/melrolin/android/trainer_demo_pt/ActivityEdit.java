/*
 * Creates a new drill or edits an existing one: the intent's type is empty for a new drill or
 * holds the path of the file to load. Cards are added by launching selector activities through
 * BitFlags; each accepted result is consumed by the flags, whose generated ids are then joined
 * into the unit. The unit and its flags live in static fields, so when the activity is recreated
 * with saved state, onCreate reuses them instead of loading again. Saving needs a title and at
 * least one card, writes the set under the storage directory using the unit's file name, and
 * closes the screen on success.
 */
package org.melrolin.android.trainer_demo_pt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;
import java.util.logging.Logger;

import org.melrolin.android.base.FileCache;
import org.melrolin.android.base.FileIO;
import org.melrolin.android.base.FlashCardSet;
import org.melrolin.android.base.PreferenceHelper;
import org.melrolin.android.base.Tracker;
import org.melrolin.android.base.UpdateHelper;

public class ActivityEdit extends Activity {

  private static Logger logger = Logger.getLogger ("vocabulary");
  
  private Glue mGlue;
  /**
   * Static together with mUnit, so the flags and the set survive the activity being recreated and
   * stay paired.
   */
  private static Glue.BitFlags mBitFlags;  
  private PreferenceHelper mPrefs;
  private MenuHelper mMenuHelper;
  
  private static FlashCardSet mUnit;
  
  private EditText mTitleView;
  /**
   * Intent type as received: empty when creating, otherwise the loaded path; it picks the window
   * caption and whether a save may overwrite.
   */
  private String mOriginalTitle;

  /**
   * A null param shows the string resource as is; otherwise the resource is used as a format
   * template filled with param.
   */
  private static void Alert (Context context, int id, String param) {
    String ok = context.getString (R.string.button_ok);
    String template = context.getString (id);
    String msg = (param == null) ? template : String.format (template, param);
    new AlertDialog.Builder (context).setMessage (msg).setPositiveButton (ok, null).show ();
  }

  private void NewUnit () {
    mUnit = new FlashCardSet ();
    mUnit.SetTitle ("");

    mTitleView.setText (mUnit.Title ());

    // Flags are built on the new unit; UpdateUnit then joins whatever ids these fresh flags
    // generate.
    mBitFlags = mGlue.new BitFlags (mUnit);
    UpdateUnit ();

    mMenuHelper.SetUnit (mUnit);
  }
  
  protected void Hookup (PreferenceHelper prefs) {
    mTitleView = (EditText) this.findViewById (R.id.editor_title);
    Button banner = (Button) this.findViewById (R.id.editor_ad);
    
    // The ad banner shows only in demo builds and is removed from the layout otherwise.
    if (!UpdateHelper.appIsDemoVersion (this)) {
    	banner.setVisibility (View.GONE);
    }    
  }

  
  public void buttonAdsHome (View view) {
    Tracker.trackEvent ("Edit", "Click", "Ads");

    // Only the text before the first @ in the stored value is opened, as on the about screen.
    UpdateHelper.launchUrlApp (this, mPrefs.getStringPreference ("Ad:Misc:Url").split ("@") [0]);
  }
  
  public void buttonSave (View view) {
    Tracker.trackEvent ("Edit", "Click", "Save");

    SaveUnit ();
  }

  public void buttonSelector (View clickedButton) {

    // The button's tag string selects which selector the flags build an intent for.
    String type = (String) clickedButton.getTag ();
    
    Tracker.trackEvent ("Edit", "Click", "Choose" + type);    
    logger.info ("clicked choose " + type);
    
    Intent intent = mBitFlags.MakeSelectorIntent (type, mPrefs, this);    
    // Uses request code 0; onActivityResult does not check the code and looks only at the result
    // code.
    this.startActivityForResult (intent, 0);
  }

  private void LoadUnit (String filepath) {
    logger.warning ("LoadUnit " + filepath);

    try {
      mUnit = (FlashCardSet) FileCache.ReadFromFile (filepath, true, true);
      mBitFlags = mGlue.new BitFlags (mUnit);
    }
    catch (Exception e) {
      logger.warning ("cannot load  unit " + e);
      // The dialog shows the exception text inside the load-error message.
      Alert (this, R.string.error_load_drill, e.toString ());
    }

    
    if (mUnit != null) {

      mTitleView.setText (mUnit.Title ());

      logger.warning ("LoadUnit title " + mUnit.Title ());
      logger.warning ("LoadUnit cards " + mUnit.NumCards ());

      UpdateWindowTitle ();

      mMenuHelper.SetUnit (mUnit);
    }
  }

  private void UpdateWindowTitle () {
    int numCards = mUnit.NumCards ();

    // An empty original title picks the create caption; e.g. editing a 12-card set formats the
    // edit caption with 12.
    String caption = this.getString (mOriginalTitle.equals ("") ? R.string.title_edit_create: R.string.title_edit);
    String newTitle = String.format (caption, numCards);
    ActivityEdit.this.setTitle (newTitle);
  }

  private void UpdateUnit () {
    logger.info ("update unit cards before " + mUnit.NumCards ());

    List<String> ids = mBitFlags.GenerateIds ();
    logger.info ("new ids: " + ids.size ());

    // JoinCards returns how many cards it added; the window title is then refreshed with the new
    // count.
    int added = mUnit.JoinCards (ids);
    logger.info ("new cards: " + added);

    UpdateWindowTitle ();
  }

  /**
   * Returns true only when the file was written; both a refused overwrite and a write exception
   * show a dialog and return false.
   */
  public static boolean WriteUnitToDisk (Context context, FlashCardSet unit, boolean okToOverwrite) {
	  boolean success = false;
	  
    String filePath = UpdateHelper.appStorageDir (context) + "/" + unit.Filename();
    logger.warning ("saving  unit " + filePath);
    
    // When overwriting is not allowed, an existing file with the same name blocks the save without
    // touching that file.
    if (!okToOverwrite && FileIO.FileExists (filePath)) {
        logger.warning ("cannot overwrite existing file ");
        Alert (context, R.string.error_cannot_overwrite, unit.Filename());
    }
    else {
	    try {
	        FileCache.WriteToFile (filePath, unit, true, 0x6F, true);
			success = true;	        
	    }       
	    catch (Exception e) {
	      logger.warning ("cannot save  unit " + e);
	      Alert (context, R.string.error_save_drill, e.toString ());      
	    }
    }
    return success;
  }
  
  
  private void SaveUnit () {
	String entered = mTitleView.getText ().toString();
	
	if (entered.equals ("")) {		
		Alert (this, R.string.error_no_name, null);
	} else {
		logger.warning ("saving  unit [" + entered + "]");		
		Tracker.trackEvent ("Edit", "Save", entered);
		// The title is set before the card-count check, so a zero-card attempt still keeps the
		// typed title on the static unit.
		mUnit.SetTitle (entered);		
		if (mUnit.NumCards () == 0) {
			Alert (this, R.string.error_zero_items, null);
		} else {
			// New drills (empty original title) may not overwrite an existing file, but edits may;
			// finish runs only after a successful write, so after any error the user stays on the
			// screen with their changes.
			boolean ok = WriteUnitToDisk (this, mUnit, !mOriginalTitle.equals(""));
			 if (ok) {
				 finish();
			 }
		}		
	}
  }



  @Override
  protected void onStart () {
    super.onStart ();
    Tracker.activityStart (this);
  }

  @Override
  protected void onStop () {
    super.onStop ();
    Tracker.activityStop (this);
  }

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);

    Intent startingIntent = this.getIntent ();
    this.setDefaultKeyMode (DEFAULT_KEYS_SHORTCUT);

    String type = startingIntent.getType ();
    logger.info ("@@ creating editor " + startingIntent.getAction () + " " + startingIntent.getData () + " " + type);

    mPrefs = ActivityViewPrefs.GetPreferences (this);

    mGlue = Glue.GetSingleton (null, this);

    mMenuHelper = new MenuHelper (this, MenuHelper.ModeEditor);

    setContentView (R.layout.editor);
    setTitle ("");

    Hookup (mPrefs);
    
    mOriginalTitle = type;
    // A fresh launch builds or loads the unit; a recreation with saved state reuses the static
    // unit and only refreshes the title and the menu.
    if (savedInstanceState == null) {
	    if (type.equals ("")) {
	      NewUnit ();
	    } else {	        
	        LoadUnit (type);
	    }
    } else if (mUnit != null) {
      UpdateWindowTitle ();
      mMenuHelper.SetUnit (mUnit);
    }
    
    
	// hide app icon
	ColorDrawable colorDrawable = new ColorDrawable (getResources ().getColor (android.R.color.transparent));
	colorDrawable.setBounds (0, 0, 0, 0); // size does not matter (transparent)
	getActionBar().setIcon (colorDrawable);    
  }

 
  @Override
  public void onActivityResult (int reqCode, int resCode, Intent data) {
    super.onActivityResult (reqCode, resCode, data);

    // A cancelled selector leaves both the flags and the unit unchanged.
    if (resCode == Activity.RESULT_OK) {
      mBitFlags.ConsumeResultIntent (data);
      UpdateUnit ();      
    }
  }


  @Override
  public boolean onKeyDown (int keyCode, KeyEvent event) {
    logger.warning ("key pressed " + keyCode);
    return super.onKeyDown (keyCode, event);
  }
  
  @Override
  public boolean onCreateOptionsMenu (Menu menu) {
    super.onCreateOptionsMenu (menu);
    
    mMenuHelper.Register (menu);
        
    return true;
  }
    
  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    // Handle item selection
    super.onOptionsItemSelected (item);
    
    mMenuHelper.HandleSelection (item);
    
    return true;
  }
    
  
}

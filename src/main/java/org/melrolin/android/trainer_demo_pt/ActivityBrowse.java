/*
 * Lists every drill file in the app's storage directory with a decoded name and a status line, and
 * routes taps to the trainer, the editor, or delete and reset actions. Reload rebuilds three
 * parallel vectors and a new adapter from a directory scan, and GetStatus loads each file to
 * compute its status. onResume reloads each time the screen returns, so drills created, edited or
 * trained elsewhere show their current status; delete and reset confirmations reload directly.
 * Demo builds show an ad button chosen in onStart, and onKeyDown treats some keys as debug
 * shortcuts that change preferences.
 */
package org.melrolin.android.trainer_demo_pt;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Logger;

import org.melrolin.android.base.FileCache;
import org.melrolin.android.base.FlashCardSet;
import org.melrolin.android.base.PreferenceHelper;
import org.melrolin.android.base.Tracker;
import org.melrolin.android.base.TwoLineListAdaptor;
import org.melrolin.android.base.UpdateHelper;

public class ActivityBrowse extends ListActivity {

  private static Logger logger = Logger.getLogger ("train");

  private Glue mGlue;
  private PreferenceHelper mPrefs;
  private MenuHelper mMenuHelper;
  private Random mGenerator;

  /**
   * Parallel lists filled in step by Reload: index i in each describes the same file, which the
   * click handlers rely on when mapping a row back to its file.
   */
  private Vector<String> mFiles;
  private Vector<String> mNames;
  private Vector<String> mStatus;
  
  /**
   * Chosen in onStart; buttonAdsHome opens its url, so it depends on onStart having run.
   */
  PreferenceHelper.AdInfo adInfo;

  /**
   * Returns the status text shown under a drill name. now comes from FlashCardSet.Now and is taken
   * once per reload, so every file is judged against the same value.
   */
  private String GetStatus (String url, short now) {    
    String full = UpdateHelper.appStorageDir (this) + "/" + url;
    logger.info ("loading [" + full + "]");
    
    long start = System.currentTimeMillis ();    
    
    String due = "";

    
    try {
        FlashCardSet unit = (FlashCardSet) FileCache.ReadFromFile (full, true, true);
        // Scheduled cards win over the all-bad check: a 10-card set with 0 scheduled and 10 bad
        // reads not started, while the same set with 3 scheduled reads review due.
        if (unit.NumCardScheduled (now) > 0) {
          due = ActivityBrowse.this.getString (R.string.drill_review_is_due);
        } else if (unit.NumCardsBads () == unit.NumCards ()) {
          due = ActivityBrowse.this.getString (R.string.drill_not_started);
        } else {
          due = "";
        }
        
    }      
    catch (Exception e) {
        logger.severe ("cannot load  unit " + e);
        // Any read or cast failure marks only this file as broken; the rest of the list still
        // loads.
        due = ActivityBrowse.this.getString (R.string.drill_broken);
    }
    
    long now2 = System.currentTimeMillis ();
    logger.info ("time used: " + (now2 - start) + "ms");
    
    return due;
  }
  
  private void Reload (String path) {    
    logger.info ("recreate browse adapter " + path);
    
    // Read on each reload, so toggling the preference takes effect the next time the list is
    // rebuilt.
    boolean debug_show = mPrefs.getPreferenceBool ("Main:Misc:ShowBackups");
    
    File dir = new File (path);    
    
    // If the path is not a readable directory, the previous adapter and its vectors stay in place.
    if (dir.isDirectory () &&  dir.canRead ()) {
      mFiles  = new Vector<String> (50);
      mNames  = new Vector<String> (50);
      mStatus = new Vector<String> (50);

      // Sorting uses the raw, still-encoded file names, so a name starting with a % escape sorts
      // before digits and letters whatever its decoded text.
      String[] files = dir.list ();
      
      // alphabetical ordering
      Arrays.sort (files);
      
      logger.info ("dir adapter num files found " + files.length);

      // Taken once, before the loop, so statuses do not drift while many files are loaded.
      short now = FlashCardSet.Now (); 
      
      for (int i=0; i<files.length; i++) {
        String file = files[i];
        
        // hide backup files
        if ((!debug_show) && (file.endsWith ("]"))) { 
          continue;
        }
          
        // Fallback display name when decoding throws, e.g. on a malformed escape such as a
        // trailing %; the file itself is still listed and can be opened.
        String name = "@encoding-problem@";
        try {
          // URL decoding also turns + into a space, so a file named my+words is shown as my words.
          name  = URLDecoder.decode (file, "UTF-8");
        }
        catch (Exception e) {}
        
        mNames.add (name);
        mFiles.add (file);  	
        mStatus.add (GetStatus (file, now));
      }
      
      logger.info ("dir adapter num files found " + mFiles.size ());
      
      // A new adapter is built on each reload, bound to the freshly created name and status
      // vectors.
      ListAdapter adapter = new TwoLineListAdaptor (this, R.layout.browser_row, mNames, mStatus);
      setListAdapter (adapter);
    }
    else {
      logger.info ("rannot read or not dir ");
    }
    
  }


  protected void Hookup (PreferenceHelper prefs) {
    logger.info ("gui hook up");
      
  }


  public void buttonAdsHome (View view) {
    Tracker.trackEvent ("Browse", "Click", "Ad");

    // Uses the ad chosen in the most recent onStart.
    UpdateHelper.launchUrlApp (this, adInfo.url);
  }  
  
  public void buttonNewDrill (View view) {
    Tracker.trackEvent ("Browse", "Click", "CreateNewDrill");

    // An empty path tells ActivityEdit to create a new drill instead of loading one.
    CreateOrEditEntry ("");
  }  

  @Override
  protected void onResume () {   
    super.onResume ();
    
    // The flag is cleared right after the samples are created, so they are made once until
    // something sets it again; this runs before Reload so the new files appear in this listing.
    if (mPrefs.getPreferenceBool ("Main:Misc:CreateSampleDrill")) {
      mGlue.CreateSampleDrills (this);
      mPrefs.setBooleanPreference ("Main:Misc:CreateSampleDrill", false);
    }
    
    Reload (UpdateHelper.appStorageDir (this));
    
    logger.info ("update house ad");
  }
  
  @Override
  protected void onStart () {
    super.onStart ();
    Tracker.activityStart (this);
    
    // A new ad is picked on each start, so it can change whenever the screen comes back to the
    // foreground.
    adInfo = mPrefs.GetRandomAd ();
    Button ad1 = (Button) this.findViewById (R.id.browser_ad1);
    Button ad2 = (Button) this.findViewById (R.id.browser_ad2);
    
    if (UpdateHelper.appIsDemoVersion (this)) {    	
    	ad1.setText (adInfo.text);
    	// A six-digit hex RGB value gains a full alpha byte: 336699 parses to 0x00336699, and
    	// subtracting 0x01000000 wraps to 0xFF336699, an opaque colour.
    	ad1.setBackgroundColor (Integer.parseInt (adInfo.color, 16) - 0x01000000);
    	    	
    	ad2.setText (adInfo.text);
    	ad2.setBackgroundColor (Integer.parseInt (adInfo.color, 16) - 0x01000000);
    } else {
    	ad1.setVisibility (View.GONE);
    	ad2.setVisibility (View.GONE);
    }
    // ad2 is hidden in every case, so only ad1 can be visible, and only in demo builds.
    ad2.setVisibility  (View.GONE);

  }
  
  @Override
  protected void onStop () {
    super.onStop ();
    Tracker.activityStop (this);
  }
  
  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    
    this.setDefaultKeyMode (DEFAULT_KEYS_SHORTCUT);
    
    Intent startingIntent = this.getIntent ();
    logger.info ("active browser " + startingIntent.getAction () + 
    												  " " + startingIntent.getData ());
    Tracker.setContext (this);

    mGenerator = new Random ();
    
    mGlue = Glue.GetSingleton (null, this);
    mPrefs = ActivityViewPrefs.GetPreferences (this);
    
    mMenuHelper = new MenuHelper (this, MenuHelper.ModeBrowser);
    
    setContentView (R.layout.browser);
    Hookup (mPrefs);
    
    // Long presses on list rows open the menu built in onCreateContextMenu.
    registerForContextMenu(getListView());
  }
  
  @Override 
  protected void onListItemClick (ListView l, View v, int position, long id) {
      // The row id is used as an index into mFiles, which matches the row because the display
      // lists were filled in the same order.
      String fileShort = mFiles.get ((int) id);      
      String filePath = UpdateHelper.appStorageDir (this) + "/" + fileShort;
      logger.warning ("SHORT click on " + filePath);
      
      UpdateHelper.launchActivityWithType (this, "ActivityTrainer", filePath);
      
  }

  /**
   * Context menu item ids; onContextItemSelected switches on them, so each must stay distinct.
   */
  final static int C_DELETE = 0;
  final static int C_RESET = 1;
  final static int C_EDIT = 2;
  final static int C_START = 3;
  final static int C_CANCEL = 4;
  
  
  @Override 
  public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
	  
  	  MenuItem mi;
  	      
      mi = menu.add (0, C_DELETE, 0, this.getResources ().getText (R.string.button_delete)); 
      mi.setIcon (android.R.drawable.ic_menu_delete);

      mi = menu.add (0, C_RESET, 0, this.getResources ().getText (R.string.menu_reset)); 
      mi.setIcon (android.R.drawable.ic_menu_edit);
      
      mi = menu.add (0, C_EDIT, 0, this.getResources ().getText (R.string.button_edit));
      mi.setIcon (android.R.drawable.ic_menu_edit);
      
      mi = menu.add (0, C_START, 0, this.getResources ().getText (R.string.button_start));
      mi.setIcon (android.R.drawable.ic_media_play);
      
      mi = menu.add (0, C_CANCEL, 0, this.getResources ().getText (R.string.button_cancel));
      mi.setIcon (android.R.drawable.ic_menu_close_clear_cancel);

      
  }
  
  @Override 
  public boolean onContextItemSelected (MenuItem item) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo ();
      
      int id = item.getItemId ();
      
      final ActivityBrowse activity = this;    
      // Built before the switch and captured as final, so the confirmation listeners act on the
      // long-pressed row even though they run later.
      final String filename = UpdateHelper.appStorageDir (this) + "/" + mFiles.get ((int) info.id);
      
      logger.warning ("context menu click " + id + " " + filename);
      
      DialogInterface.OnClickListener yeahdoit;   
      switch (id) {
      
      case C_DELETE: 
          yeahdoit = new DialogInterface.OnClickListener () {
            public void onClick (DialogInterface di, int position) {
                activity.DeleteEntry (filename);      	
                // Reloads after deleting so the removed file's row and status disappear at once.
                ActivityBrowse.this.Reload (UpdateHelper.appStorageDir (activity));
            }
          };
          // Cancel has no listener, so dismissing the dialog leaves the file untouched.
          new AlertDialog.Builder (this).setMessage (R.string.dialog_delete_drill) //          
                .setPositiveButton (R.string.button_ok, yeahdoit) //
                .setNegativeButton (R.string.button_cancel, null) //
                .show ();
          break;    
         
      case C_RESET: 
          yeahdoit = new DialogInterface.OnClickListener () {
              public void onClick (DialogInterface di, int position) {
                  activity.ResetEntry (filename);      	
                  // Reloads so the reset drill's status is recomputed from the rewritten file.
                  ActivityBrowse.this.Reload (UpdateHelper.appStorageDir (activity));
              }
            };
            new AlertDialog.Builder (this).setMessage (R.string.dialog_reset_drill) //          
                .setPositiveButton (R.string.button_ok, yeahdoit) //
                .setNegativeButton (R.string.button_cancel, null) //
                .show ();
            break;    
           
      case C_EDIT: 
          // The full path is passed, so the editor loads this file instead of starting a new
          // drill.
          this.CreateOrEditEntry (filename);
          break;
          
      case C_START: 
      	UpdateHelper.launchActivityWithType (this, "ActivityTrainer", filename);
          break;  
          
      case C_CANCEL:
        // DO NOTHING 
    	break;
              
      default:	 
    	assert (false);    	  
      }
    
                   
      // Returns true for every item, including cancel, so the event is always treated as handled
      // here.
      return true;
  }    
  
  
    
  protected void CreateOrEditEntry (String filepath) {
    logger.warning ("create or edit entry " + filepath);      
    
    UpdateHelper.launchActivityWithType (this, "ActivityEdit", filepath);
  }
    

  protected void DeleteEntry (String filepath) {
    logger.warning ("delete entry " + filepath);
    
    // A failed delete is only logged; the confirmation handler still reloads the list afterwards.
    if (!FileCache.Delete (filepath)) {
      logger.severe ("could not delete entry");
    }    
    
  }
  
  protected void ResetEntry (String filepath) {

    try {
      // Loads the set, resets it in memory and writes it back to the same path.
      FlashCardSet unit = (FlashCardSet) FileCache.ReadFromFile (filepath, true, true);
      unit.Reset ();
      
      // Uses the same write arguments that ActivityEdit uses when saving a drill.
      FileCache.WriteToFile (filepath, unit, true, 0x6F, true);
    }       
    catch (Exception e) {
      logger.warning ("cannot save  unit " + e);
      // Shows the exception text inside the drill save-error message.
      new AlertDialog.Builder (this).setMessage (String.format (getString (R.string.error_save_drill), e.toString ()))
          .setPositiveButton (R.string.button_ok, null).show ();
    }
    
  }
 
  @Override
  public boolean onKeyDown (int keyCode, KeyEvent event) {
    boolean result = true;

    logger.warning ("key pressed " + keyCode);
    
    // Keys act as hidden debug shortcuts. D and M do not set result, so they still fall through to
    // the chain below and reach super.
    if (event.getAction () == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_D == keyCode) {
      Toast.makeText (this, "recreate sample drills", Toast.LENGTH_LONG).show ();      
      mGlue.CreateSampleDrills (this);
      mPrefs.setBooleanPreference ("Main:Misc:CreateSampleDrill", false);
    }
    
    if (event.getAction () == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_M == keyCode) {
      // Overwrites the stored last-tip value with a fixed string.
      mPrefs.setStringPreference ("Dialog:Misc:LastTipShowing", "1999/10/10");
    }
    
    
    if (event.getAction () == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_AT == keyCode) {
      logger.info ("reset preferences");
      Toast toast = Toast.makeText (this, "preference reset", Toast.LENGTH_LONG);
      toast.show ();
      
      // Clears every preference, including the sample-drill flag that onResume checks.
      mPrefs.resetAllPreferences ();
    }
    else if (event.getAction () == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_MINUS == keyCode) {

      // The minus and plus keys switch the stored log level between OFF and INFO.
      mPrefs.setStringPreference ("Debug:Misc:LogLevel", "OFF");
    }
    else if (event.getAction () == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_PLUS == keyCode) { 

      mPrefs.setStringPreference ("Debug:Misc:LogLevel", "INFO");
    }    
    else { 
      // Only keys other than @, - and + reach super; those three are consumed and return true.
      result = super.onKeyDown (keyCode, event);
    }
    
    return result;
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
    
    // The base result is ignored and true is returned for every item, so MenuHelper alone decides
    // what any selection does.
    mMenuHelper.HandleSelection (item);
    
    return true;
  }
}

package org.melrolin.android.trainer_demo_pt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.logging.Logger;

import org.melrolin.android.base.FlashCardSet;
import org.melrolin.android.base.Tracker;

// Combine handling of menus in Trainer. Each of the trainer 
// activities has it's own main menu, each menu is a slightly
// different subset. Putting the handling of menu actions
// into this class will allow sharing of. e.g. the about
// command
public class MenuHelper {
	
	public static final int ModePlain = 1;
	public static final int ModeTrainer = 2;
	public static final int ModeExplorer = 3;
	public static final int ModeEditor = 4;
	public static final int ModeBrowser = 5;
	
	private static Logger logger = Logger.getLogger("train");
	
	private final int mMode;
	private final Activity mActivity;
	
	/**
	 * Static, so every MenuHelper and activity shares one unit and key; whichever activity called
	 * SetUnit or SetKey last wins.
	 */
	private static FlashCardSet mUnit = null;
	private static String mKey = null;
	
	// This class cheats on the problem of separating
	// trainer data from UI data
	public void SetUnit(FlashCardSet unit) {
		mUnit = unit;
	}
	
	// Use this carefully. One unit at a time. Using this
	// at the same time on different activities just does
	// not make sense.
	public void SetKey(String key) {
		mKey = key;
	}
  
  private static String HelpUrl(int mode) {
    	// Pick the help page matching the mode
    	String url = "";
    	switch (mode) {
    	case ModePlain:
    		url = "local://local/help_getting_started.html";
    		break;
    	case ModeTrainer:
    	case ModeExplorer:
    		url = "local://local/help_trainer.html";
    		break;
    	case ModeEditor:
    		url = "local://local/help_editor.html";
    		break;
    	case ModeBrowser:
    		url = "local://local/help_browser.html";
    		break;
    	}
    	return url;
    }

    private static void InvokeWithinSamePackage(Activity main,
    		String class_name,
    		String data_type) {
        //Name of the application package
        String pkg = main.getPackageName();
        String full_class_name = pkg + "." + class_name;

        // The target must be a class directly under the package name getPackageName returns, e.g.
        // pkg.ActivityHtml.
        Intent intent = new Intent().setClassName(pkg, full_class_name);
        // The type field carries a URL or key to the started activity; with null, no type is set.
        if (data_type != null) {
        	// think of this as passing parameters to the
        	// new activity
        	intent.setType(data_type);
        }
        // A failed start is only logged, so the menu choice silently does nothing.
        try {
            main.startActivity(intent);
        } catch(Exception e) {
        	logger.severe("error starting intend: " + e.toString());
        }
    }

    private static void InvokeDialog(Activity context,
    				String title,
                    String html,
                    String OK) {
        // prepare the alert box, put the detail message in the box
    	logger.warning("menu dialog ");
        AlertDialog.Builder ad = new AlertDialog.Builder(context);

        if (title != null)
            ad.setTitle(title);

        // Create the webview
        WebView webView = new WebView(context);
        logger.warning("menu dialog " + Integer.toHexString(android.R.color.transparent));
        // Zero is fully transparent, so the dialog background shows through; the body tag adds
        // white text to match.
        webView.setBackgroundColor(0);
        // Same base as the help pages, so relative links in the html resolve the same way.
        webView.loadDataWithBaseURL("local://local/",
                                    "<body text=white>" + html,
                                    "text/html", "utf-8", null);

        // Make it a part of our dialog
        ad.setView(webView);

        // Add the 'ok' button
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener(){
            // Left empty: the button only closes the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        ad.setCancelable(true);
        ad.setPositiveButton(OK, click);

        // show the damn thing!
        ad.show();
    }
    
    public void Help() {
    	InvokeWithinSamePackage(mActivity, "ActivityHtml", HelpUrl(mMode));
    }

	public MenuHelper(Activity activity, int mode) {
		mActivity = activity;
		mMode = mode;
	}

	public void Register(Menu menu) {
		{
			MenuInflater inflater = mActivity.getMenuInflater( );
			inflater.inflate(R.menu.menu, menu);
		}
		// in all cases we will hide the 'special' menus
		for (int i = 4; i < menu.size(); i++)
			menu.getItem(i).setVisible(false);
		
		// Items from index 4 on were hidden, so the first four entries of R.menu.menu are always
		// shown. Each mode re-shows its extras, and each id must exist in the menu or findItem
		// returns null. ModePlain adds nothing.
		switch (mMode) {
		case ModeEditor:
			menu.findItem(R.id.action_stats).setVisible(true);
			break;
		case ModeBrowser:
			menu.findItem(R.id.action_create_new_drill).setVisible(true);
			break;
		case ModeTrainer:
			menu.findItem(R.id.action_explore).setVisible(true);
			menu.findItem(R.id.action_stats).setVisible(true);
	    	break;
		case ModeExplorer:
			menu.findItem(R.id.action_back).setVisible(true);
	    	break;
		}
	}
	
	public void HandleSelection(MenuItem item) {
		// Handle item selection
		logger.info("HandleSelection " + item.getItemId());
		switch (item.getItemId()) {
		case R.id.action_prefs:
			InvokeWithinSamePackage(mActivity, "ActivityViewPrefs", null);
			break;
		case R.id.action_about:
			Tracker.trackEvent("Trainer", "Click", "About");
			InvokeWithinSamePackage(mActivity, "ActivityAbout", null);
			break;
		case R.id.action_help:
			InvokeWithinSamePackage(mActivity, "ActivityHtml", HelpUrl(mMode));
			break;
		case R.id.action_grammar:
			InvokeWithinSamePackage(mActivity,
					"ActivityHtml",
					"local://local/conjugation.html");
			break;
		// mUnit must have been set through SetUnit before this item is picked, or StatsString
		// throws NullPointerException.
		case R.id.action_stats:
			InvokeDialog(mActivity, null,
				mUnit.StatsString(FlashCardSet.Now()),
				mActivity.getString(R.string.button_ok));
			break;
		case R.id.action_create_new_drill:
			// Create a new drill
			InvokeWithinSamePackage(mActivity,
					"ActivityEdit",
					"");
			break;
		case R.id.action_back:
			mActivity.finish();
			break;
		case R.id.action_explore:
			// mKey may be null, in which case the view starts with no type.
			InvokeWithinSamePackage(mActivity, "ActivityView", mKey);
			break;
		default:
			logger.severe("HandleSelection UNKNOWN action");
		}
	}
}

/*
 * Shows bundled HTML pages from an archive in a full-screen WebView and hands other links to
 * outside apps. The starting url comes from the intent type, or else is the characters page.
 * onCreate builds the archive for the phone language and the WebView. Every load goes through
 * loadUrlFancy, whether it is the first one, a reload on resume or a tapped link. Page scripts can
 * reach the preference helper under the name myPrefs.
 */
package org.melrolin.android.trainer_demo_pt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.logging.Logger;

import org.melrolin.android.base.HtmlArchive;
import org.melrolin.android.base.PreferenceHelper;
import org.melrolin.android.base.Tracker;
import org.melrolin.android.base.UpdateHelper;

public class ActivityHtml extends Activity {
  private static Logger logger = Logger.getLogger("train");
  /**
   * Last local page shown; Reload, and so onResume, shows it again.
   */
  private String mCurrentUrl = "local://local/characters.html";
  private PreferenceHelper mPrefs;
  private String mLocal;
  private HtmlArchive mHtmlArchive;
  private WebView mWebView;
  

  protected void loadUrlFancy(WebView webView, String url) {
    Tracker.trackEvent("Html", "Url", url);

    logger.info("mail url load: " + url);

    if (url.startsWith("local://local/")) {
      // Only local pages are kept for Reload; an outside url would be handed on again.
      mCurrentUrl = url;
      String local = url.substring("local://local/".length());
      byte[] data = mHtmlArchive.getHtmlData(local);
      // new String(byte[]) decodes with the platform default charset, not the "utf-8" passed
      // below.
      String str = new String(data);
      webView.loadDataWithBaseURL("local://local/", str, "text/html", "utf-8", null);
    } else {
      // Non-local urls are handed to whatever app can view them.
      Uri myWebLink = Uri.parse(url);
      Intent myWebIntent = new Intent(Intent.ACTION_VIEW, myWebLink);
      try {
        startActivity(myWebIntent);
      } catch (Exception e) {
        // Reached, for example, when no installed app handles the url's scheme; the current page
        // stays as it was.
        logger.severe("could not launch: " + url);
      }
    }

  }

  @Override
  protected void onResume() {
    logger.info("@@ activity main resume");
    super.onResume();
    Reload();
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
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // The intent type, if given, carries the url to show.
    String type = getIntent().getType();
    if (type != null && !type.equals("")) {
      mCurrentUrl = type;
    }
    logger.info("@@ activity main: [" + mCurrentUrl + "]");
    
    mPrefs = new PreferenceHelper(this);
    mPrefs.MaybeInitPrefs();
    logger.info("@@ activity main after update check");

    Tracker.setContext(this);
    
    mLocal = UpdateHelper.getPhoneLanguage(this);
    mHtmlArchive = new HtmlArchive(getResources().openRawResource(R.raw.html), mLocal);
    
    mWebView = new WebView(this);

    // Scripts in the loaded pages call the preference helper as myPrefs; this only works because
    // JavaScript is enabled on the next line.
    mWebView.addJavascriptInterface(mPrefs, "myPrefs");
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setBuiltInZoomControls(true);


    mWebView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          loadUrlFancy(view, url);
          // Returning true tells the WebView the url was handled here, so it never loads it by
          // itself.
          return true;
        }
      });
    setContentView(mWebView);

    Reload();
  }
  
  void Reload() {
    loadUrlFancy(mWebView, mCurrentUrl);
  }
  
}

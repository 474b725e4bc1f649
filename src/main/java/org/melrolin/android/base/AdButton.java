package org.melrolin.android.base;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import java.util.Random;
import java.util.logging.Logger;

/***
 * this is a button that displays a sponsoring ad. its color and text are 
 * specified in the AdInfo structure. when it is clicked, it fires tracker events 
 * and launches the app associated with the ad's URL.
 */
public class AdButton {
	private static Logger logger = Logger.getLogger("ads");

	private String mAdBanner;
	private String mAdColor;
	private Button mAd;
	private Random mGenerator;
	
	/**
	 * Clicks track the banner text and color last set by Update and open the URL Update stored as
	 * the button tag. Before the first Update, all three are null.
	 */
	public AdButton(Activity activity, Button ad, final String eventClass) {
		mAd = ad;
		mGenerator = new Random();
		mAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Tracker.trackEvent(eventClass, "AdBanner", mAdBanner);
				Tracker.trackEvent(eventClass, "AdColor", mAdColor);
                UpdateHelper.launchUrlApp(activity, (String)v.getTag());
            }
        });
	}
    /**
     * Same click behaviour as the other constructor, but on a new bold button that GetButton
     * returns.
     */
    public AdButton(Activity activity, final String eventClass) {
        mAd = new Button(activity);
		mAd.setTypeface(Typeface.DEFAULT_BOLD);
		mGenerator = new Random();
        mAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Tracker.trackEvent(eventClass, "AdBanner", mAdBanner);
				Tracker.trackEvent(eventClass, "AdColor", mAdColor);
                UpdateHelper.launchUrlApp(activity, (String)v.getTag());
            }
        });
    }
	public void Update(PreferenceHelper prefs) {
		PreferenceHelper.AdInfo ad = prefs.GetRandomAd();
		logger.info("refresh ad: " + ad.text);
		
		mAdBanner = ad.text;
		mAd.setText(mAdBanner);
		mAd.setTag(ad.url);
		// ad.color must be six hex digits of RGB. For example, "ff8800" parses to 0x00FF8800, and
		// the subtraction below wraps it to 0xFFFF8800.
		mAdColor = ad.color;
		// subtracting 0x1000000 sets the alpha byte to 0xff
		mAd.setBackgroundColor(Integer.parseInt(ad.color,16)-0x1000000);
	}
	public Button GetButton() { return mAd; }
}

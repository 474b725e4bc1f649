package org.melrolin.android.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.logging.Logger;

/**
 * One text-to-speech engine for one language. When the engine cannot speak it, a dialog offers to
 * disable speech (DisableCallback), to go on, or to install the engine's voice data.
 */
public class TtsHelper implements TextToSpeech.OnInitListener {
	private static Logger logger = Logger.getLogger("base");

	private final Context mContext;
	private final String mLanguage;
	private final String mDisableLabel, mOkLabel, mInstallLabel, mErrorMessage;
	private final TextToSpeech mTts;

	public TtsHelper(Context context, String language, String disableLabel, String okLabel,
			String installLabel, String errorMessage) {
		mContext = context;
		mLanguage = language;
		mDisableLabel = disableLabel;
		mOkLabel = okLabel;
		mInstallLabel = installLabel;
		mErrorMessage = errorMessage;
		mTts = new TextToSpeech(context, this);
	}

	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS && mTts.setLanguage(new Locale(mLanguage)) >= TextToSpeech.LANG_AVAILABLE)
			return;
		logger.warning("no speech for " + mLanguage);
		DialogInterface.OnClickListener disable = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DisableCallback();
			}
		};
		DialogInterface.OnClickListener install = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				try {
					mContext.startActivity(intent);
				} catch (Exception e) {
					logger.severe("could not launch: " + intent);
				}
			}
		};
		new AlertDialog.Builder(mContext).setMessage(mErrorMessage + " [" + mLanguage + "]")
				.setNegativeButton(mDisableLabel, disable)
				.setNeutralButton(mOkLabel, null)
				.setPositiveButton(mInstallLabel, install)
				.show();
	}

	/** speed in percent of the normal rate */
	public void Speak(String text, int speed) {
		mTts.setSpeechRate(speed / 100.0f);
		mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
	}

	public void Shutdown() {
		mTts.shutdown();
	}

	/** Called when the user chooses to disable speech. */
	public void DisableCallback() {
	}
}

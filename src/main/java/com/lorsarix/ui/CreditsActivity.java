package com.lorsarix.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.widget.TextView;

import com.lorsarix.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Screen that shows the bundled credits text with links made clickable.
 */
public class CreditsActivity extends Activity {
	/** Shared preferences for the app. */
	SharedPreferences prefs = null;

	/** for showing the credits text. */
	TextView creditsView = null;
	
    /** for receiving mandatory update messages. */
    private BroadcastReceiver updateReceiver;

	/**
	 * Reads the raw resource one byte at a time. toString() decodes with the platform default
	 * charset. If a read fails, the text read so far is returned.
	 */
	private String readCreditsText() {
		final InputStream inputStream = getResources().openRawResource(R.raw.credits);

		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		try {
			int i = inputStream.read();

			while (i != -1) {
				byteStream.write(i);
				i = inputStream.read();
			}

			inputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return byteStream.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.credits);

	    // create the receiver which listens for mandatory update messages
	    updateReceiver = new MandatoryUpdateReceiver(this);

	    // set up update receiver for mandatory update messages.
	    IntentFilter intentFilter = new IntentFilter();
	    // This action must match whatever sender broadcasts the mandatory update for this screen
	    // to react.
	    intentFilter.addAction("com.lorsarix.MANDATORY_UPDATE");
	    registerReceiver(updateReceiver, intentFilter, RECEIVER_NOT_EXPORTED);  // listen for mandatory update messages.

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		creditsView = (TextView) findViewById(R.id.credit_text_view);
		String credits = readCreditsText();
		creditsView.setText(credits);
		// Linkify works on the text already set, so it must run after setText.
		Linkify.addLinks(creditsView, Linkify.ALL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// undoes the registration made in onCreate.
		unregisterReceiver(updateReceiver);
	}
}

/*
 * Lets the user choose an area code, or any area, and requests the available numbers. On create it
 * wires the input, the checkbox and the next button. With no stored manualVerificationCode it
 * starts VerificationWaitTask; otherwise it shows an arithmetic prompt built from the code's first
 * and last digits. searchNumbers sends a NumbersListRequest through LookupTask, and handle
 * receives the reply. A non-empty JSON array goes to NumberSelectionActivity as NumberExtra; an
 * empty or unparsable one shows a toast; a non-200 code shows an error dialog with the parsed
 * message.
 */
package com.lorsarix.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorsarix.R;
import com.lorsarix.a.handler.RequestHandler;
import com.lorsarix.lookup.LookupTask;
import com.lorsarix.a.request.LookupResult;
import com.lorsarix.a.request.NumbersListRequest;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.ErrorMessageParser;

import org.json.JSONArray;

public class NumberPreferenceActivity extends BaseAppCompatActivity implements
		RequestHandler {

	private EditText numberInput;
	private CheckBox anyAreaCheckBox;
	SharedPreferences preferences = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_number_preference);
		numberInput = (EditText) findViewById(R.id.numberPreference);
		anyAreaCheckBox = (CheckBox) findViewById(R.id.selectAnyArea);

		anyAreaCheckBox.setOnClickListener(new ShowHideToggleListener(this));

		numberInput.setOnKeyListener(new NumberEnterKeyListener(this));

		findViewById(R.id.nextButton).setOnClickListener(new NumberClickListener(this));

		// -1 is the stored sentinel for no verification code yet.
		if (preferences.getInt("manualVerificationCode", -1) == -1) {
			VerificationWaitTask waitTask = new VerificationWaitTask(this);
			waitTask.execute();
		} else {
			showVerificationPrompt();
		}
	}

	/**
	 * Shown when no code exists; the user picks Back or Bypass, each handled by its listener.
	 */
	final void showVerificationError() {
		android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(
				this);
		dialog.setTitle("Error validating your account");
		dialog.setMessage(getResources().getString(R.string.LIMITEDVERIFYFAILMESSAGE));
		dialog.setPositiveButton("Back", new NumberBackPressListener(this));
		dialog.setNegativeButton("Bypass",
				new NumberNoOpDialogListener(this));
		dialog.show();
	}

	/**
	 * Falls back to the error dialog when the code is still the -1 sentinel.
	 */
	final void showVerificationPrompt() {
		Integer verificationToken = preferences.getInt(
				"manualVerificationCode", -1);

		if (verificationToken == -1) {
			showVerificationError();
			return;
		}

		String numberPromptString = getResources().getString(
				R.string.numberPromptString);

		// Generate a validation prompt based on the code.
		int lastDigit = verificationToken % 10;
		// Example: a code of 4735 gives first digit 4 and last digit 5, so the prompt ends "4 +
		// 5". A negative code keeps a negative last digit, since -4735 % 10 is -5.
		int firstDigit = getFirstDigit(verificationToken);

		android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(
				this);
		dialog.setTitle("Verify your account");
		dialog.setMessage(numberPromptString + " " + firstDigit + " + " + lastDigit);

		// Set edittext
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		// The field is handed to VerifyCodeClickListener, which receives the typed solution.
		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		lp.setMargins(5, 0, 5, 0);
		input.setLayoutParams(lp);
		input.setHint("Solution");
		layout.addView(input);
		dialog.setView(layout);

		dialog.setPositiveButton("Validate", new VerifyCodeClickListener(this, input));

		dialog.setNegativeButton("Go Back", new VerifyBackPressListener(this));

		dialog.show();
	}

	// Returns the first digit of a verification code.
	static int getFirstDigit(Integer verificationToken) {
		// Zero is special-cased because log10(0) is negative infinity. Otherwise it divides the
		// absolute value by 10 to the power of its digit count minus one and floors the result:
		// 4735 / 1000 = 4.735, giving 4.
		if (verificationToken == 0)
			return 0;

		final double absVerification = Math.abs(verificationToken);
		final double intermediate = absVerification
				/ Math.pow(10, Math.floor(Math.log10(absVerification)));
		final int floor = (int) Math.floor(intermediate);

		return floor;
	}

	/**
	 * Items are added without IDs, so onOptionsItemSelected matches them by title text.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Help");
		menu.add("Settings");
		menu.add("Exit");

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			String title = item.getTitle().toString();
			// Help returns true only if the browser intent starts; if starting throws, it falls
			// through to the superclass like Settings and Exit.
			if (title.equalsIgnoreCase("Help")) {
				// Open help in browser.
				try {
					Uri uri = Uri.parse("http://help.example/Apps/FAQ.aspx");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					return true;
				} catch (Throwable err) {
				}
			} else if (title.equalsIgnoreCase("Settings")) {
				Intent intent = new Intent(NumberPreferenceActivity.this,
						Settings.class);
				startActivity(intent);
			} else if (item.getTitle().toString().equalsIgnoreCase("Exit")) {
				ActivityTracker.getInstance().exit(this);
			}

			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * areaCode stays -1, meaning any area, when the checkbox is checked or the field is empty;
	 * otherwise the text is parsed as an integer.
	 */
	public final void searchNumbers() {
		int areaCode = -1;
		if (!anyAreaCheckBox.isChecked() && numberInput.getText() != null) {
			String areaCodeText = numberInput.getText().toString();
			if (areaCodeText != null && !areaCodeText.equalsIgnoreCase("")) {
				areaCode = Integer.parseInt(areaCodeText);
			}
		}
		// Id and Token default to 0 and empty when not stored.
		NumbersListRequest request = new NumbersListRequest(preferences.getInt("Id",
				0), preferences.getString("Token", ""), areaCode);

		LookupTask task = new LookupTask(this, this,
				"Finding Available Numbers");
		task.execute(request);
	}

	@Override
	public final void handle(LookupResult response) {
		if (response == null)
			return;
		
		new StringBuilder("onRequestComplete: Code = ")
				.append(response.getResultCode()).append(" - ")
				.append(response.getContent());

		// Only replies of request type 1002 are handled here; all others are ignored.
		if (response.getRequestType() != 1002)
			return;
		

		if (response.getResultCode() == 200) {
			boolean emptyNumberList = false;
			if (response != null) {
				String requestPayload = response.getContent();
				JSONArray numberList = null;
				// An unparsable payload is treated like an empty list.
				try {
					numberList = new JSONArray(requestPayload);
				} catch (Exception e) {
					emptyNumberList = true;
				}
				if (numberList != null && numberList.length() == 0)
					emptyNumberList = true;
			}

			if (emptyNumberList) {
				Toast.makeText(
						this,
						"No numbers found for current preference. Please try a different area code.",
						Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this,
					NumberSelectionActivity.class);
			// The raw JSON text is passed on; the selection screen parses it again.
			intent.putExtra("NumberExtra", response.getContent());
			startActivity(intent);
		} else {

			String errorMessage = ErrorMessageParser.extractErrorMessage(
					response, "Failed to get number list based on preferences. Please try again. If the issue continues, please contact us.");

			android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
					this);

			alert.setTitle("Number Preference Error!");
			alert.setCancelable(false);
			alert.setMessage(errorMessage);

			alert.setPositiveButton("OK", new NumberNoOpDialogListener(
					this));

			// The dialog is skipped while the activity is finishing, and show is wrapped because
			// it can throw when the window is gone.
			if (!this.isFinishing()) {
				try {
					alert.show();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}

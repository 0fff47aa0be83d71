/*
 * Lists the numbers received in NumberExtra and reserves the chosen one. requestSelectedNumber
 * sends a ReserveNumberRequest with the stored Id, Token and verification code behind the
 * inherited progress dialog. For a successful 1003 reply, handle stores the SIP and external SIP
 * settings, the number, the ads flag and the currency type. It then registers for push, fetches
 * credits and runs NumberSelectionSignInRunnable three seconds later. Being a LoginBaseActivity,
 * the screen stays bound to the service and gets onStateChanged, so a completed sign-in moves on
 * to SwipeTabsActivity.
 */
package com.lorsarix.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lorsarix.R;
import com.lorsarix.a.handler.RequestHandler;
import com.lorsarix.lookup.LookupTask;
import com.lorsarix.a.request.LookupResult;
import com.lorsarix.a.request.ReserveNumberRequest;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.ErrorMessageParser;
import com.lorsarix.utilities.PasswordCipher;
import com.lorsarix.utilities.credits.CreditManager;
import com.lorsarix.utilities.push.PushRegistrar;

import org.json.JSONArray;
import org.json.JSONObject;

public class NumberSelectionActivity extends LoginBaseActivity implements
		RequestHandler {
	private ListView numberListView;

	/**
	 * Defaults to the first row, so Select works before any row is tapped.
	 */
	int selectedIndex = 0;
	NumberSelectionAdapter numberAdapter = null;
	/**
	 * Remains null when the extra is missing or is not a JSON array.
	 */
	JSONArray numbers;
	private String numberJson = "";
	LayoutInflater inflater;
	private View selectButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		if (i != null) {
			Bundle extras = i.getExtras();
			if (extras != null) {
				numberJson = extras.getString("NumberExtra");
			}
		}
		setContentView(R.layout.activity_number_selection);
		activity = this;
		
		selectButton = findViewById(R.id.selectButton);
		// Held disabled until setup below finishes, then re-enabled.
		selectButton.setEnabled(false);
		if (selectButton != null) 
		{		
			selectButton.setOnClickListener(new SelectionButtonListener(this));
		}
		
		if (numberJson != null) {
			try {
				numbers = new JSONArray(numberJson);
			} catch (Throwable err) {
			}
		}

		numberListView = (ListView) findViewById(R.id.numberList);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		numberAdapter = new NumberSelectionAdapter(this);

		numberListView.setAdapter(numberAdapter);
		numberListView.setOnItemClickListener(new NumberItemClickListener(this));

		findViewById(R.id.otherPackagesButton).setOnClickListener(
				new OpenPreferencesListener(this));
		
		if (selectButton != null) {
			selectButton.setEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Disabling the button blocks duplicate reservations; handle re-enables it on a null reply, a
	 * failed reply or an unreadable success.
	 */
	public final void requestSelectedNumber() {
		if (selectButton != null) {
			selectButton.setEnabled(false);
		}
		String reservePhoneNumber = numberAdapter.getItem(selectedIndex)
				.toString();

		ReserveNumberRequest request = new ReserveNumberRequest(preferences
				.getInt("Id", 0),
				preferences.getString("Token", ""),
				reservePhoneNumber, preferences.getInt(
						"manualVerificationCode", -1));

		// Sets the static dialog, so a failed state change during the following sign-in closes it
		// and stops XMPP.
		showProgress("Requesting Selected Number", "Please wait...");
		LookupTask task = new LookupTask(this, this);
		
		task.execute(request);
	}

	@Override
	public final void handle(LookupResult response) {
		if (response == null) {
			selectButton.setEnabled(true);
			return;
		}
			
		new StringBuilder("onRequestComplete: Code = ")
				.append(response.getResultCode()).append(" - ")
				.append(response.getContent());

		// Only replies of request type 1003 are handled here.
		if (response.getRequestType() != 1003)
			return;
		
		if (response.getResultCode() == 200) {
			try {
				// getString and getJSONObject throw on missing keys and land in the catch below,
				// while optString and optBoolean fall back to empty and false.
				JSONObject result = new JSONObject(response.getContent());
				phoneNumber = result.getString("PhoneNumber").trim();

				// Get account server settings
				String currencyType = result.optString("Currency");
				Boolean showAds = result.optBoolean("Ads");

				// Get configuration information for the number.
				JSONObject sipInfo = result.getJSONObject("Sip");
				// Sets the inherited fields that LoginBaseActivity's sign-in steps read.
				username = sipInfo.getString("UserName");
				password = sipInfo.getString("SipPassword");
				String domain = sipInfo.getString("Realm");
				String encryptedPassword = PasswordCipher.encrypt(
						"GrooVeIP", password);

				// Get configuration information for the external number.
				JSONObject extSipInfo = result.getJSONObject("ExternalSip");
				String extUsername = extSipInfo.getString("UserName");
				String extPassword = extSipInfo.getString("SipPassword");
				String extDomain = extSipInfo.getString("Realm");

				SharedPreferences.Editor editor = preferences.edit();
				new StringBuilder("Login Configure with number ").append(phoneNumber);
				editor.putString("external_sip_password", extPassword);
				editor.putString("external_sip_username", extUsername);
				editor.putString("external_sip_domain", extDomain);
				editor.putString("encryptedPassword", encryptedPassword);
				editor.putString("username", username);
				editor.putString("ringto_host", domain);
				editor.putString("sip_uri", domain);
				editor.putString("ringto_number", phoneNumber);
				editor.putBoolean("showAds", showAds);
				editor.putString("currencyType",
						currencyType);
				// The currency is given to CreditManager as well as stored, so it takes effect
				// without rereading preferences.
				CreditManager.getInstance().setCurrencyType(currencyType);

				// Committed before push registration, the credit fetch and the delayed sign-in
				// step run.
				editor.commit();

				new StringBuilder("user ").append(username)
						.append(" pass ").append(password)
						.append(" host ").append(domain).append(" uri ")
						.append(domain).append(" number ")
						.append(phoneNumber);

				PushRegistrar registrar = PushRegistrar.getInstance(this);
				registrar.registerDevice(true);

				CreditManager.getInstance().fetchCredits(0);

				// Run the follow-up step after three seconds.
				Handler handler = new Handler();
				// Posted on a new Handler bound to this thread, 3000 ms after the settings are
				// saved.
				handler.postDelayed(new NumberSelectionSignInRunnable(this),
						3000L);
			} catch (Throwable err) {
				// An incomplete reply: the user gets the button back and a message.
				selectButton.setEnabled(true);
				dismissProgress();
				Toast.makeText(this, getString(R.string.ERROR_GENERAL), Toast.LENGTH_LONG).show();
			}
		} else {
			// Non-200 reply: the button comes back and the dialog closes before the parsed error
			// is shown.
			selectButton.setEnabled(true);
			
			dismissProgress();

			String errorMessage = ErrorMessageParser.extractErrorMessage(
					response, "Failed to select number. Please try again. If the issue continues, please contact us.");

			android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
					this);

			alert.setTitle("Number Selection Error!");
			alert.setCancelable(false);
			alert.setMessage(errorMessage);

			alert.setPositiveButton("OK", new SelectionNoOpDialogListener(
					this));

			if (!this.isFinishing()) {
				try {
					alert.show();
				} catch (Exception ignore) {
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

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
                Intent intent = new Intent(NumberSelectionActivity.this,
                        Settings.class);
                startActivity(intent);
            } else if (item.getTitle().toString().equalsIgnoreCase("Exit")) {
                ActivityTracker.getInstance().exit(this);
            }

			return super.onOptionsItemSelected(item);
		}

	}
}

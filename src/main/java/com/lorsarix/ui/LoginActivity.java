/*
 * Login screen that binds to the background service, fills the username and decrypted password
 * from default preferences, and starts sign-in either automatically when the service connects or
 * when the login button is pressed. Before a manual sign-in it checks both fields and the network,
 * and on mobile data it may first ask the user for consent. The activity listens to ServiceState,
 * and every state change goes through handleSignInResult. On success that method closes the
 * activity; on failure it records the status message and stops XMPP if an attempt was pending.
 */
package com.lorsarix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorsarix.R;
import com.lorsarix.ServiceState;
import com.lorsarix.StatusListener;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.service.ServiceBinder;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.NetworkKeeper;
import com.lorsarix.utilities.PasswordCipher;
import com.lorsarix.xmpp.XMPPJNI;

public class LoginActivity extends Activity
implements ServiceConnection, View.OnClickListener, StatusListener {
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; startSignIn calls it,
	 * so a sign-in started before the connection throws into that method's catch and shows no
	 * progress dialog.
	 */
	private LorsaRixService service = null;
	/**
	 * Set right after bindService so onDestroy unbinds exactly once.
	 */
	private boolean bound = false;

	private ServiceState sessionManager = ServiceState.getInstance();
	SharedPreferences preferences = null;
	private NetworkKeeper networkStatus = new NetworkKeeper();
	/**
	 * Static, so it is shared across instances; a non-null value marks a sign-in attempt in
	 * progress, which handleSignInResult uses to tell a failed attempt from an idle failure state.
	 */
	private static ProgressDialog progressDialog = null;
	private Handler handler = new Handler();
	private Runnable dismissTask = new LoginFailedRunnable(this);
	Context context = null;
	/**
	 * Holds the last failure text from ServiceState, or empty after a success or when the service
	 * gives none.
	 */
	static String statusMessage = "";
	private EditText usernameField, passwordField;

	/**
	 * Blank fields show a toast; a usable network saves credentials and signs in; mobile data
	 * without the allow3g preference shows a consent dialog whose Continue is handled by
	 * ContinueClickListener; any other case shows a no-network toast.
	 */
	final void attemptLogin() {
		try {
			if (!hasCredentials()) {
				try {
					// Looper.prepare throws when the thread already has a looper, as the UI thread
					// does; ignoring that lets the toast be built from either kind of thread.
					Looper.prepare();
				} catch (Exception e) {
				}
				Toast toast = Toast
						.makeText(
								this,
								"Username and password can not be blank.  Please enter a valid username and password.",
								Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				if (NetworkKeeper.isNetworkUsable()) {
					startSignIn(true);
				} else {
					try {
						// On mobile data only: ask the user before allowing calls over 3G/4G
						if (NetworkKeeper.isNetworkAvailable()
								&& !NetworkKeeper.isWifiActive()
								&& !preferences.getBoolean("allow3g",
										false)) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									this);
							alertDialogBuilder.setTitle("Allow 3G/4G Calling");
							alertDialogBuilder.setCancelable(false);
							StringBuffer msg = new StringBuffer();
							msg
									.append("This app requires internet connectivity.  Click 'Continue' to allow calling over your mobile data network.  ");
							msg
									.append("Before selecting, please ensure that your carrier allows Voice over IP calls over its mobile data network.  ");
							msg
									.append("Otherwise, click 'Abort' to cancel sign in and connect to a WiFi network before trying again.");
							alertDialogBuilder.setMessage(msg.toString());
							alertDialogBuilder.setPositiveButton("Continue",
									new ContinueClickListener(this));
							alertDialogBuilder.setNegativeButton("Abort",
									new DismissNoOpListener(this));
							alertDialogBuilder.show();
						} else {
							try {
								Looper.prepare();
							} catch (Exception e) {
							}

							Toast toast = Toast
									.makeText(
											this,
											"Can not sign in, no valid network.  Please check your internet connection and try again.",
											Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					} catch (Exception e) {
						Log.e(getString(R.string.app_name),
								"Exception caught - "
										+ Log.getStackTraceString(e));
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Only attemptLogin passes true; onServiceConnected passes false because the fields were just
	 * loaded from preferences.
	 */
	final void startSignIn(boolean saveCredentials) {
		try {
			if (saveCredentials) {
				// Only the encrypted form is stored, and onCreate decrypts it with the same first
				// argument.
				String encryptedPassword = PasswordCipher.encrypt("GrooVeIP",
						passwordField.getText().toString());

				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("encryptedPassword", encryptedPassword);
				editor.putString("username", usernameField.getText().toString());
				editor.commit();
			}

			service.retryRegistration();

			// Shown after the retry is requested; it stays up until handleSignInResult dismisses
			// it or the user cancels it.
			progressDialog = ProgressDialog.show(this, "",
					"Signing in to Google Voice", true);
			progressDialog.setCancelable(true);
		} catch (Throwable e) {
		}
	}

	/**
	 * With false, the dialog is dismissed and dismissTask is also posted to the handler. Setting
	 * the field to null marks that no attempt is pending any more.
	 */
	private void dismissProgress(boolean dismissDirectlyOnUIThread) {
		try {
			Looper.prepare();
		} catch (Exception e) {
		}
		try {
			if (progressDialog != null) {
				if (dismissDirectlyOnUIThread) {
					progressDialog.dismiss();
				} else {
					progressDialog.dismiss();
					handler.post(dismissTask);
				}
				progressDialog = null;
			}
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
	}

	private boolean hasCredentials() {
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		// Both fields must be non-empty; a value made only of spaces still counts as filled.
		return ((username != null) && (!username.equalsIgnoreCase("")))
				&& ((password != null) && (!password.equalsIgnoreCase("")));
	}

	/**
	 * Example: true clears the message, dismisses the dialog and finishes. False with no dialog,
	 * as at onCreate before any attempt, only updates the stored message.
	 */
	private void handleSignInResult(boolean signedIn) {
		if (signedIn) {
			synchronized (statusMessage) {
				statusMessage = "";
			}
			dismissProgress(true);
			finish();
		} else {
			// This local shadows the static field, so the static one is named with its class
			// below.
			String statusMessage = ServiceState.getStatusMessage();
			synchronized (LoginActivity.statusMessage) {
				if (statusMessage != null) {
					LoginActivity.statusMessage = statusMessage;
				} else {
					LoginActivity.statusMessage = "";
				}
			}
			// A sign-in attempt was in progress and failed: stop the XMPP session
			if (progressDialog != null) {
				dismissProgress(false);
				// Receives the local value read from ServiceState, which may be null, not the
				// emptied static copy.
				XMPPJNI.stopXMPP(0, statusMessage);
			}
		}
	}

	/**
	 * Flag changes are ignored; only the signed-in state drives this screen.
	 */
	@Override
	public final void onFlagsChanged(long flags) {
	}

	@Override
	public final void onStateChanged(boolean signedIn) {
		handleSignInResult(signedIn);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			attemptLogin();
			break;
		case R.id.login_create_button: {
			Uri url = Uri.parse("http://www.google.com/voice");
			startActivity(new Intent(Intent.ACTION_VIEW, url));
		}
			break;
		case R.id.login_help_button:
			Intent helpIntent = new Intent(this, WebViewActivity.class);
			helpIntent.putExtra("url", "http://support.example/apps/faq.aspx");
			// SINGLE_TOP reuses the help activity if it is already on top instead of stacking
			// another.
			helpIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(helpIntent);
			break;
		case R.id.login_exit_button:
			// This activity was registered with ActivityTracker in onCreate.
			ActivityTracker.getInstance().exit(this);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent serviceIntent;
		serviceIntent = new Intent(this, LorsaRixService.class);
		// Binding is asynchronous, so the UI is set up while service is still null; the binder
		// arrives in onServiceConnected.
		bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		bound = true;
		ActivityTracker.getInstance().trackActivity(this);
		context = this;

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.login_voice);

		takeKeyEvents(true);

		String username = preferences.getString("username", "");
		String encryptedPassword = preferences.getString("encryptedPassword",
				"");
		// Stays empty if decryption throws, for example when no password was stored and the
		// decrypt input is empty.
		String password = "";
		try {
			password = PasswordCipher.decrypt("GrooVeIP",
					encryptedPassword);
		} catch (Throwable t) {
		}
		usernameField = (EditText) findViewById(R.id.login_username);
		// Clearing and then appending leaves the cursor at the end of the restored text.
		usernameField.setText("");
		usernameField.append(username);
		passwordField = (EditText) findViewById(R.id.login_password);
		passwordField.setText("");
		passwordField.append(password);
		passwordField.setOnEditorActionListener(new PasswordActionListener(
				this));

		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(this);
		Button loginCreateButton = (Button) findViewById(R.id.login_create_button);
		loginCreateButton.setOnClickListener(this);

		Button loginHelpButton = (Button) findViewById(R.id.login_help_button);
		loginHelpButton.setOnClickListener(this);

		Button loginExitButton = (Button) findViewById(R.id.login_exit_button);
		loginExitButton.setOnClickListener(this);

		// Registering before the check means later changes are delivered; if the service is
		// already active, the activity finishes at once.
		ServiceState.addListener(this);
		handleSignInResult(ServiceState.isActive());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityTracker.getInstance().untrackActivity(this);
		ServiceState.removeListener(this);
		if (bound) {
			unbindService(this);
			bound = false;
		}
		if (handler != null) {
			// Drops a pending dismissTask so it cannot run after destruction; the handler is then
			// cleared.
			handler.removeCallbacks(dismissTask);
			handler = null;
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		this.service = ((ServiceBinder) service).getService();
		// Automatic sign-in needs both fields filled and a usable network; it never shows the
		// mobile-data consent dialog.
		if (hasCredentials() && NetworkKeeper.isNetworkUsable()) {
			startSignIn(false);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		this.service = null;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}

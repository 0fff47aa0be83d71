/*
 * Base screen for signing in. On create it binds to LorsaRixService and registers with
 * ServiceState for state callbacks. validateAndSignIn checks the inherited username and password
 * fields and the network and preference rules. When they pass, it stores the encrypted credentials
 * and asks the service to retry registration. onStateChanged then ends the attempt: a connection
 * opens SwipeTabsActivity, and a failure records the status message and closes the progress
 * dialog. Subclasses must fill username and password first, and must call showProgress before a
 * failure callback arrives, or the failure branch does not stop XMPP.
 */
package com.lorsarix.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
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

public class LoginBaseActivity extends BaseAppCompatActivity implements
		ServiceConnection, StatusListener {
	protected SharedPreferences preferences = null;
	protected String username = "", password = "";
	protected String phoneNumber = "";
	protected NetworkKeeper networkState = new NetworkKeeper();
	/**
	 * Set in onServiceConnected and cleared on disconnect; saveCredentialsAndStart calls through
	 * it, and any throw there ends in that method's catch-all.
	 */
	protected LorsaRixService service = null;
	protected boolean bound = false;
	protected Handler handler = new Handler();
	protected ServiceState sessionManager = ServiceState.getInstance();
	protected Activity activity = null;

	/**
	 * Static, so one dialog reference is shared by every instance of this class and its
	 * subclasses, and static dismissProgress can close it without an instance.
	 */
	protected static ProgressDialog progressDialog;
	/**
	 * Static, so it outlives the activity; it holds the last status message from a failed state
	 * change, or empty after a connection.
	 */
	protected static String lastError = "";

	/**
	 * Binding and listener registration here are undone in onDestroy; the two must stay paired, or
	 * the service binding and the static listener entry outlive the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// BIND_AUTO_CREATE starts the service if it is not running; bound is set at once, so
		// onDestroy unbinds even if onServiceConnected never arrived.
		bindService(new Intent(this, LorsaRixService.class), this,
				Context.BIND_AUTO_CREATE);
		bound = true;
		activity = this;
		ServiceState.addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bound) {
			unbindService(this);
			bound = false;
		}
		ServiceState.removeListener(this);

		if (handler != null) {
			// Drops a pending failure task so it cannot run against a destroyed activity.
			handler.removeCallbacks(signInFailedTask);
			handler = null;
		}
	}

	/**
	 * Posted to the UI thread by saveCredentialsAndStart once the credentials are written.
	 */
	private Runnable onCredentialsSaved = new SignInProgressRunnable(this);

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = ((ServiceBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	/**
	 * Flag changes are ignored, and the method is final, so subclasses cannot react to them.
	 */
	@Override
	public final void onFlagsChanged(long flags) {

	}

	/**
	 * Picks one of four outcomes. Blank credentials show a toast. A usable network saves and
	 * starts. A network that is available but blocked by preferences shows a dialog. Anything else
	 * shows the no-network toast. Example: Wi-Fi is active, it is not an allowed network and the
	 * network is available, so the filtering dialog appears; mobile data with allow3g set but no
	 * usable network gets the toast.
	 */
	protected final void validateAndSignIn() {
		boolean allow3G = false;
		boolean onPreferredWifi = false;
		try {

			// Only null or empty counts as blank; a value made of spaces passes.
			boolean hasCredentials = (username != null
					&& !username.equalsIgnoreCase("") && password != null && !password
						.equalsIgnoreCase(""));

			if (!hasCredentials) {
				// Looper.prepare throws on a thread that already has a looper, such as the main
				// thread, so that case is swallowed and the toast still shows.
				try {
					// This could be called from non-main thread. Prepare the
					// looper.
					Looper.prepare();
				} catch (Exception e) {
				}
				Toast toast = Toast
						.makeText(
								this,
								"Username and password cannot be blank.  Please enter a valid username and password.",
								Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}

			// A usable network skips every Wi-Fi and mobile-data preference check.
			if (NetworkKeeper.isNetworkUsable()) {
				saveCredentialsAndStart();
			} else {
				boolean connectionIsWIFI = false;
				try {
					connectionIsWIFI = NetworkKeeper.isWifiActive();
					onPreferredWifi = NetworkKeeper.isOnAllowedWifi();
					allow3G = preferences.getBoolean("allow3g", false);
					// Blocked means Wi-Fi that is not an allowed network, or mobile data while
					// allow3g is off (default false).
					if (NetworkKeeper.isNetworkAvailable()
							&& ((connectionIsWIFI && !onPreferredWifi)
							|| (!connectionIsWIFI && !allow3G))) {

						if (connectionIsWIFI) {
							// On a non-preferred WiFi network, ask the user to
							// disable WiFi network filtering.

							android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
									this);

							alert.setTitle("Disable WiFi Network Filtering");
							alert.setCancelable(false);

							StringBuffer sb = new StringBuffer();
							sb.append("WiFi network filtering has been enabled in the settings.  ");
							sb.append("You are currently connected to a network that is not configured as preferred.  ");
							sb.append("Click 'Continue' to disable WiFi network filtering and allow the app to sign in over the current WiFi network connection.  ");
							sb.append("Otherwise, click 'Abort' to cancel sign in and connect to a preferred WiFi network before trying again.");

							alert.setMessage(sb.toString());

							alert.setPositiveButton("Continue",
									new ClearWifiRestrictionListener(this));

							alert.setNegativeButton("Abort",
									new DismissNoOpListener(this));

							alert.show();
						}

						else {
							// 3G Network, ask the user to enable 3g calling.
							android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
									this);

							alert.setTitle("Allow 3G/4G Calling");
							alert.setCancelable(false);

							StringBuffer sb = new StringBuffer();
							sb.append("This app requires internet connectivity.  Click 'Continue' to allow calling over your mobile data network.  ");
							sb.append("Before selecting, please ensure that your carrier allows Voice over IP calls over its mobile data network.  ");
							sb.append("Otherwise, click 'Abort' to cancel sign in and connect to a WiFi network before trying again.");

							alert.setMessage(sb.toString());

							alert.setPositiveButton("Continue",
									new Allow3gListener(this));

							alert.setNegativeButton("Abort",
									new LoginNoOpDialogListener(this));

							alert.show();
						}
						// Returns so the no-network toast is not shown under the dialog.
						return;
					}

					// Show toast.
					try {
						// This could be called from non-main thread.
						// Prepare the looper.
						Looper.prepare();
					} catch (Exception e) {
					}
					Toast toast = Toast
							.makeText(
									this,
									"Cannot sign in, no valid network.  Please check your internet connection and try again.",
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} catch (Exception err) {
					getString(R.string.ERROR_GENERAL);
				}
			}
		} catch (Throwable err) {
			getString(R.string.ERROR_GENERAL);
		}
	}

	public final void showProgress(String title, String msg) {
		// Indeterminate and cancelable by back; the new dialog replaces the static reference, so a
		// later dismiss only reaches the newest one.
		progressDialog = ProgressDialog.show(this, title, msg, true);
		progressDialog.setCancelable(true);
	}

	public static void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Commits the username, the encrypted password and the CLEAR_LOGIN flag before the progress
	 * runnable and the registration retry run. The retry is skipped while the service reports a
	 * login in progress, so no second attempt starts.
	 */
	protected final void saveCredentialsAndStart() {
		try {
			String encryptedPassword = PasswordCipher.encrypt(
					"GrooVeIP", password);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("encryptedPassword", encryptedPassword);
			editor.putString("username", username);
			editor.putBoolean(getString(R.string.CLEAR_LOGIN), true);
			editor.commit();

			runOnUiThread(onCredentialsSaved);

			if (!LorsaRixService.isLoggingIn())
				service.retryRegistration();
		} catch (Throwable err) {
			getString(R.string.ERROR_GENERAL);
		}
	}

	/**
	 * Both branches dismiss the dialog; only failure posts signInFailedTask. Nulling the static
	 * afterwards makes later calls no-ops.
	 */
	private void hideProgress(boolean signedIn) {
		try {
			Looper.prepare();
		} catch (Exception e) {
		}
		try {
			if (progressDialog != null) {
				if (signedIn) {
					progressDialog.dismiss();
				} else {
					progressDialog.dismiss();
					handler.post(signInFailedTask);
				}
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On connect, clears lastError and closes the dialog, then finishes the other tracked
	 * activities so back does not return to sign-in screens, opens SwipeTabsActivity and finishes
	 * this one. On failure, a null status is stored as empty.
	 */
	@Override
	public final void onStateChanged(boolean connected) {
		if (connected) {
			synchronized (lastError) {
				lastError = "";
			}
			hideProgress(true);
			ActivityTracker.getInstance().finishOthers(this);

			Intent intent = new Intent(this, SwipeTabsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			finish();
		} else {
			final String state = ServiceState.getStatusMessage();
			synchronized (lastError) {
				if (state != null) {
					lastError = state;
				} else {
					lastError = "";
				}
			}
			// Only when a dialog is showing, meaning a sign-in attempt is waiting; otherwise the
			// failure is just recorded in lastError.
			if (progressDialog != null) {
				// If the progress dialog is visible, close it and stop XMPP.
				hideProgress(false);
				XMPPJNI.stopXMPP(0, state);
			}
		}
	}

	/**
	 * Created with the instance, posted by hideProgress(false) and removed in onDestroy.
	 */
	protected Runnable signInFailedTask = new SignInFailedRunnable(this);
}

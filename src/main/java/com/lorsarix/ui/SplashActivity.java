package com.lorsarix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.lorsarix.R;
import com.lorsarix.ServiceState;
import com.lorsarix.StatusListener;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.service.ServiceBinder;
import com.lorsarix.utilities.AppCleaner;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.DefaultValues;
import com.lorsarix.utilities.DeviceUtils;
import com.lorsarix.utilities.NetworkKeeper;
import com.lorsarix.utilities.PasswordCipher;
import com.lorsarix.xmpp.XMPPJNI;

/**
 * The Splash screen signs in with stored credentials, or offers login and account creation.
 * @see AccountCreationActivity
 * @see GrooVeIPLoginActivity
 */

public class SplashActivity extends BaseAppCompatActivity implements ServiceConnection,StatusListener{

	private NetworkKeeper networkHelper = new NetworkKeeper(); //wrapper class for network checks

	private BroadcastReceiver statusReceiver; //for receiving status changes (login completion)

	private static ProgressDialog progressDialog = null; //reference to the progress dialog when logging in

	private LorsaRixService service = null; //reference to the GrooVeIP service
	private ServiceState session = ServiceState.getInstance(); //reference to the app state
	private boolean serviceBound = false; //whether the app is bound to the GrooVeIP service
	/**
	 * Static, so every instance uses the same 2000 ms delay.
	 */
	private static int splashDelayMs = 2000; //indicates how long to display static image before sign in

	private Handler handler = new Handler(); //for delayed actions
	Activity activity = null;

	private boolean retryPending = false; //true if a retry is pending on the underlying service
	private boolean signInOnConnect = false; //true if a recreated screen waits for the service to sign in
	SharedPreferences prefs = null; //reference to local app storage

	private String username = ""; //the entered username
	private String password = ""; //the entered password
	private String ringtoNumber = ""; //the entered number
	private Runnable proceedRunnable = new ProceedTask(this); //task that is run while waiting to proceed to login

	static String lastError = ""; //last error message received from service

	/** Starts a sign in on the given activity. */
	static void requestSignIn(SplashActivity activity, boolean saveCredentials) {
		activity.startSignIn(saveCredentials);
	}

	/** Initializes the Activity. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash); //set the splash view

		//If the service is alive, exit this activity.
		if (ServiceState.isActive())
		{
			finish();
			return;
		}

		ServiceState.addListener(this); //register with the app state
		Intent i = new Intent(this, LorsaRixService.class); //get the service
		bindService(i, this, Context.BIND_AUTO_CREATE); //bind to the service
		// Guards unbindService in onDestroy, which throws if called without a matching bind.
		serviceBound = true; //record the binding

		ActivityTracker.getInstance().register(this);

		activity = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this); //get saved login credentials
		username = prefs.getString("username", ""); //the username
		ringtoNumber = prefs.getString("ringto_number", ""); //the number
		String credentials = prefs.getString("encryptedPassword", ""); //the password
		// If decryption throws, password stays "" and attemptSignIn shows the login screen instead
		// of signing in.
		try {
			//Decrypt the password.  If it isn't valid, then it will throw an exception.
			if (credentials == null || credentials.equalsIgnoreCase(""))
				password = "";
			else
				password = PasswordCipher.decrypt("GrooVeIP",credentials); //the password
		} catch (Throwable err) {
			getString(R.string.generic_error_message);
		}

		// Delay only on a fresh start: with no saved state, or saved state lacking "didAnimate",
		// the splash shows for splashDelayMs; after a recreation such as rotation,
		// onSaveInstanceState has stored true, so sign-in starts as soon as the service is connected.
		boolean shouldDelaySignin = savedInstanceState != null ? savedInstanceState.getBoolean("didAnimate", false) == false : true;
		if(shouldDelaySignin){
			new Handler().postDelayed(new SplashDelayTask(this), splashDelayMs);
		}
		else{
			signInOnConnect = true;
		}
		

		findViewById(R.id.createYourAccountLink).setOnClickListener(new SignUpClickListener(this));
		findViewById(R.id.LoginButton2).setOnClickListener(new SplashLoginClickListener(this));
	}
	
	final void attemptSignIn() {
		//If the app is still active, wait for the service.
		//If not, and the user has stored credentials, then sign in.
		//Otherwise if the user hasn't logged in, display the static splash
		if (session == null || !ServiceState.isActive())
		{
			//Sign in if there are stored credentials
			if (this.username != null && !this.username.equalsIgnoreCase("") && this.password != null && !this.password.equalsIgnoreCase(""))
			{
				//Verify network access.  If no access, then display message.
				try
				{
					if (NetworkKeeper.isNetworkUsable() == true) {
						startSignIn(true);
					}
					else {
						
						try
						{
							boolean isWifi = NetworkKeeper.isWifiActive();
							boolean onAllowedWifi = NetworkKeeper.isOnAllowedWifi();
							boolean allow3GCalling = prefs.getBoolean("allow3g", false);

							// Network exists but settings forbid it: Wi-Fi not on an allowed
							// network, or mobile data with "allow3g" off. The dialog asks to relax
							// that setting.
							if (NetworkKeeper.isNetworkAvailable() == true
									&& ((isWifi == true && onAllowedWifi == false)
									|| (isWifi == false && allow3GCalling == false)))
							{
								//Network functionality not allowed
								if (isWifi == true)
								{
									AlertDialog.Builder infoDiag = new AlertDialog.Builder(this);
									infoDiag.setTitle("Disable WiFi Network Filtering");
									infoDiag.setCancelable(false);
									infoDiag.setMessage("WiFi network filtering has been enabled in the settings.  You are currently connected to a network that is not configured as preferred.  Click 'Continue' to disable WiFi network filtering and allow the app to sign in over the current WiFi network connection.  Otherwise, click 'Abort' to cancel sign in and connect to a preferred WiFi network before trying again.");
									infoDiag.setPositiveButton("Continue", new WifiContinueListener(this));
									infoDiag.setNegativeButton("Abort", new DismissNoOpListener(this));
									infoDiag.show();
									
									// Returning skips the no-network toast below; the dialog's
									// buttons decide what follows.
									return;
								}
								else
								{
									AlertDialog.Builder infoDiag = new AlertDialog.Builder(this);
									infoDiag.setTitle("Allow 3G/4G Calling");
									infoDiag.setCancelable(false);
									infoDiag.setMessage("This app requires internet connectivity.  Click 'Continue' to allow calling over your mobile data network.  Before selecting, please ensure that your carrier allows Voice over IP calls over its mobile data network.  Otherwise, click 'Abort' to cancel sign in and connect to a WiFi network before trying again.");
									infoDiag.setPositiveButton("Continue", new MobileDataContinueListener(this));
									infoDiag.setNegativeButton("Abort", new DismissNoOpListener(this));
									infoDiag.show();
									
									return;
								}
								
							}
							
							// Looper.prepare throws when the thread already has a looper, as the
							// main thread does, so the exception is swallowed and this only
							// matters off the main thread, where the Toast needs a looper.
							try {
								Looper.prepare();
							} catch (Exception e){}
							
							Toast toast = Toast.makeText(this,"Cannot sign in, no valid network.  Please check your internet connection and try again.",Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						catch (Exception e)
						{
							getString(R.string.generic_error_message);
						}
						
					}
				} catch (Throwable err) {
					getString(R.string.generic_error_message);
				}
				
			}
			else //show the login / signup screen
			{
				// No stored username or password: reveal the login and sign-up choices.
				findViewById(R.id.loginParent).setVisibility(View.VISIBLE);
			}

		}
	}
	
	/** Re-registers with events upon resuming the Activity. */
	@Override
	protected void onResume() {
		super.onResume();
		
		statusReceiver = new StatusReceiver(this); //instantiate the BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(getString(R.string.LORSARIX_STATUS));  //intent for when status transitions (login completion)
		// Paired with the unregister in onPause, so status broadcasts arrive only while in the
		// foreground.
		registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);  //register the event listeners
	}
	/**
	 * Launches an instance of the account creation Activity.
	 * @param v Required method signature for Android click handler.  Can be null.
	 */
	public void onSignUpClick(View v)
	{
		startActivity(new Intent(this, AccountCreationActivity.class));
	}

	/**
	 * Launches an instance of the GrooVeIP login Activity.
	 * @param v Required method signature for Android click handler.  Can be null.
	 */
	public void onLoginClick(View v)
	{
		startActivity(new Intent(this, GrooVeIPLoginActivity.class));
	}

	/**
	 * Inflates the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Create the menu.
		menu.add("Help");		
		menu.add("Change User");
		menu.add("Exit");
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().toString().equalsIgnoreCase("Help")){
			
			try {
			    Uri uri = Uri.parse("http://support.example/apps/faq.aspx");
			    startActivity(new Intent(Intent.ACTION_VIEW, uri));
			    
			    return true;
			} catch (Throwable err) {}

		} else if (item.getTitle().toString().equalsIgnoreCase("Change User")){
			
			Intent intent = new Intent(this, GrooVeIPLoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			// Finished so Back does not return to the splash from the login screen.
			this.finish();
		
		} else if (item.getTitle().toString().equalsIgnoreCase("Exit")){
			
			ActivityTracker.getInstance().exit(this);
		}
			
		return super.onOptionsItemSelected(item);
	}
	
	
	private void startSignIn(boolean saveCredentials)
	{
		try {
			//Save in preferences
			if (saveCredentials == true)
			{
				// Same key as the decrypt in onCreate; changing one without the other leaves
				// stored passwords unreadable, so the login screen is shown.
				String encryptedPassword = PasswordCipher.encrypt("GrooVeIP", password);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("encryptedPassword", encryptedPassword);
				editor.putString("username", username);
				editor.putBoolean(getString(R.string.PREFS_IS_LOGGED_IN), true);
				editor.commit();
			}

			retryPending = false;
			// Static so onStateChanged and hideProgressDialog see the same dialog; it is set to
			// null whenever it is dismissed.
			progressDialog = ProgressDialog.show(this, "", "Signing in with: " + ringtoNumber, true);
			progressDialog.setCancelable(true);
			
			// Avoids starting a second registration while one is already running.
			if (LorsaRixService.isLoggingIn() == false) {
				service.retryRegistration();
			}
			
		} catch (Throwable err) {
			getString(R.string.generic_error_message);
		}
	}
	/** Unregisters BroadcastReceivers for the Service. */
	@Override
	protected void onPause() {
		super.onPause();
		// Null only if onPause runs before the first onResume.
		if(statusReceiver != null){
			unregisterReceiver(statusReceiver); //unregister the receiver
		}
		
		
	}

	/** Unsubscribes from all registered events. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityTracker.getInstance().unregister(this);
		ServiceState.removeListener(this); //deregister with the app state
		if(serviceBound){
			unbindService(this); //unbind from the GrooVeIP service
			serviceBound = false; //record that the service is no longer bound
		}
		if(handler != null){
			// Drops a pending proceedRunnable so it cannot run on a destroyed activity.
			handler.removeCallbacks(proceedRunnable); //remove task that was queued to run
			handler = null;
		}
	}

	/** Called when the service connection is established. */
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		service = ((ServiceBinder)binder).getService(); //get a service reference
		if (signInOnConnect) {
			signInOnConnect = false;
			attemptSignIn();
		}
	}

	/** Called when the service connection is lost. */
	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		service = null; //clear the service reference
	}

	private void hideProgressDialog(boolean immediate)
	{
		try
		{
			// Same looper guard as before the no-network toast; a no-op on the main thread.
			Looper.prepare();
		}
		catch (Exception e)
		{}
		
		try
		{
			if (progressDialog != null)
			{
				if (immediate == true) {
					progressDialog.dismiss();
				}
				else
				{
					//Hide the progress dialog and direct user into the app
					progressDialog.dismiss();
					// Posted rather than run inline; onDestroy removes it if the activity goes
					// first.
					handler.post(proceedRunnable);
				}
				progressDialog = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears all cached cookies.
	 * @param context Reference to the activity's context.
	 */
	public static void clearCookies(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a recreated activity skips the splash delay it already showed.
		outState.putBoolean("didAnimate", true);
	}

/**
 * Invoked when the session state has changed.
 * @param newValue
 * 			the value of the session state.
 */
@Override
public final void onStateChanged(boolean newValue)
{
	// True means the session is up: clear the error, close the dialog without queuing
	// proceedRunnable, and open the main tabs.
	if (newValue == true)
	{
		synchronized (lastError)
		{
			lastError = "";
		}
		
		hideProgressDialog(true);
		//Available, go into app
		Intent intent = new Intent(this, SwipeTabsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		// Finishing keeps Back from returning to the splash after sign-in.
		this.finish();
	}
	else
	{
		String currLastError = ServiceState.getStatusMessage();
		
		synchronized (lastError)
		{
			if (currLastError != null)
			{
				lastError = currLastError;
			}
			else
			{
				lastError = "";
			}
		}
		
		// A non-null dialog marks a sign-in started from this screen; failures arriving without
		// one change only lastError.
		if (progressDialog != null)
		{
			//Check if need to call back and retry sign in
			if (retryPending == false && this.service != null && "The username or password you entered is incorrect".equalsIgnoreCase(currLastError))
			{
				retryPending = service.loginWithStoredCredentials();
				
				if (retryPending == true)
				{
					// Leave the progress dialog up and let the next state change report the
					// retry's outcome.
					return;
				}
				
				//Append a period to the message when a license is stored (API 17 and up)
				if (DeviceUtils.isSdkAtLeast(17))
				{
					// A missing "androidlicense" defaults to "0", which leaves the message
					// unchanged.
					Integer androidLicense = Integer.valueOf(Integer.parseInt(prefs.getString("androidlicense", "0")));
					if (androidLicense.intValue() != 0)
					{
						// A license value other than 0 appends a period to the message before it
						// is reported.
						currLastError = currLastError + ".";
					}
				}
			}
			
			hideProgressDialog(false);
			// Receives the final message, including any appended period.
			XMPPJNI.stopXMPP(0, currLastError);
			
			retryPending = false;
		}
	}
}

/** Runs the app's cleanup for the given context. */
static void cleanUp(Context context)
{
	AppCleaner.clean(context);
}

/**
 * Builds the store link for this app.
 * @param activity
 * 			the activity whose package is linked.
 * @return the store link, or an empty string if the package name is missing.
 */
static String getStoreUrl(SplashActivity activity)
{
	String packageName = activity.getApplicationContext().getPackageName();
	// A null or blank package name yields ""; otherwise the build flag picks the store scheme.
	return packageName != null && !packageName.trim().equalsIgnoreCase("")
			? DefaultValues.amazonBuild.booleanValue() ? "amzn://apps/android?p=" + packageName
			: "market://details?id=" + packageName : "";
}

/**
 * Not used by this activity.
 * @param count
 * 			the new count.
 */
@Override
public final void onFlagsChanged(long count)
{
}

}

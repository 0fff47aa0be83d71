/*
 * Hosts an embedded web login page and drives sign-in through a bound VoIP service. onCreate binds
 * the service and registers as a ServiceState listener. It then sets up the WebView with
 * JavaScript and a bridge object, and loads the page behind a blocking progress dialog.
 * checkNetworkAndSignIn checks the credentials and the network policy before signIn saves the
 * encrypted credentials and asks the service to retry registration. The outcome arrives through
 * onStateChanged, which either opens the tabbed main screen and finishes, or records the status
 * message, may retry once with stored credentials, and closes the dialog. The static
 * progressDialog links these steps, and a null value means no dialog is showing.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorsarix.ServiceState;
import com.lorsarix.StatusListener;
import com.lorsarix.R;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.service.ServiceBinder;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.DeviceUtils;
import com.lorsarix.utilities.NetworkKeeper;
import com.lorsarix.utilities.PasswordCipher;
import com.lorsarix.xmpp.XMPPJNI;

public class LoginWebActivity extends Activity implements ServiceConnection,StatusListener {
	/**
	 * Queried for availability, usability and WiFi state before the page loads and before sign-in.
	 */
	NetworkKeeper networkUtils=new NetworkKeeper();
	/**
	 * Null until onServiceConnected runs and again after a disconnect; onStateChanged checks it
	 * before asking for a stored-credential retry.
	 */
	private LorsaRixService service =null;
	private ServiceState serviceState=ServiceState.getInstance();
	private boolean serviceBound=false;
	private Handler handler=new Handler();
	Activity activity=null;
	/**
	 * Limits a failed sign-in to one automatic retry with stored credentials; cleared by signIn
	 * and after each handled failure.
	 */
	private boolean signInRetried=false;
	SharedPreferences prefs=null;
	String username="";
	String password="";
	String signInName="";
	private WebView webView;
	/**
	 * Queued by a non-immediate dismissProgress and removed in onDestroy so it cannot run on a
	 * destroyed activity.
	 */
	private Runnable dismissTask = new WebLoginFailedRunnable(this);
	
	/**
	 * Shared across instances; dismissProgress sets it back to null, so the null checks elsewhere
	 * read as "no dialog showing".
	 */
	static ProgressDialog progressDialog=null;
	
	
	
	/**
	 * Closes the dialog; when now is false it also posts dismissTask to the handler, which is how
	 * the failure path in onStateChanged ends. A second call does nothing because the field is
	 * already null.
	 */
	private void dismissProgress(boolean now)
	{
		//Throws if this thread already has a Looper.
		try	
		{
			Looper.prepare();
		}
		catch (Exception e)	
		{
			
		}
		try
		{
			if (progressDialog!=null) 
			{
				if (now)
				{
					progressDialog.dismiss();
				}
				else
				{
					progressDialog.dismiss();
					handler.post(dismissTask);
				}
				progressDialog=null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	final void showLoginPage()
	{
		// Without a network the page is never loaded; a non-cancelable dialog offers only retry or
		// exit, so the user stays on this screen until a connection exists.
		if (networkUtils.isNetworkAvailable())
		{
			webView.loadUrl("https://ring.to/partner/?ref=grooveip");
			
			// Indeterminate and non-cancelable, so it stays up until dismissProgress closes it.
			progressDialog=ProgressDialog.show(this, "", "Loading...", true);//(Context context, CharSequence title, CharSequence message, boolean indeterminate)
			progressDialog.setCancelable(false);
		} 
		else 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("No Network");
			builder.setCancelable(false);
			String message="You currently do not have a network connection.  ";
			message+="A network connection is required in order to login to the app.  ";
			message+="Please click 'Try Again' once you have a network connection.  ";
			builder.setMessage(message);
			builder.setPositiveButton("Try again",new RetryClickListener(this));
			builder.setNegativeButton("Exit",new ExitClickListener(this));
			builder.show();
		}
	}
	
	
	// Checks the credentials and the network, asking the user to relax the network settings where needed, before signing in.
	void checkNetworkAndSignIn()
	{
		try
		{
			// Blank means null or exactly empty; a value made only of spaces passes this check.
			if (username==null || username.equalsIgnoreCase("") || password==null || password.equalsIgnoreCase(""))
			{
				try
				{
					Looper.prepare();
				}
				catch (Exception e)
				{
					
				}
				Toast toast=Toast.makeText(this, "Username and password can not be blank.  Please enter a valid username and password.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else if (networkUtils.isNetworkUsable())
			{
				signIn();
			}
			else
			{
				try
				{
					boolean wifiConnected=networkUtils.isWifiActive();
					boolean preferredNetwork=networkUtils.isOnAllowedWifi();
					boolean allow3g=prefs.getBoolean("allow3g", false);
					// Examples: WiFi on a non-preferred network leads to the filtering dialog; no
					// WiFi with allow3g false leads to the mobile-data dialog; no network at all,
					// or a network that is still unusable despite these settings, falls through to
					// the toast.
					if (networkUtils.isNetworkAvailable() && (wifiConnected && !preferredNetwork || !wifiConnected && !allow3g))
					{
						if (wifiConnected)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("Disable WiFi Network Filtering");
							builder.setCancelable(false);
							String message="WiFi network filtering has been enabled in the settings.  ";
							message+="You are currently connected to a network that is not configured as preferred.  ";
							message+="Click 'Continue' to disable WiFi network filtering and allow the app to sign in over the current WiFi network connection.  ";
							message+="Otherwise, click 'Abort' to cancel sign in and connect to a preferred WiFi network before trying again.";
							builder.setMessage(message);
							builder.setPositiveButton("Continue",new DisableWifiFilteringListener(this));
							builder.setNegativeButton("Abort",new DismissNoOpListener(this));
							builder.show();
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("Allow 3G/4G Calling");
							builder.setCancelable(false);
							String message="This app requires internet connectivity.  Click 'Continue' to allow calling over your mobile data network.  ";
							message+="Before selecting, please ensure that your carrier allows Voice over IP calls over its mobile data network.  ";
							message+="Otherwise, click 'Abort' to cancel sign in and connect to a WiFi network before trying again.";
							builder.setMessage(message);
							builder.setPositiveButton("Continue",new AllowMobileDataListener(this));
							builder.setNegativeButton("Abort",new DismissNoOpListener(this));
							builder.show();
						}
					}
					else
					{
						try
						{
							Looper.prepare();
						}
						catch (Exception e)
						{
							
						}
						Toast toast=Toast.makeText(this, "Can not sign in, no valid network.  Please check your internet connection and try again.", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
				catch (Exception e)
				{
					String name=getString(R.string.app_name);
				}
			}
		}
		catch (Throwable t)
		{
			String name=getString(R.string.app_name);
		}
	}
	
	
	final void signIn() 
	{
		try
		{
			// The password is encrypted with PasswordCipher before it is written to preferences.
			String encPassword=PasswordCipher.encrypt("GrooVeIP", password); 
			SharedPreferences.Editor editor=prefs.edit();
			// Save the credentials and turn on auto sign-in for the next launch.
			editor.putString("encryptedPassword", encPassword);
			editor.putString("username", username);
			editor.putBoolean(getString(R.string.signin_mode), true);
			// commit writes synchronously, so the values are saved before registration starts.
			editor.commit();
			// A new attempt, so a failure may again use one stored-credential retry.
			signInRetried=false;
			progressDialog=ProgressDialog.show(this,"","Signing in with: "+signInName, true);
			// Cancelable, unlike the page-loading dialog.
			progressDialog.setCancelable(true);
			// If a login is already running, no new registration is requested; the dialog waits
			// for that login's result through onStateChanged.
			if (!LorsaRixService.isLoggingIn())
				service.retryRegistration();
		}
		catch (Throwable t)
		{
			String name=getString(R.string.app_name);
		}
	}
	
	static String loginStatus="";
	
	@Override
	public final void onStateChanged(boolean result)
	{
		// On success, loginStatus is cleared and the main screen is opened with CLEAR_TOP, and
		// this activity finishes so Back does not return to login.
		if (result)
		{
			synchronized(loginStatus)
			{
				loginStatus="";
			}
			dismissProgress(true);
			Intent intent=new Intent(this,SwipeTabsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			finish();
		}
		else
		{
			String loginMessage=ServiceState.getStatusMessage();
			synchronized(loginStatus)
			{
				if (loginMessage!=null)
					loginStatus=loginMessage;
				else
					loginStatus="";
			}
			// Failure handling runs only while a sign-in dialog is showing; otherwise only
			// loginStatus is updated.
			if (progressDialog!=null)
			{
				if (!signInRetried)
				{
					if (service!=null)
					{
						// On the first wrong-credentials failure the service tries stored
						// credentials. If it returns true, the dialog stays open and the next
						// onStateChanged reports the result.
						if ("The username or password you entered is incorrect".equalsIgnoreCase(loginMessage))
						{
							signInRetried=service.loginWithStoredCredentials();
							if (signInRetried) return;
							if (DeviceUtils.isSdkAtLeast(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1))
							{
								// On API 17 and later, a stored license number other than 0 (the
								// default when the key is missing) adds a period to the message.
								String licenseNumber=prefs.getString("androidlicense", "0");
								Integer licenseVal=Integer.valueOf(Integer.parseInt(licenseNumber));
								boolean ok2ShowInvalidLicmessage=(licenseVal.intValue()!=0);
								if (ok2ShowInvalidLicmessage)
									loginMessage+=".";
							}
						}
					}
				}
				dismissProgress(false);
				// The final message, period included, is passed to stopXMPP, and the retry flag is
				// cleared for the next attempt.
				XMPPJNI.stopXMPP(0, loginMessage);
				signInRetried=false;
			}
		}
	}

	@Override
	public final void onFlagsChanged(long flags)	{}

	
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_web);
		serviceState.addListener(this);
		// Bind to the VoIP service
		Intent lorsaRixIntent=new Intent(this,LorsaRixService.class);
		// serviceBound is set right away so onDestroy unbinds. The service field stays null until
		// the connection callback.
		bindService(lorsaRixIntent,this,Context.BIND_AUTO_CREATE);
		
		serviceBound=true;
		ActivityTracker.getInstance().register(this);
		activity=this;
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		
		webView = (WebView) findViewById(R.id.login_view);
		
		
		if (webView != null)
		{
			webView.getSettings().setSavePassword(false);
			webView.getSettings().setJavaScriptEnabled(true);
			// JavaScript is enabled so the page can call the app through the object exposed as
			// "Registration".
			webView.addJavascriptInterface(new RegistrationJsBridge(this), "Registration");
			
			webView.setWebViewClient(new LoginWebViewClient(this,""));
			// FROYO (API 8) and later get LoginChromeClient; older releases get
			// LegacyChromeClient.
			if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
			{
				webView.setWebChromeClient(new LoginChromeClient(this));
			}
			else
			{
				webView.setWebChromeClient(new LegacyChromeClient(this));
			}
			// Runs only when the layout contains the WebView; otherwise neither the page nor any
			// dialog is shown.
			showLoginPage();
		}
		
	}

	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// onOptionsItemSelected matches these items by title text, so renaming one means changing
		// both places.
		menu.add("Help");
		menu.add("Exit");
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() 
	{
		super.onDestroy();
		ActivityTracker.getInstance().unregister(this);
		serviceState.removeListener(this);
		if (serviceBound)
		{
			unbindService(this);
			serviceBound=false;
		}
		if (handler!=null)
		{
			// The handler is cleared last so a pending dismissTask cannot fire after teardown.
			handler.removeCallbacks(dismissTask);
			handler=null;
		}
	}	
	

	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getTitle().toString().equalsIgnoreCase("Help"))
		{
			try
			{
				Uri uri = Uri.parse("http://support.example/apps/faq.aspx");
				// If no app can open the link, the exception is swallowed and the item falls
				// through to the superclass.
				startActivity(new Intent(Intent.ACTION_VIEW,uri));
				return true;
			}
			catch (Throwable t)
			{
			}
		}
		else if (item.getTitle().toString().equalsIgnoreCase("Exit"))
		{
			ActivityTracker.getInstance().exit(this);
		}
		return super.onOptionsItemSelected(item);
	}

	
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
		// The cast expects the binder returned by LorsaRixService in this process.
		ServiceBinder binder = (ServiceBinder) service;
		this.service = binder.getService();
	}

	public void onServiceDisconnected(ComponentName name) 
	{
		this.service = null;
	}

}

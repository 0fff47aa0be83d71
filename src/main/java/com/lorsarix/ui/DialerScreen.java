package com.lorsarix.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorsarix.ServiceState;
import com.lorsarix.OutgoingCallReceiver;
import com.lorsarix.R;
import com.lorsarix.dialpad.DialPad;
import com.lorsarix.dialpad.DialPadListener;
import com.lorsarix.dialpad.AudibleDtmfPad;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.service.ServiceBinder;
import com.lorsarix.utilities.ActivityTracker;

public class DialerScreen extends Fragment implements ServiceConnection, View.OnClickListener, View.OnLongClickListener, DialPadListener
{
    EditText digitsField;
    private AudibleDtmfPad toneGenerator = null;
    private DialPad dialPad = null;
    private LorsaRixService service = null;
    private boolean bound = false;
    private ServiceState serviceState = ServiceState.getInstance();
    private SharedPreferences prefs = null;
	private ActivityTracker activityTracker = ActivityTracker.getInstance();
	private String initialNumber = null;
	
	/**
	 * The number is copied into the digits field and the dialer is shown in onCreateView.
	 */
	public static DialerScreen newInstance(String number) {
		DialerScreen screen = new DialerScreen();
		screen.initialNumber = number;

		return screen;
	}
	
    /**
     * With an empty field, the last dialled number is only copied into the field. A second press
     * then dials it.
     */
    public final void dialEnteredNumber() {
        String enteredNumber = digitsField.getText().toString();
        
		if (enteredNumber == null || enteredNumber.equalsIgnoreCase("")) {
			// use the last number if one exists. 
			String lastNumber = prefs.getString("lastNumber", "");

			if (lastNumber == null || lastNumber.equalsIgnoreCase("")) {
				Toast feedback = Toast.makeText(getActivity(),
						"Please enter a phone number to dial.",
						Toast.LENGTH_SHORT);
				feedback.setGravity(Gravity.CENTER, 0, 0);
				feedback.show();
			} else {
				digitsField.setText("");
				digitsField.append(PhoneNumberUtils.formatNumber(lastNumber));
			}
		} else {
			// Only the exact text "911" bypasses the app. It is set as
			// OutgoingCallReceiver.lastNumber, then placed with the system tel: scheme and
			// this activity finishes.
			if (enteredNumber.equalsIgnoreCase("911")) {
				OutgoingCallReceiver.lastNumber = enteredNumber;

				Intent phoneIntent = new Intent(Intent.ACTION_CALL);
				Uri phoneUri = Uri.fromParts("tel", enteredNumber, null);
				phoneIntent.setData(phoneUri);
				startActivity(phoneIntent);
				getActivity().finish();
				digitsField.setText("");
			} else {

				// The sign-in check runs before the service is used. service is set only in
				// onServiceConnected, so an unbound service counts as not signed in.
				if (!serviceState.isActive() || service == null) {
					Toast feedback = Toast.makeText(getActivity(),
							"GrooVe IP is not currently signed in.  If"
							+ " you've just started the app please wait a minute,"
							+ " otherwise please verify your username and"
							+ " password and try the sign in menu.",
							Toast.LENGTH_LONG);
					feedback.setGravity(Gravity.CENTER, 0, 0);
					feedback.show();
				} else {
					service.dial(enteredNumber);
					digitsField.setText("");
				}
			}
		}
    }

	/**
	 * Called when one of the dial pad's keys is pressed.
	 */
	@Override
	public final void onKeyPressed(int keyCode, int toneCode) {
		toneGenerator.playDtmfTone(toneCode);
		// The key is sent to the EditText so that DialerKeyListener and the formatting watcher
		// handle it like typed input.
		digitsField.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

    @Override
	public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.dialButton:
			dialEnteredNumber();
			break;

		case R.id.deleteButton:
			digitsField.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			break;
		}
	}

    /**
     * Listen for configuration changes such as when the phone is rotated and
     * keep the screen in portrait if rotation is not allowed.
     *
     * @param newConfig The new configuration settings.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rotation is allowed unless the "allowrotate" preference is explicitly false.
        final boolean doAllow = prefs.getBoolean("allowrotate", true);

        // keep portrait orientation if rotation is not allowed
        if (!doAllow) {
        	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Called on the inflation of the Activity's graphical layout.
     *
     * @param savedInstanceState Bundle containing state from savedInstanceState.
     */
	@Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
    {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Binding through the application context means the unbind in onDestroy must use that same
		// context. bound is set right away, not when the connection arrives.
		this.getActivity().getApplicationContext().bindService(new Intent(getActivity(), LorsaRixService.class),
				this, Context.BIND_AUTO_CREATE);
		bound = true;

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// keep track of this activity.
		activityTracker.register(getActivity());

		// set the main (dialer) view as our UI
		View view = inflater.inflate(R.layout.dialscreen, container, false);

		// let the activity receive key events.
		getActivity().takeKeyEvents(true);

		// set the dialpad to listen for key presses
		dialPad = (DialPad) view.findViewById(R.id.dialPad);
		toneGenerator = new AudibleDtmfPad(getActivity(), false);
		dialPad.addListener(this);

		// add listeners for the digits field
		digitsField = (EditText) view.findViewById(R.id.digitsText);
		digitsField.setKeyListener(DialerKeyListener.getInstance());
		PhoneNumberFormattingTextWatcher textWatcher = new PhoneNumberFormattingTextWatcher();
		digitsField.addTextChangedListener(textWatcher);
		digitsField.setInputType(InputType.TYPE_CLASS_PHONE);
		digitsField.setCursorVisible(true);
		digitsField.setOnClickListener(new DialerClickListener(this));
		digitsField.setOnLongClickListener(new HideKeyboardLongClickListener(this));
		digitsField.setOnTouchListener(new HideKeyboardTouchListener(this));

		final boolean doAllow = prefs.getBoolean("allowrotate", true);

		// do not rotate views along with rotation
		if (!doAllow) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		try {
			if (initialNumber != null) {
				digitsField.setText("");
				digitsField.append(PhoneNumberUtils.formatNumber(initialNumber));

			}
		} catch (Throwable t) {    
			final String appName = getString(R.string.app_name);
			Log.e(appName, Log.getStackTraceString(t));
		}
		
		final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(this);
		deleteButton.setOnLongClickListener(this);

		ImageButton dialButton = (ImageButton) view.findViewById(R.id.dialButton);
		dialButton.setOnClickListener(this);

		return view;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (toneGenerator != null) {
        	toneGenerator.release();
        }

        if (dialPad != null) {
        	dialPad.removeListener(this);
        }

		if (activityTracker != null) {
			// no longer need to be tracked during the deactivation process.
			activityTracker.unregister(getActivity());
		}

		if (bound) {
			getActivity().getApplicationContext().unbindService(this);
			bound = false;
		}
    }

    @Override
	public boolean onLongClick(View view) {
    	// A long press on delete clears the whole field. Any other view reports the event as not
    	// handled.
    	boolean handled = true;

    	switch (view.getId()) {
    	case R.id.deleteButton:
    		digitsField.setText("");
    		break;

    	default:
    		handled = false;
    		break;
    	}

    	return handled;
	}

    @Override
    public void onResume()
    {
        super.onResume();
        
        // if user isnt signed in then show the sign in screen.
		if (!serviceState.isActive()) {
			Intent signInIntent = new Intent(getActivity(), SplashActivity.class);
			startActivity(signInIntent);
		}
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder localBinder) {
		// We've bound to the service, cast the IBinder and get the service instance
		ServiceBinder binder = (ServiceBinder) localBinder;
		service = binder.getService();
	}

	/**
	 * A tap on the digits field moves the cursor to the end of the number.
	 */
	final void onDialerClick() {
		digitsField.setSelection(digitsField.getText().length());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}
	
    @Override
    public void onStart()
    {
        super.onStart();
        
    }
}

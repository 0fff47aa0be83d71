/*
 * Provides the dial screen. Pad presses play a DTMF tone and are replayed as key events into a
 * phone-formatted number field, and a dial action hands the number to LorsaRixService. The
 * fragment binds to that service through the application context while its view exists. dial
 * refuses to proceed until the binding has delivered the service and ServiceState reports an
 * active sign-in. An empty field recalls the last number instead of dialing, and the exact text
 * 911 goes to PhoneCaller, after which the host activity closes.
 */
package com.lorsarix.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorsarix.ServiceState;
import com.lorsarix.dialpad.AudibleDtmfPad;
import com.lorsarix.dialpad.DialPad;
import com.lorsarix.dialpad.DialPadListener;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.service.ServiceBinder;
import com.lorsarix.utilities.PhoneCaller;
import com.lorsarix.utilities.PermissionResultListener;
import com.lorsarix.R;

public class DialerFragment extends Fragment implements ServiceConnection,
		View.OnClickListener, View.OnLongClickListener, DialPadListener, PermissionResultListener {

	/**
	 * Optional extra receiver of key presses, set through setListener; onKeyPressed forwards to it
	 * after updating the field.
	 */
	private DialPadListener listener;

	private AudibleDtmfPad tonePlayer = null;

	private DialPad dialPad = null;

	EditText numberField;

	private LorsaRixService service = null;

	private boolean bound = false;

	private ServiceState serviceState = ServiceState.getInstance();

	private SharedPreferences preferences = null;

	/**
	 * Number of the last emergency call attempt, used again when request 2004 is granted; onPause
	 * resets it to an empty string.
	 */
	private String pendingNumber = "";

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The analytics tracker is a static on the service and may be null, in which case no
		// screen hit is sent.
		if (com.lorsarix.service.LorsaRixService.tracker != null) {
			com.lorsarix.service.LorsaRixService.tracker.setScreenName("DialerScreen");

			com.lorsarix.service.LorsaRixService.tracker
					.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Screen")
							.setAction("On Create View").setLabel("Enter").setValue(1L).build());
		}
		super.onCreateView(inflater, container, savedInstanceState);
		// The binding is made through the application context, so onDestroy must unbind through
		// that same context and not the activity.
		this.getActivity().getApplicationContext()
				.bindService(new Intent(getActivity(), LorsaRixService.class), this,
						Context.BIND_AUTO_CREATE);
		bound = true;
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		View v = inflater.inflate(R.layout.dialer, container, false);

		getActivity().takeKeyEvents(true);
		dialPad = (DialPad) v.findViewById(R.id.dial_pad);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dial();
			}
		};
		View dialButton = dialPad.findViewById(R.id.dial_button);
		if (dialButton != null) {
			dialButton.setOnClickListener(listener);
		}
		tonePlayer = new AudibleDtmfPad(getActivity(), false);
		dialPad.addListener(this);
		numberField = (EditText) v.findViewById(R.id.number_field);
		numberField.setKeyListener(DialerKeyListener.getInstance());
		// The formatting watcher regroups digits as the text changes, so the text that dial later
		// reads may contain formatting characters.
		TextWatcher tw = new PhoneNumberFormattingTextWatcher();
		numberField.addTextChangedListener(tw);
		numberField.setInputType(InputType.TYPE_CLASS_PHONE);
		numberField.setCursorVisible(true);
		numberField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Editable editable = numberField.getText();
				int textLen = editable.length();
				// Move cursor to the end of the number.
				numberField.setSelection(textLen);

			}
		});

		numberField.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Editable editable = numberField.getText();
				int textLen = editable.length();
				// Move cursor to the end of the number.
				numberField.setSelection(textLen);
				// Let the default long-press handling run.
				return false;
			}
		});

		numberField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the EditText's own handling.
				return false;
			}
		});

		// Rotation is allowed unless allowrotate is explicitly false; the same portrait lock is
		// applied again in onConfigurationChanged.
		boolean rotate = preferences.getBoolean(
				"allowrotate", true);
		if (!rotate) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ImageButton backspace = (ImageButton) v
				.findViewById(R.id.backspace_button);
		backspace.setOnClickListener(this);
		backspace.setOnLongClickListener(this);
		return v;
	}

	public final void setListener(DialPadListener listener) {
		this.listener = listener;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean rotate = preferences.getBoolean(
				"allowrotate", true);
		// This only locks to portrait; when rotation is allowed nothing changes here, so a lock
		// set earlier is not released.
		if (!rotate) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			return;
		}
	}

	@Override
	public final void onKeyPressed(int keycode, int dtmfValue) {
		tonePlayer.playDtmfTone(dtmfValue);
		// A synthetic ACTION_DOWN event lets the field's key listener insert the digit at the
		// cursor, as a hardware key would.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
		numberField.onKeyDown(keycode, event);
		if (listener != null) {
			listener.onKeyPressed(keycode, dtmfValue);
		}
	}

	@Override
	public void onClick(View view) {
		int resId = view.getId();
		if (resId == R.id.backspace_button) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL);
			// KEYCODE_DEL through the key listener removes the character before the cursor; a long
			// press on the same button clears the whole field instead.
			numberField.onKeyDown(KeyEvent.KEYCODE_DEL, event);
		} else if (resId == R.id.dial_button) {
			dial();
		}
	}

	public final void dial() {
		String number = numberField.getText().toString();
		// With an empty field and a stored lastNumber, the field is filled with that number
		// formatted and the method returns without calling, so a second press dials it. With no
		// stored number, only a prompt is shown.
		if (number == null || number.equalsIgnoreCase("")) {
			String possibleNumber = preferences
					.getString("lastNumber", "");
			if (possibleNumber != null
					&& !possibleNumber.equalsIgnoreCase("")) {
				number = possibleNumber;
				numberField.setText("");
				numberField.append(PhoneNumberUtils
						.formatNumber(number));
				return;
			} else {
				Toast enterNumber = Toast.makeText(getActivity(),
						"Please enter a phone number to dial.",
						Toast.LENGTH_SHORT);
				enterNumber.setGravity(Gravity.CENTER, 0, 0);
				enterNumber.show();
				return;
			}
		}

		// The whole field text is compared, so 911 matches only when nothing else was typed.
		if (number.equalsIgnoreCase("911")) {
			// 911, so dialer out...
			handleEmergencyCall(number);
			numberField.setText("");
			return;
		}
		// Don't allow call unless the user is active and the service is bound
		if (!ServiceState.isActive() || service == null) {
			Toast restartApp = Toast.makeText(
					getActivity(),
					"GrooVe IP is not currently signed in.  If you've just started the app please wait a minute, otherwise please verify your username and password and try the sign in menu.",
					Toast.LENGTH_LONG);
			restartApp.setGravity(Gravity.CENTER, 0, 0);
			restartApp.show();
			return;
		}

		// The number passed on is the field text as displayed, formatting included, and the field
		// is cleared once dial returns.
		service.dial(number);
		numberField.setText("");

	}

	/**
	 * Stores the number for a possible permission retry and places the call directly through
	 * PhoneCaller. It then finishes the host activity, even when number is null.
	 */
	private void handleEmergencyCall(String number) {
		if (number != null) {
			pendingNumber = number;
			PhoneCaller.placeCallDirect(getActivity(), number);
		}
		this.getActivity().finish();
	}

	@Override
	public final void onPause() {
		super.onPause();
		pendingNumber = "";
	}

	@Override
	public boolean onLongClick(View view) {
		int resId = view.getId();
		// Returning true consumes the long press on backspace; other views return false and keep
		// their default handling.
		if (resId == R.id.backspace_button) {
			numberField.setText("");
		} else {
			return false;
		}
		return true;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Releases the tone player and detaches from the dial pad before unbinding; the bound flag
		// keeps unbindService from running twice.
		if (tonePlayer != null) {
			tonePlayer.release();
		}
		if (dialPad != null) {
			dialPad.removeListener(this);
		}
		if (bound) {
			this.getActivity().getApplicationContext().unbindService(this);
			bound = false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		this.service = ((ServiceBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.service = null;
	}

	@Override
	public final void onPermissionResult(int requestCode, int grantResult) {
		// Request 2004, granted, places the pending emergency call again.
		if (requestCode == 2004) {
			// Only a granted result retries, using whatever pendingNumber holds at that moment.
			if (grantResult == PackageManager.PERMISSION_GRANTED) {
				handleEmergencyCall(pendingNumber);
			}
		}
	}

}

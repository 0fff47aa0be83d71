package com.lorsarix.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.lorsarix.ServiceState;
import com.lorsarix.utilities.BluetoothScoHelper;
import com.lorsarix.utilities.CallHelper;
import com.lorsarix.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/*******************************************************************************
 * Call in progress frame. Provides controls for speaker and mute
 * toggles as well as a call key and other functionality.
 ******************************************************************************/
public class CallFrame extends FrameLayout implements View.OnClickListener {
	
	private List<IntCallback> listeners = new LinkedList<IntCallback>();
	private ImageButton native_button = null;
	private ToggleButton hold_toggle = null;
	private ToggleButton bluetooth_toggle = null;
	private ToggleButton speaker_toggle = null;
	private ToggleButton mute_toggle = null;
	private View connecting = null;
	private boolean pendingHold = false;
	private View accept = null;
	private View reject = null;
	private LinearLayout status_wrapper = null;
	
	private ServiceState callState = ServiceState.getInstance();
	
	private BluetoothScoHelper deviceHelper = null;
	private CallHelper callHelper = null;
	private SharedPreferences prefs = null;
	
	/***************************************************************************
	 * Public constructor used when inflated from XML.
	 **************************************************************************/
	public CallFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		deviceHelper = new BluetoothScoHelper(context);
		callHelper = CallHelper.getInstance(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.callframe, this, true);
	}
	
	/***************************************************************************
	 * Finalize set up when the layout is inflated.
	 **************************************************************************/
	@Override protected void onFinishInflate() {
		super.onFinishInflate();
		
		status_wrapper = (LinearLayout) findViewById(R.id.callstatus);
		connecting = findViewById(R.id.connecting);
		native_button = (ImageButton) findViewById(R.id.call_native);
		hold_toggle = (ToggleButton) findViewById(R.id.call_hold);
		bluetooth_toggle = (ToggleButton) findViewById(R.id.call_speaker);
		speaker_toggle = (ToggleButton) findViewById(R.id.call_mute);
		mute_toggle = (ToggleButton) findViewById(R.id.call_video);
		accept = findViewById(R.id.call_accept);
		reject = findViewById(R.id.call_reject);
		
		speaker_toggle.setChecked(callHelper.isSpeakerOn());
		mute_toggle.setChecked(callHelper.isMicMuted());
		bluetooth_toggle.setChecked(callHelper.isProximityActive());
		
		// This must follow the findViewById calls above, since updateState touches the views.
		updateState(ServiceState.getCurrentFlags());
		
		native_button.setOnClickListener(this);
		hold_toggle.setOnClickListener(this);
		bluetooth_toggle.setOnClickListener(this);
		speaker_toggle.setOnClickListener(this);
		mute_toggle.setOnClickListener(this);
		accept.setOnClickListener(this);
		reject.setOnClickListener(this);
		
		// This must run after the click listeners are attached, or the pending hold click would
		// never reach onClick.
		performPendingClick();
	}
	
	/***************************************************************************
	 * Sets enabled on or off for controls other than Call and Hangup.
	 * 
	 * @param enabled is true to enabled or false to disable.
	 **************************************************************************/
	private void setControlsEnabled(boolean enabled) {
		speaker_toggle.setEnabled(enabled);
		mute_toggle.setEnabled(enabled);
		// The Bluetooth toggle stays disabled when SCO cannot be used, even if the controls are
		// enabled.
		bluetooth_toggle.setEnabled(enabled && deviceHelper.canUseSco());
		hold_toggle.setEnabled(enabled);
		// Only enabling changes visibility. Callers that disable set the status and connecting
		// views themselves.
		if(enabled) {
			status_wrapper.setVisibility(View.GONE);
			connecting.setVisibility(View.VISIBLE);
		}
	}
	
	/***************************************************************************
	 * Updates widget UI states in response to state changes.
	 * 
	 * @param flags are the new state flags to use.
	 **************************************************************************/
	public final void updateState(long flags) {
		// Flag 0x100 leaves the controls untouched.
		if((flags & 0x100L) > 0) {
			return;
		}
		// Flag 0x400 is checked before 0x200, so when both are set the controls are simply
		// enabled. When neither is set, nothing changes.
		if((flags & 0x400L) > 0) {
			setControlsEnabled(true);
		}
		else if((flags & 0x200L) > 0) {
			// If both 2 and 4 are set, 2 wins and the accept button is hidden and disabled. Bit 4
			// (set by XMPPCallRinging, which clears bit 2) is an incoming call ringing here.
			if ((flags & 2L) > 0) {
				connecting.setVisibility(View.GONE);
				status_wrapper.setVisibility(View.VISIBLE);
				setControlsEnabled(false);
				accept.setVisibility(View.GONE);
				accept.setEnabled(false);
			}
			else if ((flags & 4L) > 0) {
				connecting.setVisibility(View.GONE);
				status_wrapper.setVisibility(View.VISIBLE);
				setControlsEnabled(false);
				accept.setVisibility(View.VISIBLE);
				accept.setEnabled(true);
			}
			else setControlsEnabled(true);
		}
	}
	
	/***************************************************************************
	  * Starts listening to button events.
	  * 
	  * @param listener is the listener to register.
	  **************************************************************************/
	public final void addListener(IntCallback listener) {
		synchronized (listeners) {
			// The same listener is registered only once.
			if(!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/***************************************************************************
	 * Notifies all registered listeners of a control event.
	 *
	 * @param event is the event code passed to each listener.
	 **************************************************************************/
	private void notifyListeners(int event) {
		// Listeners are called on a copy made under the lock. A callback can then add or remove
		// listeners without breaking the loop, and no callback runs while the lock is held.
		final ArrayList<IntCallback> working = new ArrayList<IntCallback>();
		synchronized (listeners) {
			working.addAll(listeners);
		}

		for (IntCallback listener : working) {
			listener.onValue(event);
		}
	}

	/***************************************************************************
	* Stops listening to all button events for the listener provided.
	*
	* @param listener is the listener to deregister.
	**************************************************************************/
	public final void removeListener(IntCallback listener) {
		synchronized (listeners) {
			// Removing a listener that was never added has no effect.
			listeners.remove(listener);
		}
	}

	/***************************************************************************
	 * Clicks the hold toggle if a hold click is still pending.
	 **************************************************************************/
	public final void performPendingClick() {
		// hold_toggle is null until inflation finishes, so a pending hold waits until
		// onFinishInflate calls this again.
		if(pendingHold && hold_toggle != null) {
			// This goes through onClick, which sends 5 because pendingHold is true.
			hold_toggle.performClick();
			pendingHold = false;
		}
	}
	/***************************************************************************
	 * This is the ClickListener implementation for the buttons provided by the
	 * component. Sends the corresponding event to listeners.
	 * 
	 * @param view is the target object of the click.
	 **************************************************************************/
	@Override
	public void onClick(View view) {
		final int id = view.getId();
		
		if(id == R.id.call_native)
		{
			notifyListeners(1);
		} else if(id == R.id.call_hold) {
			// The event comes from pendingHold rather than from the toggle's checked state. The
			// first click sends 4 and sets pendingHold, and the next sends 5 and clears it.
			notifyListeners(pendingHold ? 5 : 4);
			pendingHold = !pendingHold;
		} else if(id == R.id.call_speaker) {
			// By this point the toggle has already flipped, so isChecked gives the new state.
			if(((ToggleButton)view).isChecked())
				notifyListeners(8);
			else notifyListeners(9);
		} else if(id == R.id.call_mute) {
			if(((ToggleButton)view).isChecked())
				notifyListeners(16);
			else notifyListeners(17);
		} else if(id == R.id.call_video) {
			if(((ToggleButton)view).isChecked())
				notifyListeners(6);
			else notifyListeners(7);			
		} else if(id == R.id.call_accept)
		{
			notifyListeners(2);
		} else if(id == R.id.call_reject)
		{
			notifyListeners(3);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Key code 5 sends the same event as the accept button.
			case KeyEvent.KEYCODE_CALL:
				notifyListeners(2);
				return true;
			// Key code 6 sends the same event as the reject button.
			case KeyEvent.KEYCODE_ENDCALL:
				notifyListeners(3);
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				// Search hangs up only when the "hangupsearch" preference is set. It is off by
				// default, and otherwise the key goes to the default handling.
				if(prefs.getBoolean("hangupsearch", false)) {
					notifyListeners(3);
					return true;
				} else return super.onKeyDown(keyCode, event);
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
}

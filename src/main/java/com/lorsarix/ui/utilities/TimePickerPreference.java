package com.lorsarix.ui.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Edits a time of day and stores it as an "H:M" string without padding, so 7:05 is stored as
 * "7:5". The summary shows the stored time in 12- or 24-hour form, following the device setting.
 * Hour and minute are parsed from the stored string, falling back to the XML default kept by
 * onGetDefaultValue, and come back as -1 when neither matches the time pattern. While the dialog
 * is open, the picker keeps hour and minute current; closing with OK stores them and refreshes the
 * summary.
 */
public class TimePickerPreference extends DialogPreference implements TimePicker.OnTimeChangedListener {

	private int          hour = 0;
	private int          minute = 0;
	private String       defaultTime;
	private TimePicker   picker = null;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(true);
	}

	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPersistent(true);
	}

	@Override
    protected void onBindView(View view)
    {
    	// let the summary TextView show up to 40 lines
    	super.onBindView(view);
    	TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
    	summaryView.setMaxLines(40);
    }

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setOnTimeChangedListener( this );
		if (DateFormat.is24HourFormat(getContext()))
			picker.setIs24HourView(true);
		else
			picker.setIs24HourView(false);

		int savedHour = getSavedHour();
		int savedMinute = getSavedMinute();
		// With no valid stored or default time, the picker keeps its own starting time.
		if (savedHour >=0 && savedMinute >=0) {
			picker.setCurrentHour(savedHour);
			picker.setCurrentMinute(savedMinute);
			// Read back from the picker so the fields match what it shows.
			this.hour = picker.getCurrentHour() ;
			this.minute = picker.getCurrentMinute() ;
		}

		return(picker);
	} 

	@Override
	protected View onCreateView(ViewGroup parent) {
		View      result = super.onCreateView(parent);
		// Sets the summary each time the view is made, so it reflects the stored value.
		String    time = formatSummary();

		if (time != null)
			setSummary(time);

		return(result);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute) {
		this.hour = hour ;
		this.minute = minute ;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray array, int index) {
		String    value = array.getString(index);

		if (value != null) {
			// Matches hour digits, where all but the last are 0–2, a colon, then minute digits,
			// where all but the last are 0–5; "7:5" and "23:59" both pass.
			String regexp = "[0-2]*[0-9]:[0-5]*[0-9]" ;
			if (value.matches(regexp)) {
				// Kept so getSavedHour and getSavedMinute can fall back to it when nothing is
				// stored.
				defaultTime = value;
				return(value);
			}
		}

		return(null);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		// picker is null if the dialog was never created; the last values held are used then.
		if (picker != null) {
			this.hour = picker.getCurrentHour() ;
			this.minute = picker.getCurrentMinute() ;
		}

		// Example: 7 and 5 give "7:5", which still matches the pattern when read back.
		String value = String.valueOf(hour) + ":" + String.valueOf(minute) ;
		if (positiveResult) {
			if (isPersistent())
				persistString(value);

			String time = formatSummary();

			if (time != null)
				setSummary(time);

			callChangeListener(value);
		}
	}

	private String formatSummary() {
		int hourOfDay = getSavedHour();
		int minute = getSavedMinute();
		String result = null;

		// -1 from either parser means there is no usable time, so the summary is left as it is.
		if (hourOfDay<0 || minute<0) return null;

		if (DateFormat.is24HourFormat(getContext()))
			result = String.valueOf(hourOfDay) + ":" + ((minute < 10) ? ("0" + String.valueOf(minute)) : String.valueOf(minute)) ;
		else
			result = String.valueOf(hourOfDay % 12 == 0 ? 12 : hourOfDay % 12) + ":" + ((minute < 10) ? ("0" + String.valueOf(minute)) : String.valueOf(minute)) + (hourOfDay >= 12 ? " PM" : " AM") ;

		return result;
	}

	private int getSavedHour() {
		String time = getPersistedString(defaultTime);		
		String regexp = "[0-2]*[0-9]:[0-5]*[0-9]" ;
		if (time != null && time.matches(regexp)) {
			String[] parsed = time.split(":");
			String hour = parsed[0] ;
			// Leading zeros parse away, so "07" gives 7.
			return Integer.valueOf( hour );
		}
		return -1;
	}

	private int getSavedMinute() {
		String time = getPersistedString(defaultTime);
		String regexp = "[0-2]*[0-9]:[0-5]*[0-9]" ;
		if (time != null && time.matches(regexp)) {
			String[] parsed = time.split(":");
			String minute = parsed[1] ;
			return Integer.valueOf( minute );
		}
		return -1;
	}
}

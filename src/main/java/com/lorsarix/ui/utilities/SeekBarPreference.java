package com.lorsarix.ui.utilities;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Edits an integer with a seek bar in a dialog whose views are built in code. The value is shown
 * as the progress minus an adjustment, with an optional suffix. Message, suffix, default and max
 * come from android XML attributes, and the adjustment from an app attribute. The stored value is
 * the raw progress, not the adjusted one. currentValue carries the value between the initial
 * setup, dialog creation and binding, and touch changes.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private SeekBar slider;
	private TextView valueView;
	private TextView messageView;

	private Context context;

	private String dialogMessage;

	private int maxValue;
	private int defaultValue;

	private String suffix;

	private int currentValue = 0 ;
	private int adjustment = 0 ;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		// attrs must not be null, because every attribute is read from it here.
		this.dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
		this.suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
		this.maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);

		this.adjustment = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "adjustment", 0);
	}

	@Override 
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params = null;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		this.messageView = new TextView(context);

		if (dialogMessage != null)
			messageView.setText(this.dialogMessage);
		layout.addView(messageView);

		this.valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(32);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueView, params);

		this.slider = new SeekBar(this.context);
		slider.setOnSeekBarChangeListener(this);
		layout.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		// Reloaded from storage each time the dialog is created, which discards an unsaved touch
		// value.
		if (shouldPersist())
			this.currentValue = getPersistedInt(defaultValue);

		// setProgress clamps to the current max, which starts at 100, so a larger stored value is
		// cut here; onBindDialogView restores it by setting max first.
		slider.setProgress(currentValue);
		slider.setMax(maxValue);

		return layout;
	}

	@Override 
	protected void onBindDialogView(View layout) {
		super.onBindDialogView(layout);
		slider.setMax(maxValue);
		slider.setProgress(currentValue);
	}

	@Override
    protected void onBindView(View view)
    {
    	super.onBindView(view);
    	TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
    	summaryView.setMaxLines(40);
    }

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		if (restore) 
			currentValue = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;

		else 
			currentValue = (Integer)defaultValue;                
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		// Example: progress 30, adjustment 10 and suffix "%" show "20%".
		int adjusted = newValue - adjustment ;
		String text = String.valueOf(adjusted);
		valueView.setText(suffix == null ? text : text.concat(suffix));
		
		// Only user drags update currentValue; setProgress calls from code only refresh the label.
		if (fromTouch)
			currentValue = newValue;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		// slider is null if the dialog was never created.
		if (positiveResult && slider != null) {
			// Stores raw progress, so the adjustment is applied only for display.
			int value = slider.getProgress();
			if (shouldPersist())
				persistInt(value);

			Integer wrapper = new Integer(value);
			callChangeListener(wrapper);
		}
	}
}

/*
 * ListPreference that raises the summary's line limit to 40 each time its view is bound.
 */
package com.lorsarix.ui.utilities;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A list preference whose summary is not cut to two lines.
 */
public class ListPrefLongSummary extends ListPreference {

	/**
	 * This two-argument constructor is the one used when the preference is inflated from XML.
	 */
	public ListPrefLongSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListPrefLongSummary(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		// super binds the summary text first; the limit is applied afterwards.
		super.onBindView(view);
		((TextView) view.findViewById(android.R.id.summary)).setMaxLines(40);
	}
}

/*
 * Lists the activity's numbers as radio buttons for a single choice. A row is checked only when
 * its position equals activity.selectedIndex; tapping a button stores its position there through
 * NumberSelectClickListener, which calls notifyDataSetChanged so all rows redraw. Rows are
 * recycled with a NumberViewHolder kept in the view's tag.
 */
package com.lorsarix.ui;

import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.lorsarix.R;

import org.json.JSONException;

public final class NumberSelectionAdapter extends BaseAdapter {
	
	final NumberSelectionActivity activity;
	
	public NumberSelectionAdapter(NumberSelectionActivity activity) {
		this.activity = activity;
	}
	
    public final int getCount() {
    	// A null numbers list reads as empty.
    	if(activity.numbers == null) return 0;
        return activity.numbers.length();
    }

    public final Object getItem(int position) {
        try {
			// A JSONException from the lookup yields null instead of an exception.
			return activity.numbers.get(position);
		} catch (JSONException e) {
			return null;
		}
    }

    public final long getItemId(int position) {
        return 0L;
    }

    public final View getView(final int position, View convertView, ViewGroup parent) {
        NumberViewHolder holder;
        if (convertView == null) {
            convertView = activity.inflater.inflate(R.layout.number_selection_item, null);
            holder = new NumberViewHolder(this);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.number_radio);
            convertView.setTag(holder);
        } else {
            holder = (NumberViewHolder)convertView.getTag();
        }
        holder.radioButton.setText(PhoneNumberUtils.formatNumber(getItem(position).toString()));
        holder.radioButton.setChecked(position == activity.selectedIndex);
        holder.radioButton.setOnClickListener(new NumberSelectClickListener(activity,position));
        return convertView;
    }   


}

/*
 * Holds one list row's text label and button. bind shows the text and gives the button an
 * ItemClickListener, so that a click reports that same text to the removal callback.
 */
package com.lorsarix.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsarix.R;
import com.lorsarix.ui.callback.ItemRemovedListener;

public final class ButtonViewHolder extends RecyclerView.ViewHolder {

	private TextView label ;
	private Button button ;

	public ButtonViewHolder(View itemView) {
		super(itemView);
		
		label = (TextView) itemView.findViewById(R.id.itemText);
		button = (Button) itemView.findViewById(R.id.itemButton);
	}

	public void bind(String text, ItemRemovedListener listener) {
		label.setText(text);
		// A new listener is made on every bind, so a recycled holder reports the text of its
		// latest bind, not an earlier one.
		button.setOnClickListener(new ItemClickListener(this,listener,text));
	}
}

/*
 * Click handler for a row button that hands the text captured at bind time to the removal
 * callback.
 */
package com.lorsarix.ui.adapters;

import android.view.View;

import com.lorsarix.ui.callback.ItemRemovedListener;

final class ItemClickListener implements View.OnClickListener {
	
	final ButtonViewHolder holder ;
	final ItemRemovedListener listener ;
	final String text ;
	
	ItemClickListener(ButtonViewHolder holder, ItemRemovedListener listener, String text) {
		super() ;
		
		this.holder = holder ;
		this.listener = listener ;
		this.text = text ;
	}

	@Override
	public final void onClick(View view) {
		// With no callback given, a click does nothing.
		if (listener != null)
			listener.onItemRemoved(text);
	}
}

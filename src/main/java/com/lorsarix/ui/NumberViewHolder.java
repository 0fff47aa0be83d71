/*
 * Caches a row's radio button in the row view's tag so recycled rows skip findViewById.
 */
package com.lorsarix.ui;

import android.widget.RadioButton;

public final class NumberViewHolder {
	
	final NumberSelectionAdapter adapter;
	
	public NumberViewHolder(NumberSelectionAdapter adapter) {
		this.adapter = adapter;
	}
    RadioButton radioButton;
}

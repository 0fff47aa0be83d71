/*
 * Handles a pick in a number-choice dialog. The tapped index selects an entry of the numbers
 * array, and a non-null entry is passed to the fragment's callNumber.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;

final class CallNumberChooserListener implements DialogInterface.OnClickListener {
	final FavoritesFragment owner;
	final String[] numbers;
	
	CallNumberChooserListener(FavoritesFragment owner, String[] numbers) {
		this.owner = owner;
		this.numbers = numbers;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int index) {
		final String phone = numbers[index];
		if (phone != null) owner.callNumber(phone);
	}
}

/*
 * Handles a pick in a number-choice dialog by opening the SMS conversation screen for the chosen
 * number, passed in the CONTACT_NUMBER extra. A null entry at that index does nothing.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.lorsarix.sms.SMSConversationActivity;

final class MessageNumberChooserListener implements DialogInterface.OnClickListener {
	final FavoritesFragment owner;
	final String[] numbers;
	
	MessageNumberChooserListener(FavoritesFragment owner, String[] numbers) {
		this.owner = owner;
		this.numbers = numbers;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int index) {
		final String phone = numbers[index];
		if (phone != null) {
			final Intent intent = new Intent(owner.getActivity(), SMSConversationActivity.class);
			intent.putExtra("CONTACT_NUMBER", phone);
			// Started through the fragment, which must still be attached.
			owner.startActivity(intent);
		}
	}
}

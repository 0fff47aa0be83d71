/*
 * Handles picking one of a contact's numbers from a dialog. The tapped index selects the number,
 * which becomes the fragment's selectedNumber and the adapter's contact number.
 */
package com.lorsarix.sms;

import android.content.DialogInterface;
import android.view.View;

final class NumberChoiceListener implements DialogInterface.OnClickListener {
	final SMSConversationFragment fragment;
	final String[] numbers;
	final String name;

	NumberChoiceListener(SMSConversationFragment fragment, String[] numbers, String name) {
		this.fragment = fragment;
		this.numbers = numbers;
		this.name = name;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String number = this.numbers[which];
		// A null entry in the array makes the tap do nothing.
		if (number != null) {
			if (this.fragment.contactSuggestions != null) {
				this.fragment.contactSuggestions.setVisibility(View.GONE);
			}

			this.fragment.selectedNumber = number;
			if (this.fragment.messageAdapter != null) {
				this.fragment.messageAdapter.setContactNumber(this.fragment.selectedNumber);
			}

			// There are three outcomes. With a header layout, the conversation loads and the
			// header shows the name and number. Without one, an existing thread (getThreadId not
			// -1) is loaded. Otherwise the number is put into the new-number field.
			if (this.fragment.headerLayout != null) {
				this.fragment.loadConversation();
				this.fragment.setConversationVisible(true);
				this.fragment.contactNameView.setText(this.name);
				this.fragment.numberView.setText(number);
			} else if (SmsDatabase.getThreadId(this.fragment.getActivity(), this.fragment.selectedNumber, this.fragment.serverEmail) != -1L) {
				this.fragment.loadConversation();
			} else {
				this.fragment.newNumberInput.setText(this.fragment.selectedNumber);
				if (this.fragment.contactSuggestions != null) {
					this.fragment.contactSuggestions.setVisibility(View.GONE);
				}
			}
		}

	}
}

package com.lorsarix.sms;

import android.content.DialogInterface;

/**
 * Handles a pick from a list of numbers. The picked index selects the entry in numbers.
 */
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
		// which must be a valid index into numbers, or this throws.
		String number = this.numbers[which];
		// A null entry leaves the fragment unchanged.
		if (number != null) {
			if (this.fragment.suggestionView != null) {
				this.fragment.suggestionView.setVisibility(8);
			}

			this.fragment.selectedNumber = number;
			if (this.fragment.numberCallback != null) {
				this.fragment.numberCallback.onNumberSelected(this.fragment.selectedNumber);
			}

			// With a thread view the thread is reloaded in place. Otherwise a known thread (id
			// other than -1) is loaded, or the number goes into the recipient field.
			if (this.fragment.threadView != null) {
				this.fragment.refreshMessages();
				SMSConversationFragment.resetThreadView(this.fragment);
				this.fragment.nameView.setText(number);
				this.fragment.numberView.setText(this.name);
			} else if (SmsDatabase.getThreadId(this.fragment.k(), this.fragment.selectedNumber, this.fragment.threadKey).longValue() != -1L) {
				this.fragment.refreshMessages();
			} else {
				this.fragment.recipientView.setText(this.fragment.selectedNumber);
				if (this.fragment.suggestionView != null) {
					this.fragment.suggestionView.setVisibility(8);
				}
			}
		}

	}
}

/*
 * Handles the row's SMS icon by opening SMSConversationActivity with selectedNumber in the
 * "CONTACT_NUMBER" extra; a null number opens nothing.
 */
package com.lorsarix.ui;

import android.content.Intent;
import android.view.View;

import com.lorsarix.sms.SMSConversationActivity;

final class SmsClickListener implements View.OnClickListener {

	final CallLogFragment fragment;
	
	SmsClickListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
	
		if (fragment.selectedNumber != null) {
			
			Intent textIntent = new Intent(fragment.getActivity(), SMSConversationActivity.class);
			textIntent.putExtra("CONTACT_NUMBER", fragment.selectedNumber);
			fragment.startActivity(textIntent);
		 }
		
	}
	
	
}

/*
 * Opens the terms and conditions page in whatever app handles a VIEW intent for that web address.
 */
package com.lorsarix.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class TermsClickListener implements View.OnClickListener {
	final AccountCreationActivity activity;
	
	TermsClickListener(AccountCreationActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// Any failure is swallowed, such as no app able to view the page, and the click then has
		// no visible effect.
		try {
			// Launch web browser for terms and conditions
			Uri uri = Uri.parse("http://www.vendor.example/voip/termsandconditions");
			Intent termsIntent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(termsIntent);
		}
		catch(Throwable e) {}
	}
}

/*
 * Handles OK on the forgot-password dialog by sending a password-reset request for the entered
 * text.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.lorsarix.lookup.LookupTask;
import com.lorsarix.a.request.BaseRequest;
import com.lorsarix.a.request.ResetPasswordRequest;

/**
 * The listener used to listen for 'ok' status on forgot password dialog.
 */
final class ForgotPasswordOkListener implements DialogInterface.OnClickListener
{private final ForgotPasswordClickListener parent;
	/**
	 * The parent listener fills this field with the login username when that field is not blank.
	 */
	private final EditText input;

	ForgotPasswordOkListener(ForgotPasswordClickListener forgotPasswordClickListener, EditText input) {
		parent = forgotPasswordClickListener;
		this.input = input;
	}

	public void onClick(DialogInterface dialog, int which) {

	    String username = input.getText().toString();
	    
	    // The text is not trimmed, so only an exactly empty string is refused, and spaces alone
	    // are sent.
	    if(username.equalsIgnoreCase(""))
	    	Toast.makeText(parent.activity, "Please enter a username.", Toast.LENGTH_LONG).show();
	    else
	    {
	         
	    	// The login activity serves as both the context and the result handler, so it receives
	    	// the reset outcome.
	    	ResetPasswordRequest request  = new ResetPasswordRequest(username);
	    	
	    	//execute the lookup task using the specified request
	    	new LookupTask(parent.activity, parent.activity, "Locating Account").execute(new BaseRequest[]{request});
	    }
	}
}

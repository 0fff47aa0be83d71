package com.lorsarix.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.lorsarix.lookup.LookupTask;
import com.lorsarix.a.request.BaseRequest;
import com.lorsarix.a.request.RemoveUserRequest;

/**
 * The listener used when handling button click event in the delete account confirmation dialog.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener
{
	/**
	 * The {@link AccountMenuHandler}
	 */
	final AccountMenuHandler handler;
	
	/**
	 * The input field for receiving confirmation from user 
	 */
	final EditText confirmationField;
	
	/**
	 * The {@link Context} to use.
	 */
	final Context context;
	
	/**
	 * Instantiates the listener.
	 * 
	 * @param handler the {@link AccountMenuHandler}.
	 * @param confirmationEditText {@link EditText}.
	 * @param handlerContext the {@link Context} to use.
	 */
	DeleteConfirmListener(final AccountMenuHandler handler, final EditText confirmationEditText, final Context handlerContext)
	{
		this.handler = handler;
		confirmationField = confirmationEditText;
		context = handlerContext;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// A null text and a wrong entry both end in the same "Confirmation failed" toast.
		final Editable text = confirmationField.getText();
	
		if(text != null)
		{
			final String textToConfirm = text.toString();
			
			// Case is ignored, so "delete" also confirms. Nothing is trimmed, so extra spaces fail
			// the check.
			if(!TextUtils.isEmpty(textToConfirm) && textToConfirm.equalsIgnoreCase("DELETE"))
			{
				final Context context = handler.activity;
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// If nothing is stored, the id defaults to 0 and the token to "". The request is
				// still sent with those values.
				final int userId = preferences.getInt("Id", 0);
				
				final String token = preferences.getString("Token", "");
				final RemoveUserRequest removeUserRequest = new RemoveUserRequest(userId, token);
		
		    	//execute the lookup task using the specified request
		    	new LookupTask(handler.activity, handler, "Deleting User").execute(new BaseRequest[]{removeUserRequest});
			}
			else
			{
				Toast.makeText(context, "Confirmation failed", Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(context, "Confirmation failed", Toast.LENGTH_LONG).show();
		}
	}
}

package com.lorsarix.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.lorsarix.sms.DeleteSmsTask;

/**
 * The listener used to listen for 'delete' status in sms conversation dialog.
 */
final class DeleteConversationListener implements DialogInterface.OnClickListener
{
	/**
	 * The {@link AccountMenuHandler}.
	 */
	final AccountMenuHandler handler;
	
	/**
	 * The number to delete the conversation for.
	 */
	final String number;
	
	/**
	 * The {@link Activity}.
	 */
	final Activity activity;

	/**
	 * Instantiates a listener.
	 *
	 * @param menuHandler the {@link AccountMenuHandler}.
	 * @param phoneNumber the number to delete the conversation for.
	 * @param menuActivity the {@link Activity}.
	 */
	DeleteConversationListener(final AccountMenuHandler menuHandler, final String phoneNumber,
							   final Activity menuActivity)
	{
		handler = menuHandler;
		number = phoneNumber;
		activity = menuActivity;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void onClick(final DialogInterface dialog, final int which)
	{
		new StringBuilder()
				.append("Menu delete - ")
				.append(number);

		// Runs only for "Yes". The task gets the number followed by the string "true", whose
		// meaning DeleteSmsTask defines.
		final DeleteSmsTask deleteTask = new DeleteSmsTask(activity, null);
		deleteTask.execute(new String[]{number, "true"});
	}
}

package com.lorsarix.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lorsarix.utilities.ContactSaveTask;

/**
 * The listener used to listen to save contact name dialog.
 */
final class ContactNameDialogListener implements DialogInterface.OnClickListener
{
	/**
	 * The {@link AccountMenuHandler} used.
	 */
	final AccountMenuHandler handler;
	
	/**
	 * The {@link Activity} used to show the dialog.
	 */
	final Activity activity;
	
	/**
	 * The input field for receiving the name for the number.
	 */
	final EditText nameField;
	
	/**
	 * The number for which the user is providing a name.
	 */
	final String number;

	/**
	 * Instantiates the listener.
	 *
	 * @param handler the {@link AccountMenuHandler}.
	 * @param owner the {@link Activity} used.
	 * @param text the {@link EditText}.
	 * @param num the number for which name is provided.
	 */
	ContactNameDialogListener(final AccountMenuHandler handler, final Activity owner,
							  final EditText text, final String num)
	{
		this.handler = handler;
		activity = owner;
		nameField = text;
		number = num;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void onClick(final DialogInterface dialog, final int which)
	{
		final ContactSaveTask saveTask = new ContactSaveTask(activity, null);
		// Only the name is trimmed, not the number.
		final String name = nameField.getText().toString().trim();

		// An empty or whitespace-only name is dropped without any message. The task gets the name
		// first, then the number.
		if(name.length() > 0)
			saveTask.execute(new String[]{name, number});
	}
}

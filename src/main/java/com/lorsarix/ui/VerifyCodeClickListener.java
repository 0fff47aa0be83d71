package com.lorsarix.ui;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The listener invoked for 'enter verification code' in number preferences screen.
 */
final class VerifyCodeClickListener implements android.content.DialogInterface.OnClickListener
{
    /**
     * The {@link EditText} input field to receive verification code.
     */
    final EditText input;

    /**
     * The {@link NumberPreferenceActivity} used.
     */
    final NumberPreferenceActivity activity;

    /**
     * Instantiates the listener.
     *
     * @param owner the {@link NumberPreferenceActivity} used.
     * @param inputField the {@link EditText} holding the verification code.
     */
    VerifyCodeClickListener(final NumberPreferenceActivity owner, final EditText inputField)
    {
        activity = owner;
        input = inputField;
    }

    /**
     * {@inheritDoc}
     */
    public final void onClick(final DialogInterface dialog, final int which)
    {
        // The activity serves both as the task's owner and as the context for its progress dialog.
        final VerificationCodeTask verifyCodeTask = new VerificationCodeTask(activity, activity);
        // The Editable itself is passed, so its text is read later on the background thread.
        verifyCodeTask.execute(input.getText());
        // The task's own progress dialog replaces this one while the check runs.
        dialog.dismiss();
    }
}

package com.lorsarix.ui;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The listener used to handle forgot password customer action.
 */
final class ForgotPasswordClickListener implements View.OnClickListener
{
	/**
	 * The {@link GrooVeIPLoginActivity} to which the listener belongs to.
	 */
	final GrooVeIPLoginActivity activity;

	/**
	 * Instantiates a new listener.
	 *
	 * @param loginActivity the {@link GrooVeIPLoginActivity} to which the listener belongs to.
	 */
	ForgotPasswordClickListener(final GrooVeIPLoginActivity loginActivity)
	{
		activity = loginActivity;
	}

    /**
     * {@inheritDoc}
     */
    public final void onClick(View view)
    {
        // Builds a dialog asking for the email. The field is prefilled from the login screen when
        // that has text.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle("Forgot Password");

        // Set an EditText view to get user input
        alert.setMessage("Enter your email and click 'OK'");

        final EditText input = new EditText(activity);
        
        // Prefills only when the username has non-blank text. The untrimmed text is what gets
        // copied.
        if(activity.usernameField != null && activity.usernameField.getText() != null &&
        		!activity.usernameField.getText().toString().trim().equalsIgnoreCase(""))
        	input.setText(activity.usernameField.getText().toString());
        
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 10));

        alert.setView(input);
        // Only an OK button is added. The request is sent from ForgotPasswordOkListener.
        alert.setPositiveButton("OK", new ForgotPasswordOkListener(this, input));
        
        alert.show();
    }
}

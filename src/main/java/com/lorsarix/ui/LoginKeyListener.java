package com.lorsarix.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * The listener invoked when login key is pressed by the user.
 */
final class LoginKeyListener implements View.OnKeyListener
{
	/**
	 * The {@link GrooVeIPLoginActivity} to which the listener belongs to.
	 */
	final GrooVeIPLoginActivity activity;
	
	/**
	 * Instantiates the listener.
	 * 
	 * @param loginActivity the {@link GrooVeIPLoginActivity}.
	 */
	LoginKeyListener(final GrooVeIPLoginActivity loginActivity)
	{
		activity = loginActivity;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean onKey(final View v, final int keyCode, final KeyEvent event)
	{
	    // The key action is not checked, so both the down and the up event of one Enter press
	    // reach onLoginClick.
	    if((keyCode == KeyEvent.KEYCODE_ENTER))
	    {
	    	activity.onLoginClick(v);
	    	return true;
	    }
	   
		// Other keys return false, so the view still handles them normally.
		return false;
	}
}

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
	    // Enter is consumed on down and up, but only the down event reaches onLoginClick, so one
	    // press logs in once.
	    if((keyCode == KeyEvent.KEYCODE_ENTER))
	    {
	    	if (event.getAction() == KeyEvent.ACTION_DOWN)
	    		activity.onLoginClick(v);
	    	return true;
	    }
	   
		// Other keys return false, so the view still handles them normally.
		return false;
	}
}

package com.lorsarix.ui;

/**
 * Runnable that signs in (validateAndSignIn) on the owning activity when it runs.
 */
final class NumberSelectionRefreshRunnable implements Runnable {

	final NumberSelectionActivity activity;
	
	NumberSelectionRefreshRunnable(NumberSelectionActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.validateAndSignIn();			
	}	
}

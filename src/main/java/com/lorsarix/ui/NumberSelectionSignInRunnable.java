/*
 * Calls NumberSelectionActivity.validateAndSignIn each time it runs; the activity reference is its
 * only state.
 */
package com.lorsarix.ui;

/**
 * Runnable that signs in (validateAndSignIn) on the owning activity when it runs.
 */
final class NumberSelectionSignInRunnable implements Runnable {

	final NumberSelectionActivity activity;
	
	NumberSelectionSignInRunnable(NumberSelectionActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.validateAndSignIn();			
	}	
}

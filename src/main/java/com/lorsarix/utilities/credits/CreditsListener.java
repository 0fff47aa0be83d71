/*
 * Callback receiving the rounded total of free and paid credits after each store.
 */
package com.lorsarix.utilities.credits;

public interface CreditsListener {
	public void onCreditsChanged(double newCredits);
}

package com.lorsarix.utilities.contacts;

/**
 * Signals that work has finished successfully. It carries no result.
 */
public interface Callback
{
	public abstract void onComplete();
}

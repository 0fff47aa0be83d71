package com.lorsarix.utilities.contacts;

/**
 * Signals that work has finished. It carries no result or error.
 */
public interface Callback
{
	public abstract void onComplete();
}

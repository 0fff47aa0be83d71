package com.lorsarix;

/**
 * Callback for ServiceState changes. onCountChanged receives the current flags value, not a count.
 */
public interface StatusListener {
	public void onStateChanged(boolean active);
	public void onCountChanged(long count);
}

package com.lorsarix;

/**
 * Callback for ServiceState changes. onFlagsChanged receives the current flags value.
 */
public interface StatusListener {
	public void onStateChanged(boolean active);
	public void onFlagsChanged(long flags);
}

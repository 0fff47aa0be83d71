package com.lorsarix.utilities;

/**
 * Receives tone events
 */
public interface ToneListener {
    /**
     * Both values are plain ints, and their meaning is set by the caller.
     */
    public void onToneEvent(int toneEvent, int value);
}

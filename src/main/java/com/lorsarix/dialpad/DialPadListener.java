/*
 * Receives the key code and DTMF tone of each dial pad press.
 */
package com.lorsarix.dialpad;

public interface DialPadListener {
    void onKeyPressed(int keyCode, int toneIndex);
}

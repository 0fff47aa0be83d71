package com.lorsarix.ui;

/**
* Callback for receiving integer value
*/
public interface IntCallback {

    /**
    * Received value
    */
    void onValue(int value);
}

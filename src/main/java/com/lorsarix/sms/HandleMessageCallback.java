/*
 * Declares one callback method that takes an android.os.Message and returns a boolean.
 */
package com.lorsarix.sms;

import android.os.Message;

public interface HandleMessageCallback {

   boolean handleMessage(Message message);
}

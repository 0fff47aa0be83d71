/*
 * When run, passes the cursor given at construction to the fragment's showCursor; any Throwable
 * raised there is silently dropped.
 */
package com.lorsarix.sms;

import android.database.Cursor;

final class CursorUpdateTask implements Runnable {
  final SMSConversationFragment fragment;

  final Cursor cursor;

  CursorUpdateTask(SMSConversationFragment fragment, Cursor cursor) {
    super();
    this.fragment = fragment;
    this.cursor = cursor;
  }

  public final void run() {
    try {
      this.fragment.showCursor(this.cursor);
    } catch (Throwable ignore) {
    }
  }
}

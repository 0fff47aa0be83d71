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

  /**
   * Hands the captured cursor to the fragment; any error is swallowed.
   */
  public final void run() {
    try {
      SMSConversationFragment access2400 = this.fragment;
      access2400.showCursor(this.cursor);
    } catch (Throwable ignore) {
    }
  }
}

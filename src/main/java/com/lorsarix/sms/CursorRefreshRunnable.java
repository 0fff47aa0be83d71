/*
 * Re-queries the fragment's conversation cursor and passes it to showCursor; any Throwable from
 * either call is silently dropped.
 */
package com.lorsarix.sms;

final class CursorRefreshRunnable implements Runnable {
  final SMSConversationFragment fragment;

  CursorRefreshRunnable(SMSConversationFragment fragment) {
    super();
    this.fragment = fragment;
  }

  public final void run() {
    try {
      this.fragment.showCursor(this.fragment.getConversationCursor());
    } catch (Throwable ignore) {
    }
  }
}

/*
 * Wraps a call to ConversationListFragment.showCursor with the cursor given at construction, so
 * the call can be handed to anything that runs a Runnable, such as a handler or runOnUiThread.
 */
package com.lorsarix.sms;

import android.database.Cursor;

final class RefreshCursorRunnable implements Runnable {
   final ConversationListFragment fragment;
   final Cursor cursor;

   RefreshCursorRunnable(ConversationListFragment fragment, Cursor cursor) {
      this.fragment = fragment;
      this.cursor = cursor;
   }

   @Override
   public final void run() {
      // Any throwable from showCursor is swallowed, so a failed display never escapes run().
      try {
         this.fragment.showCursor(this.cursor);
      } catch (Throwable ignored) {
      }
   }
}

/*
 * Puts a conversation cursor on the fragment's list. The first run creates the SmsMessageAdapter
 * with image-tap and resend handlers and sets it as the list adapter; later runs swap the cursor
 * into that adapter. A non-empty selected number is set on the adapter in both cases. A null
 * cursor is ignored and any Throwable is dropped.
 */
package com.lorsarix.sms;

import android.database.Cursor;
import android.text.TextUtils;

final class CursorLoadTask implements Runnable {
  final SMSConversationFragment fragment;

  final Cursor cursor;

  CursorLoadTask(SMSConversationFragment fragment, Cursor cursor) {
    super();
    this.fragment = fragment;
    this.cursor = cursor;
  }

  public final void run() {
    try {
      if (this.cursor != null) {
        // Walks every row without reading a column, so the adapter receives the cursor positioned
        // after its last row.
        if (this.cursor.moveToFirst()) {
          while (!this.cursor.isAfterLast()) {
            this.cursor.moveToNext();
          }
        }
        if (this.fragment.messageAdapter == null) {
          this.fragment.messageAdapter = new SmsMessageAdapter(this.fragment.getActivity(),
              this.cursor, new MediaClickListener(this), new ResendListener(this));
          if (!TextUtils.isEmpty(this.fragment.selectedNumber)) {
            this.fragment.messageAdapter.setContactNumber(this.fragment.selectedNumber);
          }
          this.fragment.setListAdapter(this.fragment.messageAdapter);
        } else {
          if (!TextUtils.isEmpty(this.fragment.selectedNumber)) {
            this.fragment.messageAdapter.setContactNumber(this.fragment.selectedNumber);
          }
          this.fragment.messageAdapter.swapCursor(this.cursor);
        }
      }
    } catch (Throwable e) {
    }
  }
}

/*
 * On any data-set change, posts an InvalidateRunnable to the fragment's activity so the message
 * list is redrawn on the UI thread.
 */
package com.lorsarix.sms;

import android.database.DataSetObserver;

final class InvalidateObserver extends DataSetObserver {
  final SMSConversationFragment fragment;

  InvalidateObserver(SMSConversationFragment fragment) {
    super();
    this.fragment = fragment;
  }

  public final void onChanged() {
    super.onChanged();
    this.fragment.getActivity().runOnUiThread(new InvalidateRunnable(this));
  }
}

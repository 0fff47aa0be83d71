/*
 * Dialog button handler that just dismisses the dialog it was clicked in, whatever the button
 * index.
 */
package com.lorsarix.sms;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
  final SMSConversationFragment fragment;

  CancelClickListener(SMSConversationFragment fragment) {
    super();
    this.fragment = fragment;
  }

  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}

/*
 * Dialog button handler that dismisses the dialog whatever button was pressed, just like
 * CancelClickListener.
 */
package com.lorsarix.sms;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
  final SMSConversationFragment fragment;

  DismissClickListener(SMSConversationFragment fragment) {
    super();
    this.fragment = fragment;
  }

  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}

/*
 * Button handler that keeps a fragment reference from its constructor but, when pressed, only acts
 * on the dialog passed to it.
 */
package com.lorsarix.sms;

import android.content.DialogInterface;

final class DismissMediaDialogListener implements DialogInterface.OnClickListener {
  final SMSConversationFragment fragment;

  DismissMediaDialogListener(SMSConversationFragment fragment) {
    super();
    this.fragment = fragment;
  }

  /**
   * Closing just dismisses the dialog; nothing else happens.
   */
  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}

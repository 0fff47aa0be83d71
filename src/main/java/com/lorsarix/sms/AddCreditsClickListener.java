/*
 * Dialog button handler that opens AddCreditsActivity, whatever the button index. The fragment's
 * activity supplies the Intent's context, and the fragment starts it.
 */
package com.lorsarix.sms;

import android.content.DialogInterface;
import android.content.Intent;

import com.lorsarix.ui.AddCreditsActivity;

final class AddCreditsClickListener implements DialogInterface.OnClickListener {
  final SMSConversationFragment fragment;

  AddCreditsClickListener(SMSConversationFragment fragment) {
    super();
    this.fragment = fragment;
  }

  public final void onClick(DialogInterface dialog, int which) {
    Intent intent = new Intent(this.fragment.getActivity(), AddCreditsActivity.class);
    this.fragment.startActivity(intent);
  }
}

package com.lorsarix.sms;

import android.view.View;

final class FragmentRemoveListener implements RemoveListener {
  final SMSConversationFragment fragment;

  FragmentRemoveListener(SMSConversationFragment fragment) {
    super();
    this.fragment = fragment;
  }

  /**
   * After the fragment's own step, the attachment tag and image are cleared and the view hidden.
   */
  public final void onRemove() {
    SMSConversationFragment access2200 = this.fragment;
    SMSConversationFragment.access$2200(access2200);
    this.fragment.attachmentView.setTag(null);
    this.fragment.attachmentView.clearImage();
    this.fragment.attachmentView.setVisibility(View.GONE);
  }
}

package com.lorsarix.sms;

import android.view.View;

final class FragmentRemoveListener implements RemoveListener {
  final SMSConversationFragment fragment;

  FragmentRemoveListener(SMSConversationFragment fragment) {
    super();
    this.fragment = fragment;
  }

  /**
   * The attachment tag and image are cleared and the view hidden.
   */
  public final void onRemove() {
    this.fragment.mediaPreview.setTag(null);
    this.fragment.mediaPreview.clearImage();
    this.fragment.mediaPreview.setVisibility(View.GONE);
  }
}

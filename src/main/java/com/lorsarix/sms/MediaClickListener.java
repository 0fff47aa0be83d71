package com.lorsarix.sms;

import android.view.View;

final class MediaClickListener implements LocationCallback {
  final CursorLoadTask owner;

  MediaClickListener(CursorLoadTask owner) {
    super();
    this.owner = owner;
  }

  /**
   * Forwards media clicks with path and size to the fragment, passing false as the final flag.
   */
  public final void onLocationSelected(View view, String path, double height, double width) {
    SMSConversationFragment.openImageViewer(this.owner.fragment, view, path, height, width, false);
  }
}

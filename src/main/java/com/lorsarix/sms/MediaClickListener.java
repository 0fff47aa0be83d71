/*
 * Opens the fragment's image viewer when a message image is tapped, passing view, path and size,
 * with false as the final flag.
 */
package com.lorsarix.sms;

import android.view.View;

final class MediaClickListener implements ImageClickCallback {
  final CursorLoadTask owner;

  MediaClickListener(CursorLoadTask owner) {
    super();
    this.owner = owner;
  }

  public final void onImageClick(View view, String path, double height, double width) {
    SMSConversationFragment.openImageViewer(this.owner.fragment, view, path, height, width, false);
  }
}

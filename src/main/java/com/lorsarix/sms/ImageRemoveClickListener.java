/*
 * Click handler for a RemovableImageView's remove button; it forwards to that view's
 * RemoveListener and does nothing when none is set.
 */
package com.lorsarix.sms;

import android.view.View;

final class ImageRemoveClickListener implements View.OnClickListener {
  final RemovableImageView view;

  ImageRemoveClickListener(RemovableImageView view) {
    super();
    this.view = view;
  }

  public final void onClick(View clicked) {
    if (this.view.listener != null) {
      this.view.listener.onRemove();
    }
  }
}

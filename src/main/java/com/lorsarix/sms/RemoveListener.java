/*
 * Callback run when a RemovableImageView's remove button is clicked.
 */
package com.lorsarix.sms;

public interface RemoveListener {
  public void onRemove();
}

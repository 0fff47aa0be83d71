/*
 * Shows the fragment's media-too-large dialog with the send thread's current size limit.
 */
package com.lorsarix.sms;

final class ResizeFallbackRunnable implements Runnable {
  final MmsSendThread task;

  ResizeFallbackRunnable(MmsSendThread task) {
    super();
    this.task = task;
  }

  public final void run() {
    SMSConversationFragment.showMediaTooLargeDialog(this.task.fragment, this.task.maxSize);
  }
}

/*
 * Invalidates the observer fragment's message list; any Throwable, such as one from a null list,
 * is ignored.
 */
package com.lorsarix.sms;

final class InvalidateRunnable implements Runnable {
  final InvalidateObserver observer;

  InvalidateRunnable(InvalidateObserver observer) {
    super();
    this.observer = observer;
  }

  public final void run() {
    try {
      this.observer.fragment.messageList.invalidate();
    } catch (Throwable ignore) {
    }
  }
}

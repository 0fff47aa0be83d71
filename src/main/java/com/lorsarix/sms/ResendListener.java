/*
 * Implements ResendCallback by passing the tapped row's holder, together with the fragment held by
 * the owning CursorLoadTask, to SMSConversationFragment.restoreMessageToInput.
 */
package com.lorsarix.sms;

final class ResendListener implements ResendCallback {
  final CursorLoadTask owner;

  ResendListener(CursorLoadTask owner) {
    super();
    this.owner = owner;
  }

  /**
   * Hands the row to be resent to the fragment that owns this load, which puts its text back into the input.
   */
  public final void onResend(PlayerViewHolder holder) {
    SMSConversationFragment.restoreMessageToInput(this.owner.fragment, holder);
  }
}

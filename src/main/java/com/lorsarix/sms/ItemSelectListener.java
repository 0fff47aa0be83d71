package com.lorsarix.sms;

final class ItemSelectListener implements ResultCallback {
  final CursorLoadTask owner;

  ItemSelectListener(CursorLoadTask owner) {
    super();
    this.owner = owner;
  }

  /**
   * Forwards the selected holder to the fragment that owns this load.
   */
  public final void onResult(PlayerViewHolder holder) {
    SMSConversationFragment.restoreMessageToInput(this.owner.fragment, holder);
  }
}

/*
 * Writes the credit balance into the fragment's credits view, or does nothing when that view is
 * null. A value of 5 shows as "5.0 Credits".
 */
package com.lorsarix.sms;

final class CreditsUpdateRunnable implements Runnable {
  final SMSConversationFragment fragment;

  final double credits;

  CreditsUpdateRunnable(SMSConversationFragment fragment, double credits) {
    super();
    this.fragment = fragment;
    this.credits = credits;
  }

  public final void run() {
    if (this.fragment.creditsView != null) {
      this.fragment.creditsView.setText(this.credits + " Credits");
    }
  }
}

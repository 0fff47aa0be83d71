package com.lorsarix.xmpp;

import com.lorsarix.sip.SipManager;

final class HangupThread extends Thread
{
  final int input = 0;
  
  @Override
  public final void run()
  {
    new StringBuilder("XMPPHangupJava: input = ").append(this.input).append(" _lorsarixService = ").append(XMPPJNI.service);
    // input is always 0. The only work done is ending the SIP call off the caller's thread.
    SipManager.endCall();
  }
}

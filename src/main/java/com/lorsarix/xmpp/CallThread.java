/*
 * Places an outgoing call off the caller's thread; on success it resets the shared connected and
 * first-RTP flags, and on any Throwable it hangs up natively and reconnects.
 */
package com.lorsarix.xmpp;

final class CallThread extends Thread
{
  final String directNumber;
  
  CallThread(String directNumber)
  {
    this.directNumber = directNumber;
  }
  
  @Override
  public final void run()
  {
    new StringBuilder("Calling XMPPSigCall with input - ").append(this.directNumber);
    try
    {
      XMPPJNI.callManager.makeCall(this.directNumber);
      XMPPJNI.connected = false;
      XMPPJNI.firstRtpReceived=false;
    }
    catch (Throwable err) {
    	XMPPJNI.XMPPHangup(0);
    	XMPPJNI.callManager.reconnect();

    }
  }
}

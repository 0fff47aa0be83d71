/*
 * Stops the native stack at the given level, then unregisters the SIP manager, off the caller's
 * thread.
 */
package com.lorsarix.xmpp;

final class StopThread extends Thread
{
  final int level;
  
  StopThread(int level)
  {
    this.level = level;
  }
  
  @Override
  public final void run()
  {
    new StringBuilder("Calling XMPPStopJava with input - ").append(this.level);
    XMPPJNI.XMPPStop(this.level);
    XMPPJNI.callManager.unregister();
  }
}

/*
 * Tells the service about a call-state change from a background thread.
 */
package com.lorsarix.xmpp;

final class DisconnectThread extends Thread
{
  @Override
  public final void run()
  {
    XMPPJNI.service.notifyCallState();
  }
}

/*
 * Runnable that lets the scheduler call keepAlive on the SipManager given at construction.
 */
package com.lorsarix.sip;

public final class KeepAliveTask implements Runnable
{

    final SipManager manager;

    public KeepAliveTask(SipManager manager)
    {
        this.manager = manager;
    }

    @Override
    public final void run()
    {
        manager.keepAlive();
    }
}

/*
 * SipManager.connect schedules this to fire after 20 s. It offers REASON_TIMEOUT to the one-slot
 * result queue that connect is blocked on.
 */
package com.lorsarix.sip;

public final class RegistrationTimeoutTask implements Runnable
{
    final SipManager manager;

    public RegistrationTimeoutTask(SipManager manager)
    {
        this.manager = manager;
    }

    @Override
    public final void run()
    {
        try
        {
            SipManager.resultQueue.add(SipManager.REASON_TIMEOUT);
        }
        catch (Throwable ex)
        {
            // The queue already holds a result.
        }
    }
}

/*
 * Starts main's service with main.serviceIntent from a separate thread rather than the caller's.
 */
package com.lorsarix;

final class ServiceStartThread extends Thread {
    final Main main;

    ServiceStartThread(Main main1)
    {
        super();
        main = main1;
    }

    @Override
    public final void run()
    {
        main.startService(main.serviceIntent);
    }
}

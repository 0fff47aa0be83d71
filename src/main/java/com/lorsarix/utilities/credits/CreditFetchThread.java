/*
 * Background thread that waits the given number of seconds, then sends a remaining-credits request
 * built from the stored Id and Token, with CreditManager as the result handler.
 */
package com.lorsarix.utilities.credits;

import com.lorsarix.a.request.BaseRequest;
import com.lorsarix.a.request.RemainingCreditsRequest;
import com.lorsarix.lookup.LookupTask;

final class CreditFetchThread extends Thread {
    final CreditManager manager;
    final int delaySeconds;

    CreditFetchThread(CreditManager manager, String name, int delaySeconds) {
        super(name);
        this.manager = manager;
        this.delaySeconds = delaySeconds;
    }

    @Override
    public final void run() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Sleeping for ").append(delaySeconds).append(" sec then fetching number of credits remaining");
            // A zero or negative delay fetches at once; an interrupted sleep is swallowed and the
            // fetch still runs.
            if (delaySeconds > 0) {
                Thread.sleep(delaySeconds * 1000);
            }
        } catch (Exception e) {
        }

        BaseRequest request = new RemainingCreditsRequest(manager.prefs.getInt("Id", 0),
                manager.prefs.getString("Token", ""));

        // Passing the manager as handler routes the reply to CreditManager.handle.
        LookupTask task = new LookupTask(manager.context, manager, null);
        task.execute(new BaseRequest[]{request});
    }
}

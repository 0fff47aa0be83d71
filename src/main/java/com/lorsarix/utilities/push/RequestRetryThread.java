/*
 * Resends a failed push-registration request after five minutes, with PushRegistrar as handler, so
 * another failure schedules another retry.
 */
package com.lorsarix.utilities.push;

import com.lorsarix.a.request.BaseRequest;
import com.lorsarix.lookup.LookupTask;

final class RequestRetryThread extends Thread {
    final PushRegistrar registrar;
    final Object request;

    RequestRetryThread(PushRegistrar registrar, Object request) {
        this.registrar = registrar;
        this.request = request;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(5 * 60 * 1000);
        } catch (Exception e) {
        }

        // The request must be a BaseRequest; anything else fails this cast.
        BaseRequest r = (BaseRequest) request;
        LookupTask task = new LookupTask(PushRegistrar.context, registrar, null);
        task.execute(new BaseRequest[]{r});
    }
}

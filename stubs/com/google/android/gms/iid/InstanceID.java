// Stand-in for Google Instance ID (play-services-iid) InstanceID: hands out a local token, no network.
package com.google.android.gms.iid;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    private static final Map<Context, InstanceID> instances = new HashMap<Context, InstanceID>();
    private static final Map<String, Context> contexts = new HashMap<String, Context>();

    private final Context appContext;
    private final String token;

    private InstanceID(Context appContext) {
        this.appContext = appContext;
        this.token = "iid-" + UUID.randomUUID();
    }

    public static InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (instances) {
            InstanceID id = instances.get(app);
            if (id == null) {
                id = new InstanceID(app);
                instances.put(app, id);
            }
            return id;
        }
    }

    /** The same token for every call on this instance; it is remembered so a push can find the app. */
    public String getToken(String authorizedEntity, String scope) throws java.io.IOException {
        synchronized (instances) {
            contexts.put(token, appContext);
        }
        return token;
    }

    /** The app context that received token from getToken, or null. Used by GcmDelivery. */
    public static Context contextForToken(String token) {
        synchronized (instances) {
            return token == null ? null : contexts.get(token);
        }
    }
}

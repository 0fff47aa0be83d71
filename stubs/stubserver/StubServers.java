// STAND-IN starter for the servers the app talks to and that can't be had here (the vendor's API
// server and SIP server). start() runs them in this process on 127.0.0.1 and sets the setting that
// points the app at them: the system property com.lorsarix.api.ApiUrls.BASE_PROPERTY
// ("lorsarix.api.base") for both API bases. The SIP host handed out by login is 127.0.0.1.
package stubserver;

public final class StubServers {

    /** Port of the API stand-in; unset or 0 = any free port. */
    public static final String PORT_PROPERTY = "lorsarix.stub.port";
    public static final String SIP_HOST = "127.0.0.1";

    private static Accounts accounts;
    private static ApiServer api;

    private StubServers() {
    }

    /** Starts the stand-ins once (later calls return the same base) and returns the API base URL. */
    public static synchronized String start() {
        if (api == null) {
            try {
                accounts = new Accounts();
                api = new ApiServer(accounts, Integer.getInteger(PORT_PROPERTY, 0), SIP_HOST);
                SipServer.start(accounts, SIP_HOST);
                PaymentServer.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("cannot start the API stand-in", e);
            }
        }
        System.setProperty(com.lorsarix.api.ApiUrls.BASE_PROPERTY, api.baseUrl());
        return api.baseUrl();
    }

    public static synchronized Accounts accounts() {
        return accounts;
    }

    public static synchronized ApiServer api() {
        return api;
    }

    /** Runs the stand-ins until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        System.out.println("API stand-in at " + start());
        Thread.currentThread().join();
    }
}

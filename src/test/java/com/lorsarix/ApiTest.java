/*
 * Robolectric tests that send request objects through LookupTask to the servers started by
 * StubServers and check status codes, parsed error messages and the no-connection case. send
 * blocks the test thread by polling, idling the main looper so the task's callback can be
 * delivered.
 */
package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorsarix.a.request.BaseRequest;
import com.lorsarix.a.request.LoginRequest;
import com.lorsarix.a.request.LookupResult;
import com.lorsarix.a.request.RegisterRequest;
import com.lorsarix.lookup.LookupTask;
import com.lorsarix.utilities.ErrorMessageParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import stubserver.StubServers;

/** The API requests as the screens send them (LookupTask → HttpClient) against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    private static LookupResult send(BaseRequest request) throws InterruptedException {
        // A one-element array, because the lambda may only capture effectively final locals.
        final LookupResult[] out = new LookupResult[1];
        new LookupTask(RuntimeEnvironment.getApplication(), result -> out[0] = result).execute(request);
        // Polls up to 500 times at 10 ms, about 5 seconds; idling the main looper runs anything
        // queued there, such as the task's result callback.
        for (int i = 0; i < 500 && out[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no reply", out[0]);
        return out[0];
    }

    @Test
    public void errorsReadThroughErrorMessageParser() throws Exception {
        // nanoTime makes the address unique per run, so the first registration does not hit an
        // existing account.
        String email = "e" + System.nanoTime() + "@example.com";
        send(new RegisterRequest(email, "secret1", "16+", "unknown", "dev", "", "GCM"));
        LookupResult wrong = send(new LoginRequest(email, "wrong-pw", "dev", ""));
        assertEquals(401, wrong.getStatusCode());
        assertEquals("The username or password you entered is incorrect.",
                ErrorMessageParser.extractErrorMessage(wrong, "default"));
        // Registering the same address again must yield the duplicate-account message.
        LookupResult duplicate = send(new RegisterRequest(email, "secret1", "16+", "unknown", "dev", "", "GCM"));
        assertEquals("An account with this email address already exists.",
                ErrorMessageParser.extractErrorMessage(duplicate, "default"));
    }

    @Test
    public void noReplyIsNotOk() throws Exception {
        int port;
        // Opening a server socket on port 0 takes a free port, and try-with-resources closes it,
        // so nothing listens there when the request is sent.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        final String url = "http://127.0.0.1:" + port + "/api/register";
        LookupResult result = send(new BaseRequest() {
            { httpMethod = "POST"; requestType = 1000; }
            @Override public String getUrl() { return url; }
        });
        // A refused connection must yield a non-200 status, an error message and no body.
        assertNotEquals(200, result.getStatusCode());
        assertNotNull(result.getResponseErrorMsg());
        assertNull(result.getBody());
    }
}

/*
 * Runs real SIP sign-ins from LorsaRixService against the stub SIP server, checking the service
 * state, the foreground notification, and whether the server holds a registration. One account
 * with a reserved number is made once for the class. Every test writes the preferences the login
 * screen would write before creating the service. Each test signs out in a finally block and waits
 * for the server to drop the registration, so the next test starts unregistered. The last test
 * checks the digest built by SessionConfig without any server.
 */
package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalvinix.session.SessionConfig;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.utilities.PasswordCipher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import javax.sip.SipFactory;
import javax.sip.header.AuthorizationHeader;

import stubserver.Accounts;
import stubserver.SipServer;
import stubserver.StubServers;

/** Sign-in over SIP: LorsaRixService → RegisterThread → XMPPJNI → SIP layers → the SIP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SipSignInTest {

    /**
     * Shared by all tests, because registration and number reservation happen once in the
     * BeforeClass method.
     */
    private static Accounts.User user;

    @BeforeClass
    public static void createAccount() {
        StubServers.start();
        Accounts accounts = StubServers.accounts();
        user = accounts.register("sip-signin@example.com", "secret1");
        // One free number is requested and reserved for the user; the "Signed in as" notification
        // later shows this number.
        accounts.reserve(user, accounts.freeNumbers(-1, 1).get(0));
    }

    /** Stores what the login screen stores for the account, then starts the service. */
    private static ServiceController<LorsaRixService> startService(String sipPassword) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit is used so the service, created right after, reads these values; the SIP password
        // is stored encrypted, as the login screen stores it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("username", user.sipUserName)
                .putString("encryptedPassword", PasswordCipher.encrypt("GrooVeIP", sipPassword))
                .putString("ringto_host", StubServers.SIP_HOST)
                .putString("ringto_number", user.number)
                .putBoolean("allow3g", true)
                .commit();
        // Only create is run and the tests then wait for sign-in, so creating the service is what
        // starts it.
        return Robolectric.buildService(LorsaRixService.class).create();
    }

    /**
     * Does not fail on time-out: after up to 500 rounds of 20 ms (about 10 s) plus one final
     * looper idle it returns, and callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroying the service signs out; waits until the stand-in has dropped the registration. */
    private static void stop(ServiceController<LorsaRixService> service) throws InterruptedException {
        service.destroy();
        waitFor(() -> !SipServer.running().isRegistered(user.sipUserName));
        Thread.sleep(300);
    }

    private static String notificationText(ServiceController<LorsaRixService> service) {
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // Returns null when no foreground notification has been posted; otherwise returns the
        // notification's text extra as a string.
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void accountSignsInWithTheSipServer() throws Exception {
        ServiceController<LorsaRixService> service = startService(user.sipPassword);
        try {
            waitFor(ServiceState::isActive);
            // Repeated as an assertion because waitFor returns silently when it times out.
            assertTrue(ServiceState.isActive());
            assertTrue(SipServer.running().isRegistered(user.sipUserName));
            String signedIn = "Signed in as " + user.number;
            waitFor(() -> signedIn.equals(notificationText(service)));
            assertEquals(signedIn, notificationText(service));
        } finally {
            stop(service);
        }
    }

    @Test
    public void wrongSipPasswordIsRefusedWithTheAppsMessage() throws Exception {
        long start = System.currentTimeMillis();
        ServiceController<LorsaRixService> service = startService("not-the-sip-password");
        try {
            String refused = "The username or password you entered is incorrect";
            waitFor(() -> refused.equals(ServiceState.getStatusMessage()));
            // The refusal message must arrive with the service inactive and no registration held
            // on the server.
            assertEquals(refused, ServiceState.getStatusMessage());
            assertFalse(ServiceState.isActive());
            assertFalse(SipServer.running().isRegistered(user.sipUserName));
            // The refusal is reported at once, not after the 20 s registration time-out.
            assertTrue(System.currentTimeMillis() - start < 10000);
        } finally {
            stop(service);
        }
    }

    @Test
    public void signInAskedForWhileAnotherIsUnderwayIsTheOneSignedOutLater() throws Exception {
        // The first attempt goes to the "overridesip" port 5060, where nothing answers, and waits out its 20 s.
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("overridesip", true).commit();
        ServiceController<LorsaRixService> service = startService(user.sipPassword);
        try {
            // One second in, the first attempt is still waiting on the unanswered port; removing
            // overridesip lets the next attempt use the usual port.
            Thread.sleep(1000);
            PreferenceManager.getDefaultSharedPreferences(app).edit().remove("overridesip").commit();
            // A sign-in on the usual port asked for meanwhile runs once the first attempt has failed.
            service.get().register();
            // Up to four waits of about 10 s each, enough to outlast the first attempt's 20 s
            // time-out and the queued sign-in that follows it.
            for (int i = 0; i < 4 && !ServiceState.isActive(); i++) {
                waitFor(ServiceState::isActive);
            }
            assertTrue(SipServer.running().isRegistered(user.sipUserName));
        } finally {
            stop(service);
        }
        // Signing out ends the registration that attempt made.
        assertFalse(SipServer.running().isRegistered(user.sipUserName));
    }

    @Test
    public void authorizationAnswersTheChallengeWithRfc2617Digest() throws Exception {
        // Fixed credentials, realm and nonce make the digest response deterministic, so it can be
        // compared with a constant.
        SessionConfig config = new SessionConfig("lx12125550001", "127.0.0.1", "secret", 9060, 9060, "me");
        config.setAuthRealm("127.0.0.1");
        config.setAuthNonce("abc123");
        AuthorizationHeader header = config.createAuthorizationHeader(SipFactory.getInstance().createHeaderFactory());
        // MD5(MD5("lx12125550001:127.0.0.1:secret") ":abc123:" MD5("REGISTER:sip:lx12125550001@127.0.0.1:9060"))
        assertEquals("88471aebd1cf78d973801eaf654fc0f8", header.getResponse());
        assertEquals("lx12125550001", header.getUsername());
        assertEquals("abc123", header.getNonce());
        // The uri parameter may come back quoted, so quotes are stripped before comparing.
        assertEquals("sip:lx12125550001@127.0.0.1:9060", header.getParameter("uri").replace("\"", ""));
    }
}

/*
 * Drives the app end to end under Robolectric against stub servers: one account signs in through
 * the real service, and a second account's JAIN-SIP phone calls it or is called by it. `signIn`
 * stores the credentials, creates the service and registers its binder so fragments and activities
 * that bind get it. `waitFor` then polls the stub SIP server and the main looper until the call
 * state settles. Tests run in name order and share the class-wide accounts and the `Phone`
 * singleton. Each test signs out in `finally`, so the next sign-in starts with no registration
 * left over.
 */
package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsarix.service.LorsaRixService;
import com.lorsarix.ui.CallLogFragment;
import com.lorsarix.ui.CallScreenActivity;
import com.lorsarix.ui.DialerFragment;
import com.lorsarix.ui.DialerScreen;
import com.lorsarix.ui.SwipeTabsActivity;
import com.lorsarix.utilities.CallHelper;
import com.lorsarix.utilities.BlockedNumbersStore;
import com.lorsarix.utilities.CallLogDatabase;
import com.lorsarix.utilities.PasswordCipher;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import stubserver.Accounts;
import stubserver.SipServer;
import stubserver.StubServers;

/** Calls: the dialer, the call screen, outgoing-call routing and what a call leaves behind. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallsTest {

    /**
     * Both accounts are created once for the class; `user` is the account the app signs in as, and
     * `caller` is the one the `Phone` uses.
     */
    private static Accounts.User user;
    private static Accounts.User caller;

    /**
     * Starts the stub servers before any test, registers both accounts and gives each the first
     * number that `freeNumbers` returns.
     */
    @BeforeClass
    public static void createAccount() {
        StubServers.start();
        Accounts accounts = StubServers.accounts();
        user = accounts.register("calls@example.com", "secret1");
        accounts.reserve(user, accounts.freeNumbers(-1, 1).get(0));
        caller = accounts.register("caller@example.com", "secret2");
        accounts.reserve(caller, accounts.freeNumbers(-1, 1).get(0));
    }

    /**
     * Polls at most 500 times with a 20 ms sleep, so it gives up after about 10 s. It never fails
     * on its own, so every caller asserts the condition afterwards.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Idling on each pass runs what the service posted to the main thread, which the
            // condition often depends on.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs posts made just before the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the account in as a new user would have it stored, and lets clients bind the service. */
    private static ServiceController<LorsaRixService> signIn() throws Exception {
        // Permissions and preferences must be in place before the service is created, because
        // creating it starts the sign-in from these values.
        Application app = RuntimeEnvironment.getApplication();
        // Without these grants, dialling and the outgoing-call receiver act differently (see
        // `outgoingCallReceiverTakesCallsItsRulesDoNotExclude`).
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        // The password is stored only in encrypted form under `encryptedPassword`, so the service
        // must decrypt it with the same key to register.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("username", user.sipUserName)
                .putString("encryptedPassword", PasswordCipher.encrypt("GrooVeIP", user.sipPassword))
                .putString("ringto_host", StubServers.SIP_HOST)
                .putString("ringto_number", user.number)
                .putBoolean("allow3g", true)
                .commit();
        // `create()` without `bind` leaves binding to the UI; the mapping on the next line lets
        // those binds reach this instance.
        ServiceController<LorsaRixService> service = Robolectric.buildService(LorsaRixService.class).create();
        // Any `bindService` for this component now gets this service's binder, so screens built
        // later talk to the same signed-in service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LorsaRixService.class),
                service.get().onBind(new Intent(app, LorsaRixService.class)));
        // If registration never succeeds, the assert reports the service's status message as its
        // failure text.
        waitFor(ServiceState::isActive);
        assertTrue(ServiceState.getStatusMessage(), ServiceState.isActive());
        return service;
    }

    /**
     * Destroys the service, then waits until the stub SIP server no longer lists the user as
     * registered, and pauses 300 ms more before returning.
     */
    private static void signOut(ServiceController<LorsaRixService> service) throws InterruptedException {
        service.destroy();
        waitFor(() -> !SipServer.running().isRegistered(user.sipUserName));
        Thread.sleep(300);
    }

    /**
     * Indexed by digit value, so `KEYS[c - '0']` maps a character to its key; for example '7' -
     * '0' = 7 gives `keySeven`.
     */
    private static final int[] KEYS = {R.id.keyZero, R.id.keyOne, R.id.keyTwo, R.id.keyThree, R.id.keyFour,
            R.id.keyFive, R.id.keySix, R.id.keySeven, R.id.keyEight, R.id.keyNine};

    /**
     * Name ordering makes this the first test to run, and the RECENT check at its end expects this
     * call to be the log's only row.
     */
    @Test
    public void callDialledFromTheDialerConnectsShowsItsTimerAndIsLogged() throws Exception {
        ServiceController<LorsaRixService> service = signIn();
        try {
            // A bare `FragmentActivity` hosts the dialer so the fragment runs without the app's
            // tab activity around it.
            FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
            DialerFragment dialer = new DialerFragment();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialer).commitNow();
            // Dial pressed before the service binding has arrived, on this dialer and on the older one: asked to wait.
            ((TextView) dialer.getView().findViewById(R.id.number_field)).setText("2125550199");
            // No idle has run since the fragment was added, so its service binding has not yet
            // arrived and Dial must refuse with a toast.
            dialer.getView().findViewById(R.id.dial_button).performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().contains("not currently signed in"));
            ShadowToast.reset();
            // `DialerScreen` takes its number as an argument and has its own dial button id, and
            // it must refuse the same way.
            DialerScreen older = DialerScreen.newInstance("2125550199");
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, older).commitNow();
            older.getView().findViewById(R.id.dialButton).performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().contains("not currently signed in"));
            // The older dialer is removed so later `findViewById` calls and dial presses reach
            // only the `DialerFragment`.
            host.getSupportFragmentManager().beginTransaction().remove(older).commitNow();
            ((TextView) dialer.getView().findViewById(R.id.number_field)).setText("");
            // This idle delivers the binding, so the next dial press reaches the signed-in
            // service.
            shadowOf(Looper.getMainLooper()).idle();
            String number = "2125550199";
            for (char digit : number.toCharArray()) {
                // Pressing keys rather than setting text checks the field's formatting:
                // "2125550199" shows as "(212) 555-0199".
                dialer.getView().findViewById(KEYS[digit - '0']).performClick();
            }
            assertEquals("(212) 555-0199", ((TextView) dialer.getView().findViewById(R.id.number_field)).getText().toString());
            // The dial goes out with the formatted text in the field, yet the INVITE checked below
            // must carry the plain digits.
            dialer.getView().findViewById(R.id.dial_button).performClick();

            // The service opens the call screen while the far end played by the SIP stand-in rings.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The service, not the dialer, starts the call screen; the test then builds it from
            // that intent.
            assertEquals(CallScreenActivity.class.getName(), started.getComponent().getClassName());
            ActivityController<CallScreenActivity> screen = Robolectric.buildActivity(CallScreenActivity.class, started).setup();
            CallScreenActivity cs = screen.get();
            // Waits until bit 0 of the service flags is set, then checks the exact flag value.
            waitFor(() -> (ServiceState.getCurrentFlags() & 1L) > 0);
            assertEquals(0x401L, ServiceState.getCurrentFlags());
            // `received` holds the start line of each request the stub server got, so an INVITE
            // line containing the digits proves the call was routed.
            assertTrue(SipServer.running().received.stream().anyMatch(r -> r.startsWith("INVITE") && r.contains(number)));
            assertTrue(((TextView) cs.findViewById(R.id.call_name)).getText().toString().contains(number));
            // The real 1.1 s sleep plus 1 s of looper time lets the call timer tick at least once,
            // so it reads from 00:01 to 00:09.
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertTrue(((TextView) cs.findViewById(R.id.call_time)).getText().toString().matches("00:0[1-9]"));

            // A key on the call screen's dial pad sends its DTMF digit.
            View pad = cs.findViewById(R.id.call_dial_pad);
            assertEquals(View.VISIBLE, pad.getVisibility());
            // Pressing 5 on the in-call pad must put the `CallHelper` into DTMF mode, which
            // happens off the main thread, hence the wait.
            pad.findViewById(R.id.keyFive).performClick();
            waitFor(() -> CallHelper.getInstance(cs).isDtmfMode());
            assertTrue(CallHelper.getInstance(cs).isDtmfMode());

            // The reject button hangs up a connected call; the service must send BYE and return
            // its flags to 256.
            cs.findViewById(R.id.call_reject).performClick();
            waitFor(() -> ServiceState.getCurrentFlags() == 256L && cs.isFinishing());
            assertTrue(cs.isFinishing());
            assertTrue(SipServer.running().received.stream().anyMatch(r -> r.startsWith("BYE")));

            // The RECENT tab lists the call.
            CallLogFragment recent = new CallLogFragment();
            // `replace` removes the dialer, so `findViewById` below resolves in the call log
            // fragment only.
            host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, recent).commitNow();
            ListView list = recent.getView().findViewById(R.id.call_log_list);
            // Exactly one row: the call just made, listed by its plain number.
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(number, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.contact_number)).getText().toString());
        } finally {
            // Signing out in `finally` keeps a failed assert from leaving the account registered
            // for the next test.
            signOut(service);
        }
    }

    /** Sends NEW_OUTGOING_CALL for the number and returns the number the phone goes on to dial. */
    private static String outgoing(String number) {
        // Sends the broadcast the phone sends before dialling, with the number as initial result
        // data, just as the platform does.
        Application app = RuntimeEnvironment.getApplication();
        // "unset" stays only if the final receiver never runs, so it is told apart from a `null`
        // result.
        final String[] result = {"unset"};
        // As an ordered broadcast, the app's receiver runs first; this final receiver then reads
        // what that receiver left as the result.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A `null` here means the app cleared the result data, that is, it took the call
                // and the phone dials nothing.
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        // Ordered broadcasts are delivered on the main looper, so the result is set only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /**
     * Runs without `signIn`: the receiver decides from preferences and permissions alone.
     */
    @Test
    public void outgoingCallReceiverTakesCallsItsRulesDoNotExclude() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("excludeprefix", "9").putString("excludenumbers", "5550100").commit();

        // "911" goes through unchanged, and no call is started from the app.
        assertEquals("911", outgoing("911"));
        // With "9" set as the exclude prefix, "95551234" is given back to the phone without its
        // prefix, as "5551234".
        assertEquals("5551234", outgoing("95551234"));
        // A number in the exclude list is returned as is.
        assertEquals("5550100", outgoing("5550100"));
        // None of the three excluded calls started an activity, so the app placed none of them.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Any other number is taken from the phone and placed through the app's call scheme.
        assertNull(outgoing("2125550123"));
        // The receiver starts ACTION_CALL on the app's own scheme with the same digits, for
        // example `<scheme>:2125550123`.
        Intent taken = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, taken.getAction());
        assertEquals(app.getString(R.string.grooveiptel) + ":2125550123", taken.getData().toString());
        // The app must declare an activity for that scheme, or the taken call would go nowhere.
        assertNotNull(app.getPackageManager().resolveActivity(taken, 0));

        // Without the call permission the app cannot place it, so the phone dials it itself.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE denied, the receiver leaves the number in place and starts nothing.
        assertEquals("2125550123", outgoing("2125550123"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The second account's phone: a plain JAIN-SIP user agent that signs in through the SIP stand-in. */
    static final class Phone implements SipListener, AccountManager {
        /**
         * One instance per process. Its SIP stack and listening port can't be made twice, so later
         * tests reuse it.
         */
        private static Phone phone;
        /**
         * Written by the SIP stack's threads and read by the test thread, hence the synchronized
         * list. Entries are "METHOD status" for responses, the method name for requests, and
         * exception text.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        private final SipProvider provider;
        private final AddressFactory addresses;
        private final HeaderFactory headers;
        private final MessageFactory messages;
        private final AuthenticationHelper auth;
        /**
         * The client transaction of the latest INVITE, kept so `cancel` builds its CANCEL from it.
         * Replaced when an INVITE is re-sent after a challenge.
         */
        private ClientTransaction invite;

        /** The phone of the second account, signed in (once per process: its stack outlives a test). */
        static Phone get() throws Exception {
            // Registers only when it creates the phone; a registration already made is kept.
            if (phone == null) {
                phone = new Phone();
                // REGISTER to the caller's own name, which the stub server challenges and
                // `processResponse` answers with credentials.
                phone.send(Request.REGISTER, caller.sipUserName, null);
                waitFor(() -> phone.events.contains("REGISTER 200"));
            }
            // Clearing here gives each test an empty event list, whether the phone is new or
            // reused.
            phone.events.clear();
            return phone;
        }

        private Phone() throws Exception {
            SipFactory factory = SipFactory.getInstance();
            Properties p = new Properties();
            // The stack name identifies this second stack in the process.
            p.setProperty("javax.sip.STACK_NAME", "second-phone");
            SipStack stack = factory.createSipStack(p);
            addresses = factory.createAddressFactory();
            headers = factory.createHeaderFactory();
            messages = factory.createMessageFactory();
            // Listens on UDP port 9161; `send` puts that same port in Via and Contact so responses
            // and the app's requests arrive here.
            provider = stack.createSipProvider(stack.createListeningPoint(StubServers.SIP_HOST, 9161, "udp"));
            provider.addSipListener(this);
            // The helper calls back `getCredentials` on this object whenever a response carries a
            // challenge.
            auth = ((SipStackExt) stack).getAuthenticationHelper(this, headers);
        }

        /**
         * Builds a request from the caller to `toUser` at the stub server and sends it in a new
         * client transaction. It always uses CSeq 1 and a fresh Call-ID.
         */
        void send(String method, String toUser, String sdp) throws Exception {
            SipURI from = addresses.createSipURI(caller.sipUserName, StubServers.SIP_HOST);
            SipURI to = addresses.createSipURI(toUser, StubServers.SIP_HOST);
            // The Request-URI and To address point at the stub server's port, so every request
            // goes through that server.
            to.setPort(SipServer.DEFAULT_PORT);
            SipURI contact = addresses.createSipURI(caller.sipUserName, StubServers.SIP_HOST);
            // The Contact tells the far side where to send in-dialog requests such as BYE: this
            // phone's port 9161.
            contact.setPort(9161);
            // The From tag comes from `System.nanoTime()` in hex, so each request starts its own
            // dialog.
            Request request = messages.createRequest(to, method, provider.getNewCallId(), headers.createCSeqHeader(1L, method),
                    headers.createFromHeader(addresses.createAddress(from), Long.toHexString(System.nanoTime())),
                    headers.createToHeader(addresses.createAddress(to), null),
                    Collections.singletonList(headers.createViaHeader(StubServers.SIP_HOST, 9161, "udp", null)),
                    headers.createMaxForwardsHeader(70));
            request.addHeader(headers.createContactHeader(addresses.createAddress(contact)));
            if (sdp != null) {
                request.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
            }
            ClientTransaction ct = provider.getNewClientTransaction(request);
            // Only INVITE transactions are kept; a REGISTER leaves the earlier INVITE in place for
            // a later `cancel`.
            invite = method.equals(Request.INVITE) ? ct : invite;
            ct.sendRequest();
        }

        /** Calls the app's number with an audio offer and waits until it rings. */
        void call() throws Exception {
            send(Request.INVITE, user.number, "v=0\r\no=phone 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\n"
                    + "t=0 0\r\nm=audio 21000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n");
            // "INVITE 180" or "INVITE 200" means the app has the call. Like every `waitFor`, this
            // returns after about 10 s even if neither comes.
            waitFor(() -> events.contains("INVITE 180") || events.contains("INVITE 200"));
        }

        /**
         * Must follow `call`: a CANCEL built from the kept INVITE transaction ends a call that is
         * still ringing, and then the INVITE gets 487.
         */
        void cancel() throws Exception {
            provider.getNewClientTransaction(invite.createCancel()).sendRequest();
        }

        @Override
        public void processResponse(ResponseEvent event) {
            Response response = event.getResponse();
            CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
            try {
                // For 401 or 407, the helper builds and returns a new transaction carrying the
                // credentials.
                if (response.getStatusCode() == 401 || response.getStatusCode() == 407) {
                    ClientTransaction retry = auth.handleChallenge(response, event.getClientTransaction(), provider, 5);
                    // If the challenged request was an INVITE, the retry becomes the transaction
                    // that `cancel` uses.
                    invite = cseq.getMethod().equals(Request.INVITE) ? retry : invite;
                    retry.sendRequest();
                    // A challenge is not recorded as an event, so tests only see the final
                    // response to the retried request.
                    return;
                }
                if (response.getStatusCode() == 200 && cseq.getMethod().equals(Request.INVITE)) {
                    // A 200 to an INVITE must be ACKed in its dialog, or the app keeps resending
                    // the 200 and the call never settles.
                    event.getDialog().sendAck(event.getDialog().createAck(cseq.getSeqNumber()));
                }
            } catch (Exception e) {
                // Failures are recorded as event text so asserts that print `events` show them.
                events.add(e.toString());
            }
            // Recorded as method and status, for example "INVITE 486" or "CANCEL 200"; tests wait
            // on these strings.
            events.add(cseq.getMethod() + " " + response.getStatusCode());
        }

        /** A BYE from the app gets its 200; a call from the app finds this phone busy (486). */
        @Override
        public void processRequest(RequestEvent event) {
            try {
                // Requests inside an existing dialog arrive with a server transaction; others need
                // one created before answering.
                ServerTransaction st = event.getServerTransaction() != null ? event.getServerTransaction()
                        : provider.getNewServerTransaction(event.getRequest());
                boolean invite = event.getRequest().getMethod().equals(Request.INVITE);
                // An INVITE is always refused with 486, so any call from the app to this phone
                // finds it busy; every other request gets 200.
                st.sendResponse(messages.createResponse(invite ? Response.BUSY_HERE : Response.OK, event.getRequest()));
            } catch (Exception e) {
                events.add(e.toString());
            }
            // The method name is recorded even after a failure, so "BYE" shows up once the app
            // hangs up.
            events.add(event.getRequest().getMethod());
        }

        /**
         * Always gives the caller account's name and password, and the challenge's own realm as
         * the domain.
         */
        @Override
        public UserCredentials getCredentials(ClientTransaction challenged, String realm) {
            return new UserCredentials() {
                public String getUserName() {
                    return caller.sipUserName;
                }

                public String getPassword() {
                    return caller.sipPassword;
                }

                public String getSipDomain() {
                    return realm;
                }
            };
        }

        /**
         * Timeouts, I/O errors and terminations are ignored; tests notice them only through events
         * that never arrive.
         */
        public void processTimeout(TimeoutEvent event) {
        }

        public void processIOException(IOExceptionEvent event) {
        }

        public void processTransactionTerminated(TransactionTerminatedEvent event) {
        }

        public void processDialogTerminated(DialogTerminatedEvent event) {
        }
    }

    /** The call screen the service opened for a call ringing in from the second account. */
    private static CallScreenActivity ringingScreen() {
        // Assumes the next started activity is the call screen for the new call; any other
        // activity fails the class-name assert.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), started.getComponent().getClassName());
        // Built and set up from the service's intent, so it shows the call the service has
        // ringing.
        CallScreenActivity cs = Robolectric.buildActivity(CallScreenActivity.class, started).setup().get();
        // The caller's bare number is shown as the name, because the caller is not in the
        // contacts.
        assertEquals(caller.number, ((TextView) cs.findViewById(R.id.call_name)).getText().toString());
        assertEquals("Incoming call", ((TextView) cs.findViewById(R.id.call_time)).getText().toString());
        assertEquals(View.VISIBLE, cs.findViewById(R.id.call_accept).getVisibility());
        return cs;
    }

    /**
     * Three incoming calls: answered automatically, answered by a tap, then rejected while
     * ringing.
     */
    @Test
    public void callFromASecondAccountRingsOnTheCallScreenAndIsAnsweredOrRejected() throws Exception {
        ServiceController<LorsaRixService> service = signIn();
        // Each ringing call plays the ring tone, which is released when the ringing stops.
        List<ShadowMediaPlayer> rings = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
        // Every `MediaPlayer` the app creates is recorded, so the test can count the rings and
        // check that each one was released.
        ShadowMediaPlayer.setCreateListener((player, ring) -> rings.add(ring));
        // Media info for the default ringtone lets the shadow player prepare and play it; without
        // it, playing that source fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        try {
            Phone phone = Phone.get();
            // Answered without a tap after 4 s with the auto-answer setting, then by a tap; hung up here.
            for (boolean auto : new boolean[] {true, false}) {
                // The `AutoReconnectPref` key is what makes the app answer a ringing call without
                // a tap, after the 4 s the code's comment gives.
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                        .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.AutoReconnectPref), auto).commit();
                // Clearing both logs stops the first pass's ACK and events from satisfying the
                // second pass's waits.
                SipServer.running().received.clear();
                phone.events.clear();
                phone.call();
                CallScreenActivity cs = ringingScreen();
                // With the setting off, nothing answers until the accept button is pressed.
                if (!auto) {
                    cs.findViewById(R.id.call_accept).performClick();
                }
                // The call counts as connected only when the phone got its 200 and the app's ACK
                // reached the server as "ACK " plus the user name.
                waitFor(() -> phone.events.contains("INVITE 200") && SipServer.running().received.contains("ACK " + user.sipUserName));
                assertTrue(phone.events.toString(), SipServer.running().received.contains("ACK " + user.sipUserName));
                // Flag value of a connected incoming call; compare 0x401 for a connected outgoing
                // one in the first test.
                assertEquals(0x201L, ServiceState.getCurrentFlags());
                // On a connected call the reject button hangs up: the phone gets BYE and the
                // screen finishes.
                cs.findViewById(R.id.call_reject).performClick();
                waitFor(() -> phone.events.contains("BYE") && cs.isFinishing());
                assertTrue(phone.events.toString(), phone.events.contains("BYE") && cs.isFinishing());
            }

            // Events are cleared so "INVITE 603" can only come from this call.
            phone.events.clear();
            phone.call();
            CallScreenActivity rejected = ringingScreen();
            rejected.findViewById(R.id.call_reject).performClick();
            // Rejecting a ringing call answers the INVITE with 603, not BYE.
            waitFor(() -> phone.events.contains("INVITE 603") && rejected.isFinishing());
            assertTrue(phone.events.toString(), phone.events.contains("INVITE 603") && rejected.isFinishing());
            // One player per ringing call; each of the three must reach END, meaning it was
            // released once its ringing stopped.
            assertEquals(3, rings.size());
            for (ShadowMediaPlayer ring : rings) {
                assertEquals(ShadowMediaPlayer.State.END, ring.getState());
            }
        } finally {
            signOut(service);
        }
    }

    /**
     * Two incoming cases, then one outgoing: a call with no audio stream, a second call during a
     * connected one, and a call to a busy phone.
     */
    @Test
    public void secondCallIsAnsweredBusyAndABusyCalleeEndsTheCall() throws Exception {
        ServiceController<LorsaRixService> service = signIn();
        try {
            // An offer with no media streams yet (RFC 3264) fails to be taken here; the next call still rings.
            Phone phone = Phone.get();
            // The SDP has no `m=` line. The app still starts a screen, which is taken from the
            // queue so `ringingScreen` below sees the next call's screen.
            phone.send(Request.INVITE, user.number, "v=0\r\no=phone 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n");
            // Waits for any started activity; the call screen for this offer is the only one
            // expected.
            waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

            // A second call while the phone's call is connected gets 486; the first call still hangs up.
            phone.call();
            CallScreenActivity cs = ringingScreen();
            // The first call is answered before the second one arrives, so the second meets a call
            // in progress.
            cs.findViewById(R.id.call_accept).performClick();
            waitFor(() -> phone.events.contains("INVITE 200"));
            // `call` returns once "INVITE 486" is recorded as well, since that comes soon after,
            // yet this `waitFor` still checks for it.
            phone.call();
            waitFor(() -> phone.events.contains("INVITE 486"));
            assertTrue(phone.events.toString(), phone.events.contains("INVITE 486"));
            // The busy reply leaves the first call connected, with its flags unchanged.
            assertEquals(0x201L, ServiceState.getCurrentFlags());
            cs.findViewById(R.id.call_reject).performClick();
            waitFor(() -> phone.events.contains("BYE") && cs.isFinishing());
            assertTrue(phone.events.toString(), phone.events.contains("BYE") && cs.isFinishing());

            // A call from the app to a phone that answers 486 ends.
            FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
            DialerFragment dialer = new DialerFragment();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialer).commitNow();
            // Idling lets the new dialer get its binding before the dial press, unlike the first
            // test's refused press.
            shadowOf(Looper.getMainLooper()).idle();
            ((TextView) dialer.getView().findViewById(R.id.number_field)).setText(caller.number);
            // Dialling the caller's number reaches `Phone.processRequest`, which always answers
            // 486.
            dialer.getView().findViewById(R.id.dial_button).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            CallScreenActivity dialled = Robolectric.buildActivity(CallScreenActivity.class, started).setup().get();
            // Both must hold: the flags return to idle (256) and the call screen shows its failure
            // dialog.
            waitFor(() -> ServiceState.getCurrentFlags() == 256L && ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(phone.events.toString(), phone.events.contains("INVITE"));
            assertEquals(256L, ServiceState.getCurrentFlags());
            AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Call not completed", shadowOf(failed).getTitle().toString());
            // The dialog's positive button closes it and finishes the call screen.
            failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dialled.isFinishing());
        } finally {
            signOut(service);
        }
    }

    /**
     * Covers a blocked caller's call and a call cancelled while ringing, and how each is logged.
     */
    @Test
    public void incomingCallsNobodyTakesAreRefusedOrLeftAsMissed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LorsaRixService> service = signIn();
        try {
            // After an outgoing call, a blocked number is answered and hung up at once, without the
            // call screen; RECENT gets its own incoming row with no time of the call before.
            service.get().dial("9175550111");
            // The dialled call needs its call screen built, just as a tap-started call has one.
            CallScreenActivity out = Robolectric.buildActivity(CallScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            waitFor(() -> (ServiceState.getCurrentFlags() & 1L) > 0);
            // A call lasting over a second gives a nonzero duration, which the second log row's
            // pattern requires.
            Thread.sleep(1100);
            out.findViewById(R.id.call_reject).performClick();
            waitFor(() -> ServiceState.getCurrentFlags() == 256L);
            // Blocked only after the outgoing call, so that call's log row is older and comes
            // second.
            new BlockedNumbersStore(app).addItem(caller.number);
            Phone phone = Phone.get();
            phone.call();
            // The app answers the blocked call (INVITE 200) and then sends BYE at once.
            waitFor(() -> phone.events.contains("BYE"));
            assertTrue(phone.events.toString(), phone.events.contains("INVITE 200") && phone.events.contains("BYE"));
            // No call screen is started for a blocked number.
            assertNull(shadowOf(app).getNextStartedActivity());
            // Columns are read by the indexes this comment gives, and the rows come newest first.
            try (Cursor recent = CallLogDatabase.getRecentCalls()) { // columns: 2 number, 6 direction, 5 duration
                recent.moveToFirst();
                // The blocked call's row has direction "0" and duration "00:00" even though the
                // previous call lasted longer, so no time carries over.
                assertEquals(caller.number + " 0 00:00", recent.getString(2) + " " + recent.getString(6) + " " + recent.getString(5));
                recent.moveToNext();
                String before = recent.getString(2) + " " + recent.getString(6) + " " + recent.getString(5);
                // The dialled call's row has direction "2" and a duration from 00:01 to 00:09.
                assertTrue(before, before.matches("9175550111 2 00:0[1-9]"));
            }

            // Another caller gives up while the phone rings: a missed call.
            new BlockedNumbersStore(app).removeItem(caller.number);
            phone.events.clear();
            phone.call();
            // Cancelling right after it rings makes the INVITE end with 487, which the app must
            // treat as a missed call.
            phone.cancel();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 3000 is where the app posts the missed-call notice; the wait needs
            // both it and the 487.
            waitFor(() -> phone.events.contains("INVITE 487") && shadowOf(nm).getNotification(3000) != null);
            assertTrue(phone.events.toString(), phone.events.contains("CANCEL 200") && phone.events.contains("INVITE 487"));
            // The title carries the app name, and the text is the caller's bare number.
            Notification missed = shadowOf(nm).getNotification(3000);
            assertNotNull(missed);
            assertEquals("Missed " + app.getString(R.string.app_name) + " call",
                    String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals(caller.number, String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TEXT)));
            // Tapping the notification opens the tabs activity with the missed-call action, so it
            // can show RECENT.
            Intent opens = shadowOf(missed.contentIntent).getSavedIntent();
            assertEquals(SwipeTabsActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals(app.getString(R.string.missedCallCollapseAction), opens.getAction());
            // Here columns are looked up by name; the missed call is the newest row, with
            // direction "1".
            try (Cursor recent = CallLogDatabase.getRecentCalls()) {
                assertTrue(recent.moveToFirst());
                assertEquals(caller.number, recent.getString(recent.getColumnIndex("number")));
                // 1 is what the log holds for a missed incoming call, apart from 0 and 2 above.
                assertEquals("1", recent.getString(recent.getColumnIndex("direction")));
            }
        } finally {
            signOut(service);
        }
    }
}

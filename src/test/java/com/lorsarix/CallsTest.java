package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.lorsarix.service.LorsaRixService;
import com.lorsarix.ui.CallScreenActivity;
import com.lorsarix.ui.DialerFragment;
import com.lorsarix.ui.SwipeTabsActivity;
import com.lorsarix.utilities.CallHelper;
import com.lorsarix.utilities.CallLogDatabase;
import com.lorsarix.utilities.PasswordCipher;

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

import java.util.function.BooleanSupplier;

import stubserver.Accounts;
import stubserver.SipServer;
import stubserver.StubServers;

/** Calls: the dialer, the call screen, outgoing-call routing and what a call leaves behind. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallsTest {

    private static Accounts.User user;

    @BeforeClass
    public static void createAccount() {
        StubServers.start();
        Accounts accounts = StubServers.accounts();
        user = accounts.register("calls@example.com", "secret1");
        accounts.reserve(user, accounts.freeNumbers(-1, 1).get(0));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the account in as a new user would have it stored, and lets clients bind the service. */
    private static ServiceController<LorsaRixService> signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("username", user.sipUserName)
                .putString("encryptedPassword", PasswordCipher.encrypt("GrooVeIP", user.sipPassword))
                .putString("ringto_host", StubServers.SIP_HOST)
                .putString("ringto_number", user.number)
                .putBoolean("allow3g", true)
                .commit();
        ServiceController<LorsaRixService> service = Robolectric.buildService(LorsaRixService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LorsaRixService.class),
                service.get().onBind(new Intent(app, LorsaRixService.class)));
        waitFor(ServiceState::isActive);
        assertTrue(ServiceState.getStatusMessage(), ServiceState.isActive());
        return service;
    }

    private static void signOut(ServiceController<LorsaRixService> service) throws InterruptedException {
        service.destroy();
        waitFor(() -> !SipServer.running().isRegistered(user.sipUserName));
        Thread.sleep(300);
    }

    private static final int[] KEYS = {R.id.keyZero, R.id.keyOne, R.id.keyTwo, R.id.keyThree, R.id.keyFour,
            R.id.keyFive, R.id.keySix, R.id.keySeven, R.id.keyEight, R.id.keyNine};

    @Test
    public void callDialledFromTheDialerConnectsShowsItsTimerAndIsLogged() throws Exception {
        ServiceController<LorsaRixService> service = signIn();
        try {
            FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
            DialerFragment dialer = new DialerFragment();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialer).commitNow();
            shadowOf(Looper.getMainLooper()).idle();
            String number = "2125550199";
            for (char digit : number.toCharArray()) {
                dialer.getView().findViewById(KEYS[digit - '0']).performClick();
            }
            assertEquals("(212) 555-0199", ((TextView) dialer.getView().findViewById(R.id.number_field)).getText().toString());
            dialer.getView().findViewById(R.id.dial_button).performClick();

            // The service opens the call screen while the far end played by the SIP stand-in rings.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(CallScreenActivity.class.getName(), started.getComponent().getClassName());
            ActivityController<CallScreenActivity> screen = Robolectric.buildActivity(CallScreenActivity.class, started).setup();
            CallScreenActivity cs = screen.get();
            waitFor(() -> (ServiceState.getCurrentFlags() & 1L) > 0);
            assertEquals(0x401L, ServiceState.getCurrentFlags());
            assertTrue(SipServer.running().received.stream().anyMatch(r -> r.startsWith("INVITE") && r.contains(number)));
            assertTrue(((TextView) cs.findViewById(R.id.call_name)).getText().toString().contains(number));
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertTrue(((TextView) cs.findViewById(R.id.call_time)).getText().toString().matches("00:0[1-9]"));

            // A key on the call screen's dial pad sends its DTMF digit.
            View pad = cs.findViewById(R.id.call_dial_pad);
            assertEquals(View.VISIBLE, pad.getVisibility());
            pad.findViewById(R.id.keyFive).performClick();
            waitFor(() -> CallHelper.getInstance(cs).isDtmfMode());
            assertTrue(CallHelper.getInstance(cs).isDtmfMode());

            cs.findViewById(R.id.call_reject).performClick();
            waitFor(() -> ServiceState.getCurrentFlags() == 256L && cs.isFinishing());
            assertTrue(cs.isFinishing());
            assertTrue(SipServer.running().received.stream().anyMatch(r -> r.startsWith("BYE")));
            try (Cursor recent = CallLogDatabase.getRecentCalls()) {
                assertTrue(recent.moveToFirst());
                assertEquals(number, recent.getString(recent.getColumnIndex("number")));
                assertEquals("2", recent.getString(recent.getColumnIndex("direction")));
            }
        } finally {
            signOut(service);
        }
    }

    /** Sends NEW_OUTGOING_CALL for the number and returns the number the phone goes on to dial. */
    private static String outgoing(String number) {
        Application app = RuntimeEnvironment.getApplication();
        final String[] result = {"unset"};
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void outgoingCallReceiverTakesCallsItsRulesDoNotExclude() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("excludeprefix", "9").putString("excludenumbers", "5550100").commit();

        assertEquals("911", outgoing("911"));
        assertEquals("5551234", outgoing("95551234"));
        assertEquals("5550100", outgoing("5550100"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Any other number is taken from the phone and placed through the app's call scheme.
        assertNull(outgoing("2125550123"));
        Intent taken = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, taken.getAction());
        assertEquals(app.getString(R.string.grooveiptel) + ":2125550123", taken.getData().toString());
        assertNotNull(app.getPackageManager().resolveActivity(taken, 0));
    }

    @Test
    public void unansweredIncomingCallLeavesAMissedCallNotification() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LorsaRixService> controller = Robolectric.buildService(LorsaRixService.class).create();
        ServiceState.setCallerInfo("2125550177", null);
        ServiceState.replaceFlags(514L);
        ServiceState.replaceFlags(256L);
        controller.get().notifyCallState();
        controller.destroy();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification missed = shadowOf(nm).getNotification(3000);
        assertNotNull(missed);
        assertEquals("Missed " + app.getString(R.string.app_name) + " call",
                String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("2125550177", String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent opens = shadowOf(missed.contentIntent).getSavedIntent();
        assertEquals(SwipeTabsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(app.getString(R.string.missedCallCollapseAction), opens.getAction());
        try (Cursor recent = CallLogDatabase.getRecentCalls()) {
            assertTrue(recent.moveToFirst());
            assertEquals("1", recent.getString(recent.getColumnIndex("direction")));
        }
    }
}

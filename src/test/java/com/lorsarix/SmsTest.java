package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.lorsarix.service.GcmIntentService;
import com.lorsarix.sms.ConversationListFragment;
import com.lorsarix.sms.SMSConversationActivity;
import com.lorsarix.sms.SmsDatabase;
import com.lorsarix.utilities.credits.CreditManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubserver.Accounts;
import stubserver.ApiServer;
import stubserver.StubServers;

/** SMS through the conversation screen, the API stand-in and its GCM delivery. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    private static Accounts.User newUser() {
        Accounts accounts = StubServers.accounts();
        Accounts.User user = accounts.register("s" + System.nanoTime() + "@example.com", "secret1");
        accounts.reserve(user, accounts.freeNumbers(-1, 1).get(0));
        return user;
    }

    /** The preferences login leaves for this account. */
    private static void signIn(Accounts.User user) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("Id", user.id).putString("Token", user.token)
                .putString("server_email_address", user.email).putString("ringto_number", user.number).commit();
    }

    private static ActivityController<SMSConversationActivity> openConversation(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SMSConversationActivity.class)
                .putExtra("CONTACT_NUMBER", number);
        return Robolectric.buildActivity(SMSConversationActivity.class, intent).setup();
    }

    private static void send(SMSConversationActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edt_message)).setText(text);
        shadowOf(activity).clickMenuItem(R.id.mi_send_default);
    }

    /** Runs the main looper, where the HTTP replies and pushes are handled, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Sent status of the newest message with the number: 0 sending, 1 sent, 2 failed. */
    private static int sentStatus(String number, String email) {
        Cursor cursor = SmsDatabase.getConversation(RuntimeEnvironment.getApplication(), number, email);
        cursor.moveToLast();
        return cursor.getInt(cursor.getColumnIndex("sms_message_sent_status"));
    }

    @Test
    public void textSentIsChargedAndReachesTheOtherAccountUnread() throws Exception {
        Accounts.User a = newUser();
        Accounts.User b = newUser();
        android.app.Application app = RuntimeEnvironment.getApplication();
        b.pushToken = InstanceID.getInstance(app).getToken("sender", "GCM");
        b.serviceType = "GCM";

        signIn(a);
        ActivityController<SMSConversationActivity> screen = openConversation(b.number);
        send(screen.get(), "hello b");
        waitFor(() -> sentStatus(b.number, a.email) == 1);
        screen.pause().stop().destroy();
        double left = Accounts.STARTING_FREE_CREDITS - ApiServer.SMS_PRICE;
        assertEquals(left, CreditManager.getInstance().getCredits(), 0.001);
        assertEquals(left, a.credits(), 0.001);

        // B's phone: the push the server handed to GCM reaches B's conversation list, unread.
        Intent push = shadowOf(app).getNextStartedService();
        signIn(b);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ConversationListFragment()).commitNow();
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        ListView list = host.findViewById(R.id.conversationList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("hello b", ((TextView) row.findViewById(R.id.last_message_text)).getText().toString());
        assertEquals(Typeface.BOLD, ((TextView) row.findViewById(R.id.contact_name)).getTypeface().getStyle());
        assertEquals(1, SmsDatabase.getUnreadMessages(app, b.email).getCount());
    }

    @Test
    public void sendRefusedForNoBalanceShowsTheDialog() throws Exception {
        Accounts.User a = newUser();
        Accounts.User b = newUser();
        StubServers.accounts().setCredits(a.id, 0, 0);
        signIn(a);
        send(openConversation(b.number).get(), "no money");
        waitFor(() -> sentStatus(b.number, a.email) == 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Balance Remaining", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void draftSurvivesLeavingTheScreen() {
        Accounts.User a = newUser();
        signIn(a);
        ActivityController<SMSConversationActivity> first = openConversation("14155550999");
        ((EditText) first.get().findViewById(R.id.edt_message)).setText("half written");
        first.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        first.pause().stop().destroy();

        SMSConversationActivity second = openConversation("14155550999").get();
        assertEquals("half written", ((EditText) second.findViewById(R.id.edt_message)).getText().toString());
        // Leaving the screen marks unsent messages failed, but not the draft (no failed badge).
        assertFalse(SmsDatabase.hasSentMessages(RuntimeEnvironment.getApplication(), "14155550999", a.email));
    }
}

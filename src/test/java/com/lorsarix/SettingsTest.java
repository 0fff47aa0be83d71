/*
 * Drives the app's settings, blocked-number, backup, credits, payment and number-selection screens
 * under Robolectric, with the stub servers started before each test. Each test checks what the
 * screen shows and what ends up in the default shared preferences or in the stub account store.
 * Tests that need the service bind a freshly created LorsaRixService first. Tests that need an
 * account register one and store its id and token. Work done off the main thread is awaited with
 * waitFor, which polls and drains the main looper so posted callbacks get delivered. Two tests
 * reset process-wide singletons by reflection so they pick up this test's application.
 */
package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsarix.service.LorsaRixService;
import com.lorsarix.ui.AccountMenuHandler;
import com.lorsarix.ui.AddCreditsActivity;
import com.lorsarix.ui.BackupActivity;
import com.lorsarix.ui.BlockedNumbersActivity;
import com.lorsarix.ui.CallSettings;
import com.lorsarix.ui.CreditsActivity;
import com.lorsarix.ui.NumberPreferenceActivity;
import com.lorsarix.ui.NumberSelectionActivity;
import com.lorsarix.ui.PurchaseCreditsActivity;
import com.lorsarix.ui.Settings;
import com.lorsarix.ui.SplashActivity;
import com.lorsarix.utilities.BlockedNumbersStore;
import com.lorsarix.utilities.CallLogDatabase;
import com.lorsarix.utilities.credits.CreditManager;
import com.lorsarix.xmpp.XMPPJNI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import stubserver.Accounts;
import stubserver.StubServers;

/** Settings, the drawer's pages, blocked numbers, backup, credits and number selection. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        StubServers.start();
        app = RuntimeEnvironment.getApplication();
        // The screens under test read and write the default preferences, so the assertions read
        // the same file through this handle.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Screens that bind the service get a created one. */
    private void bindService() {
        // The service is only created, never started; its binder is registered with the shadow
        // application so a bindService for this component name receives it.
        LorsaRixService service = Robolectric.buildService(LorsaRixService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LorsaRixService.class), service.onBind(new Intent()));
    }

    /**
     * Polls up to 500 times with 10 ms sleeps (about 5 s plus looper time), idling the main looper
     * each round so results posted from worker threads are delivered; the final assert fails the
     * test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Signs a new user up on the API stand-in and stores the account as the app does. */
    private Accounts.User newUser() {
        // The nanoTime suffix gives every call a distinct e-mail, so repeated registrations on the
        // shared stub do not collide.
        Accounts.User user = StubServers.accounts().register("s" + System.nanoTime() + "@example.com", "secret1");
        // commit rather than apply, so the id and token are written before the activity under test
        // reads them.
        prefs.edit().putInt("Id", user.id).putString("Token", user.token).commit();
        return user;
    }

    /** Types a value into an entry's dialog and presses OK, as the user does. */
    private static void enter(EditTextPreference pref, String value) throws Exception {
        pref.getEditText().setText(value);
        // onDialogClosed is protected, so it is reached by reflection; passing true takes the
        // positive-result path that runs the change listener and saves the text, without a dialog
        // ever being shown.
        Method closed = DialogPreference.class.getDeclaredMethod("onDialogClosed", boolean.class);
        closed.setAccessible(true);
        closed.invoke(pref, true);
    }

    @Test
    public void audioPortRangeIsStoredAndAppliedAndBadValueRefused() throws Exception {
        bindService();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        String startKey = app.getString(R.string.pref_audio_port_start);
        EditTextPreference start = (EditTextPreference) settings.findPreference(startKey);

        enter(start, "23000");
        assertEquals("23000", prefs.getString(startKey, null));
        // The native layer picks its audio port inside the configured range; with start 23000 and
        // a count of 100 the port must lie in 23000..23099.
        int port = XMPPJNI.XMPPGetAudioPort();
        assertTrue("port " + port, port >= 23000 && port < 23100);

        String countKey = app.getString(R.string.pref_audio_port_count);
        // A count of 1 is below the allowed 2..10000, so it is refused: the stored value stays
        // unset or 100, and a toast states the range.
        enter((EditTextPreference) settings.findPreference(countKey), "1");
        assertEquals("100", prefs.getString(countKey, "100"));
        assertEquals("Audio port count must be a number between 2 and 10000", ShadowToast.getTextOfLatestToast());
    }

    /** The settings screen, titled with the app's version, opens the call gains; a changed gain is stored. */
    @Test
    public void callGainsEntryOpensTheGainsScreenWhereAGainIsStored() {
        bindService();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The title carries the version name, so this check depends on the build's versionName.
        assertEquals("Settings - v1.0", ((android.support.v7.widget.Toolbar) settings.findViewById(R.id.toolbar)).getTitle().toString());
        ListView list = settings.findViewById(android.R.id.list);
        // Finds the row titled "Call gains" and clicks it at its adapter position; the resulting
        // start of CallSettings is recorded by the shadow application.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "Call gains".equals(String.valueOf(((Preference) item).getTitle()))) {
                list.performItemClick(null, i, i);
            }
        }
        // getNextStartedActivity consumes the recorded intent, which is then reused to build the
        // gains screen.
        Intent gains = shadowOf(app).getNextStartedActivity();
        assertEquals(CallSettings.class.getName(), gains.getComponent().getClassName());
        CallSettings screen = Robolectric.buildActivity(CallSettings.class, gains).setup().get();
        Preference speaker = screen.findPreference("speakergain");
        // The change listener is called directly with an Integer; the assertion shows it persists
        // the value as an int under speakergain.
        speaker.getOnPreferenceChangeListener().onPreferenceChange(speaker, 15);
        assertEquals(15, prefs.getInt("speakergain", 0));
    }

    @Test
    public void blockedNumberIsRemoved() {
        // New store instances are used throughout, so the later checks go through what the store
        // persists rather than one object's memory.
        new BlockedNumbersStore(app).addItem("5551234");
        new BlockedNumbersStore(app).addItem("5559876");
        BlockedNumbersActivity activity = Robolectric.buildActivity(BlockedNumbersActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_blocked_rv);
        // A RecyclerView creates no child views until it is measured and laid out; 480x800 leaves
        // room for the rows, so getChildAt(0) exists.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        // Row 0 holds 5551234, the first number added, as the assertions below confirm.
        list.getChildAt(0).findViewById(R.id.itemButton).performClick();

        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(new BlockedNumbersStore(app).containsItem("5551234"));
        assertTrue(new BlockedNumbersStore(app).containsItem("5559876"));
    }

    @Test
    public void deleteAccountRemovesItAndReturnsToStart() throws Exception {
        Accounts.User user = newUser();
        Activity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();

        AccountMenuHandler.getInstance().handleMenuSelection(activity, 4);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation field is found by walking the dialog's view tree; typing DELETE and
        // pressing the positive button submits the deletion.
        EditText confirm = findEditText(dialog.getWindow().getDecorView());
        confirm.setText("DELETE");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // Deletion finishes off the main thread, so the test waits until the stub no longer knows
        // the id and then until SplashActivity has been started; peek leaves that intent in place.
        waitFor(() -> StubServers.accounts().byId(user.id) == null);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                && SplashActivity.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
    }

    /**
     * Depth-first search that returns the first EditText at or under view, or null when there is
     * none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** On a dense phone (960 px wide, 320 dp) the page is held in portrait like the other phone screens. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void creditsPageShowsTheServersBalance() throws Exception {
        // The manager keeps the first app of the process; this test's app has its own settings.
        java.lang.reflect.Field first = CreditManager.class.getDeclaredField("context");
        first.setAccessible(true);
        // Clearing the field lets the init call below bind the manager to this test's application.
        first.set(CreditManager.getInstance(), null);
        CreditManager.getInstance().init(app);
        Accounts.User user = newUser();
        // The stub holds 3.5 and 4.0 for the user, and the page is expected to show their sum,
        // "7.5 Credits".
        StubServers.accounts().setCredits(user.id, 3.5, 4.0);
        AddCreditsActivity activity = Robolectric.buildActivity(AddCreditsActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        MenuItem refresh = new RoboMenuItem(R.id.id_action_refresh);

        // The refresh item is checked as disabled right after selection, while the balance request
        // is still running.
        activity.onOptionsItemSelected(refresh);
        assertFalse(refresh.isEnabled());

        TextView balance = activity.findViewById(R.id.id_credit_count);
        waitFor(() -> balance.getText().toString().equals("7.5 Credits"));
    }

    @Test
    public void creditsTextScreenLetsGoOfItsReceiverWhenClosed() {
        // The screen registers a receiver for this action while it is set up; the shadow
        // application lists the registered receivers that match the intent.
        Intent update = new Intent("com.lorsarix.MANDATORY_UPDATE");
        org.robolectric.android.controller.ActivityController<CreditsActivity> credits =
                Robolectric.buildActivity(CreditsActivity.class).setup();
        assertEquals(1, shadowOf(app).getReceiversForIntent(update).size());
        // Pausing, stopping and destroying the screen must unregister that receiver, leaving no
        // match.
        credits.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(update).isEmpty());
    }

    @Test
    public void backupThenRestoreBringsBackTheCallLog() throws Exception {
        // Backup writes to external storage, so the permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The helper keeps the first context of the process; this test's app has its own files.
        java.lang.reflect.Field first = CallLogDatabase.class.getDeclaredField("instance");
        first.setAccessible(true);
        // The field is static, so it is set on null; the next getInstance builds the database on
        // this test's application.
        first.set(null, null);
        CallLogDatabase.getInstance(app);
        CallLogDatabase.insertCall("Ann", "5551234", "home", "now", "0:10", "out", 1L);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();

        activity.findViewById(R.id.id_btn_backup_database).performClick();
        // Clearing between backup and restore means the single row found afterwards can only have
        // come from the backup.
        CallLogDatabase.clearCallLog();
        activity.findViewById(R.id.id_btn_restore_database).performClick();

        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor rows = CallLogDatabase.getRecentCalls()) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("5551234", rows.getString(rows.getColumnIndex("number")));
        }
    }

    @Test
    public void paymentPageAnswersUnpaid() throws Exception {
        PurchaseCreditsActivity activity = Robolectric.buildActivity(PurchaseCreditsActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.webviewpurchase);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page must load from the local stub's payment endpoint.
        assertTrue(url, url.startsWith("http://127.0.0.1:"));

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are turned off so the stub's Location header, the URL the page would be sent
        // to, can be read and handed to the WebView client.
        conn.setInstanceFollowRedirects(false);
        String next = conn.getHeaderField("Location");
        conn.disconnect();

        // Offering that URL to shouldOverrideUrlLoading is how the activity learns the outcome; an
        // unpaid answer shows the cancel toast and finishes the activity.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next);
        assertEquals("Transaction canceled.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void numberSelectionReservesANumberOfTheChosenArea() throws Exception {
        bindService();
        Accounts.User user = newUser();
        prefs.edit().putInt("manualVerificationCode", 4827).commit();
        NumberPreferenceActivity preference = Robolectric.buildActivity(NumberPreferenceActivity.class).setup().get();
        ((EditText) preference.findViewById(R.id.numberPreference)).setText("415");
        // Next looks up numbers for area 415 in the background, so the test waits until the
        // preference screen has started another activity.
        preference.findViewById(R.id.nextButton).performClick();
        waitFor(() -> shadowOf(preference).peekNextStartedActivity() != null);
        Intent list = shadowOf(preference).getNextStartedActivity();

        NumberSelectionActivity selection = Robolectric.buildActivity(NumberSelectionActivity.class, list).setup().get();
        ListView numbers = selection.findViewById(R.id.numberList);
        String chosen = numbers.getAdapter().getItem(0).toString();
        // The first number offered must carry 415 at indexes 1 to 3, the characters substring(1,
        // 4) returns.
        assertEquals("415", chosen.substring(1, 4));
        selection.findViewById(R.id.selectButton).performClick();

        // Selecting reserves the number on the stub and stores it as ringto_number; both are
        // checked, the stored value first because it arrives asynchronously.
        waitFor(() -> chosen.equals(prefs.getString("ringto_number", null)));
        assertEquals(chosen, StubServers.accounts().byId(user.id).number);
    }
}

/*
 * Walks the start-up and account flows: Main's licence check, the splash screen, log-in, sign-up
 * with push verification and number choice, sign-out and restart, and exit. Each test builds one
 * activity at a time from the Intent the previous one started. Robolectric gives each test a new
 * application, so setUp resets static singletons by reflection and binds a fresh LorsaRixService.
 * Tests that sign in reset ServiceState at the end, because that state outlives the test.
 */
package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsarix.service.LorsaRixService;
import com.lorsarix.ui.AccountCreationActivity;
import com.lorsarix.ui.GrooVeIPLoginActivity;
import com.lorsarix.ui.NumberPreferenceActivity;
import com.lorsarix.ui.NumberSelectionActivity;
import com.lorsarix.ui.SplashActivity;
import com.lorsarix.ui.SwipeTabsActivity;
import com.lorsarix.utilities.NetworkKeeper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.Accounts;
import stubserver.SipServer;
import stubserver.StubServers;

/** The start: Main (licence check) → SplashActivity → log in → the tab screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SharedPreferences prefs;
    /**
     * Kept so a test can destroy the service to stand for a process end, then bind a new one.
     */
    private org.robolectric.android.controller.ServiceController<LorsaRixService> service;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // NetworkKeeper keeps the first service's preferences for the process; Robolectric gives
        // each test a new application, so it is pointed at this one.
        for (String field : new String[] {"service", "preferences"}) {
            Field f = NetworkKeeper.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        // So do the credit manager's, which the log-in's fetch and the tab screen read.
        Field credits = com.lorsarix.utilities.credits.CreditManager.class.getDeclaredField("context");
        credits.setAccessible(true);
        credits.set(com.lorsarix.utilities.credits.CreditManager.getInstance(), null);
        com.lorsarix.utilities.credits.CreditManager.getInstance().init(RuntimeEnvironment.getApplication());
        // With allow3g off, a new service stays idle (see the last sign-in test), so it is turned
        // on here.
        prefs.edit().putBoolean("allow3g", true).commit();
        // Screens bind the service; hand them a created one.
        bindNewService();
    }

    private void bindNewService() {
        // Replaces the controller, so later destroy calls reach the newest service.
        service = Robolectric.buildService(LorsaRixService.class).create();
        // bindService calls for LorsaRixService now receive this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LorsaRixService.class),
                service.get().onBind(new Intent()));
    }

    /** The README's start command: Main, then the first screen, whose visible texts are printed. */
    @Test
    public void startOpensTheSignUpOrLogInChoice() {
        Main main = Robolectric.buildActivity(Main.class).create().start().resume().get();
        // Main starts the splash screen straight away, and the test builds it from that Intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        // Three seconds of looper time let the splash's delayed posts run before its texts are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<String> texts = visibleTexts(splash.getWindow().getDecorView());
        System.out.println("First screen (" + splash.getClass().getSimpleName() + "): " + texts);
        assertTrue(texts.contains("Log In"));
        assertTrue(texts.contains("Create your account"));
    }

    /** The version document: up to date, no dialog; a minimum above the app's version asks for the update. */
    @Test
    public void versionCheckAsksForAMandatoryUpdateAboveTheMinimum() throws Exception {
        org.robolectric.android.controller.ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class).setup();
        // version_check_time is stored once the check has finished, so its presence marks
        // completion.
        waitFor(() -> prefs.contains("version_check_time"));
        assertNull(ShadowDialog.getLatestDialog());

        // Raising the server's minimum and removing the stored time makes the check run again on
        // resume.
        StubServers.api().minAppVersion = "1.1";
        prefs.edit().remove("version_check_time").commit();
        splash.pause().resume();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        android.app.AlertDialog update = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mandatory Update Required", shadowOf(update).getTitle().toString());
        update.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the app's store page.
        assertEquals("market://details?id=com.lorsarix", shadowOf(splash.get()).getNextStartedActivity().getDataString());
        // Server state is shared by all tests, so the minimum is set back.
        StubServers.api().minAppVersion = "0";
    }

    /** The licence stand-in refuses; the failure counter lets ten refusals through, then shows dialog 0. */
    @Test
    public void refusedLicenceLaunchesBelowTheLimitAndShowsTheDialogAbove() {
        // The counter is stored as a string. At "3" the launch still happens and the counter
        // becomes "4". At "11" nothing is launched, the dialog shows, and the counter stays "11".
        prefs.edit().putString("androidlicense", "3").commit();
        Main main = Robolectric.buildActivity(Main.class).create().get();
        assertNotNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedActivity()); // launched once, counted once
        assertEquals("4", prefs.getString("androidlicense", ""));

        prefs.edit().putString("androidlicense", "11").commit();
        main = Robolectric.buildActivity(Main.class).create().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("11", prefs.getString("androidlicense", ""));
    }

    /** Log in against the API stand-in: a wrong password shows the server's message; the right one signs in. */
    @Test
    public void logInShowsTheServersRefusalOrSignsInToTheTabs() throws Exception {
        Accounts accounts = StubServers.accounts();
        // The server outlives single tests, so the account is reused if it already exists.
        Accounts.User user = accounts.byEmail("start-login@example.com");
        if (user == null) {
            user = accounts.register("start-login@example.com", "right-pw");
            accounts.reserve(user, accounts.freeNumbers(-1, 1).get(0));
        }
        // A portal link fills the fields and wires the controls; the log-in waits for the user's yes.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://portal.voip.example/Account/AppLogin?un=start-login@example.com&pw=wrong-pw"));
        // The link's query carries the user name and the wrong password, which fill the fields.
        GrooVeIPLoginActivity login = Robolectric.buildActivity(GrooVeIPLoginActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("wrong-pw", ((EditText) login.findViewById(com.lorsarix.R.id.password)).getText().toString());
        assertTrue(login.findViewById(com.lorsarix.R.id.forgot_password).hasOnClickListeners());
        assertTrue(login.findViewById(com.lorsarix.R.id.create_account).hasOnClickListeners());
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // No toast before the yes shows that no log-in has run yet.
        assertNull(ShadowToast.getLatestToast());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The username or password you entered is incorrect.", ShadowToast.getTextOfLatestToast());

        logIn(login, "start-login@example.com", "right-pw");
        // peek, not get, so the Intent is still there for getNextStartedActivity below.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(user.number, prefs.getString("ringto_number", ""));
        assertEquals(user.sipUserName, prefs.getString("username", ""));
        Intent tabs = shadowOf(login).getNextStartedActivity();
        assertEquals(SwipeTabsActivity.class.getName(), tabs.getComponent().getClassName());
        // The tab screen's toolbar shows the balance the log-in stored.
        double credits = user.credits();
        // Waits until the app's CreditManager holds exactly the server balance.
        waitFor(() -> com.lorsarix.utilities.credits.CreditManager.getInstance().getCredits() == credits);
        SwipeTabsActivity screen = Robolectric.buildActivity(SwipeTabsActivity.class, tabs).setup().get();
        // The title is the balance followed by " Credits"; for example, 5.0 gives "5.0 Credits".
        assertEquals(credits + " Credits", screen.getSupportActionBar().getTitle().toString());
        // Reset, because this static state would carry into later tests.
        ServiceState.setActive(false, "");
    }

    /** A new user signs up from the first screen: account, verification by push, a number of the chosen area, tabs. */
    @Test
    public void signUpVerifiesReservesANumberOfTheAreaAndSignsIn() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(com.lorsarix.R.id.createYourAccountLink).performClick();
        AccountCreationActivity create = Robolectric.buildActivity(AccountCreationActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // Discards the permission request, so the next started activity is the number preference
        // screen.
        shadowOf(create).getNextStartedActivity(); // the GET_ACCOUNTS permission request
        ((EditText) create.findViewById(com.lorsarix.R.id.email_address)).setText("start-new@example.com");
        ((EditText) create.findViewById(com.lorsarix.R.id.password)).setText("new-pw-1");
        create.findViewById(com.lorsarix.R.id.id_button_add_user).performClick();
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        Accounts.User user = StubServers.accounts().byEmail("start-new@example.com");

        // The server pushes the verification code to the push token sent with the registration.
        Intent[] push = new Intent[1];
        // Drains started services and keeps the first whose class name ends in GcmIntentService,
        // skipping others.
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            push[0] = started != null && started.getComponent().getClassName().endsWith("GcmIntentService") ? started : push[0];
            return push[0] != null;
        });
        Robolectric.buildService(com.lorsarix.service.GcmIntentService.class, push[0]).create().startCommand(0, 1);
        // Handling the push stored the server's code as manualVerificationCode.
        assertEquals(user.verificationCode, prefs.getInt("manualVerificationCode", -1));
        NumberPreferenceActivity preference = Robolectric.buildActivity(NumberPreferenceActivity.class,
                shadowOf(create).getNextStartedActivity()).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        int code = user.verificationCode;
        // The prompt asks for the code's first digit plus its last digit; for example, 4827 gives
        // 4 + 7 = 11.
        int solution = (String.valueOf(code).charAt(0) - '0') + code % 10;
        find(prompt.getWindow().getDecorView(), EditText.class).setText(String.valueOf(solution));
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // verificationCode is stored only once the answer is accepted.
        waitFor(() -> prefs.getInt("verificationCode", -1) == code);
        assertEquals(code, prefs.getInt("verificationCode", -1));

        // One Enter press in the area field (down and up) searches once: one search progress dialog.
        EditText area = preference.findViewById(com.lorsarix.R.id.numberPreference);
        area.setText("415");
        // Counts the dialogs before the Enter key so the search's dialog can be counted exactly.
        int dialogs = ShadowDialog.getShownDialogs().size();
        area.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        area.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Exactly one more dialog: the down and up events together start one search.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        waitFor(() -> shadowOf(preference).peekNextStartedActivity() != null);
        NumberSelectionActivity selection = Robolectric.buildActivity(NumberSelectionActivity.class,
                shadowOf(preference).getNextStartedActivity()).setup().get();
        selection.findViewById(com.lorsarix.R.id.selectButton).performClick();
        waitFor(() -> shadowOf(selection).peekNextStartedActivity() != null);
        // The chosen area 415 gives a number beginning "1415".
        assertTrue(user.number.startsWith("1415"));
        assertEquals(user.number, prefs.getString("ringto_number", ""));
        // Reaching the tabs also registered the new account with the SIP server.
        assertTrue(SipServer.running().isRegistered(user.sipUserName));
        Intent tabs = shadowOf(selection).getNextStartedActivity();
        assertEquals(SwipeTabsActivity.class.getName(), tabs.getComponent().getClassName());
        ServiceState.setActive(false, "");
    }

    /**
     * Depth-first search that returns the view itself or its first descendant of the type, or null
     * if there is none. The instanceof check inside the loop condition skips views that are not
     * groups.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** "Change User" in the drawer signs out and clears the account; logging in again and a restart both sign in. */
    @Test
    public void changeUserThenLogInAgainAndARestartSignIn() throws Exception {
        Accounts.User user = StubServers.accounts().register("start-again@example.com", "again-pw");
        StubServers.accounts().reserve(user, StubServers.accounts().freeNumbers(-1, 1).get(0));
        GrooVeIPLoginActivity login = Robolectric.buildActivity(GrooVeIPLoginActivity.class).setup().get();
        logIn(login, user.email, "again-pw");
        // Effectively final copies such as this one let the lambdas capture the screen, since
        // login is reassigned later.
        GrooVeIPLoginActivity first = login;
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        SwipeTabsActivity tabs = Robolectric.buildActivity(SwipeTabsActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        android.support.design.widget.NavigationView drawer = tabs.findViewById(com.lorsarix.R.id.nav_view);
        // Runs the drawer's "Change User" item as if tapped.
        drawer.getMenu().performIdentifierAction(com.lorsarix.R.id.nav_logout, 0);
        waitFor(() -> !SipServer.running().isRegistered(user.sipUserName));
        assertFalse(ServiceState.isActive());
        assertEquals("", prefs.getString("username", "x"));
        assertTrue(tabs.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        // The empty loop body drains every started activity; each call removes one.
        while (shadowOf(tabs).getNextStartedActivity() != null) { } // the tab screen's permission requests
        GrooVeIPLoginActivity again = Robolectric.buildActivity(GrooVeIPLoginActivity.class).setup().get();
        login = again;
        logIn(login, user.email, "again-pw");
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertTrue(ServiceState.isActive());
        assertEquals(SwipeTabsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        while (shadowOf(login).getNextStartedActivity() != null) { } // the first login screen's too

        // A restart: the service goes with the process; Main opens the splash, which signs in by itself.
        service.destroy();
        waitFor(() -> !SipServer.running().isRegistered(user.sipUserName));
        bindNewService();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(SipServer.running().isRegistered(user.sipUserName));
        assertEquals(SwipeTabsActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A service started while mobile-data calling was off stays idle; once it is allowed, a
        // recreated splash (saved state) signs in once its service connection arrives.
        service.destroy();
        waitFor(() -> !SipServer.running().isRegistered(user.sipUserName));
        // allow3g is off while the new service is created and on again afterwards, so this service
        // starts idle.
        prefs.edit().putBoolean("allow3g", false).commit();
        bindNewService();
        prefs.edit().putBoolean("allow3g", true).commit();
        while (shadowOf(splash).getNextStartedActivity() != null) { } // the earlier screens' tab starts
        Bundle saved = new Bundle();
        // didAnimate in the saved state makes setup restore the splash as if recreated.
        saved.putBoolean("didAnimate", true);
        SplashActivity recreated = Robolectric.buildActivity(SplashActivity.class).setup(saved).get();
        waitFor(() -> shadowOf(recreated).peekNextStartedActivity() != null);
        assertTrue(SipServer.running().isRegistered(user.sipUserName));
        assertEquals(SwipeTabsActivity.class.getName(), shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());
        ServiceState.setActive(false, "");
    }

    /** Forgot password: a known address gets the app's confirmation, an unknown one the server's answer. */
    @Test
    public void forgotPasswordAnswersForKnownAndUnknownAddresses() throws Exception {
        StubServers.accounts().register("start-forgot@example.com", "forgot-pw");
        GrooVeIPLoginActivity login = Robolectric.buildActivity(GrooVeIPLoginActivity.class).setup().get();
        android.support.v7.app.AlertDialog ask = askForReset(login, "start-forgot@example.com");
        // Waits for an AlertDialog other than the reset prompt, which is the app's answer.
        waitFor(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Account found"));
        // An unknown address is answered with a toast instead of a dialog.
        askForReset(login, "nobody@example.com");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No account was found for the email address you entered.", ShadowToast.getTextOfLatestToast());
    }

    /** Exit from the drawer ends the screens and the service. */
    @Test
    public void exitEndsTheScreensAndTheService() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // checkExit throws, so System.exit ends in an exception instead of ending the JVM; every
        // other check is allowed. The old manager is restored in finally.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // The test expects menu choice 5 to reach System.exit(0).
            com.lorsarix.ui.AccountMenuHandler.getInstance().handleMenuSelection(splash, 5);
            org.junit.Assert.fail("System.exit not reached");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(splash.isFinishing());
        // Exiting also made the bound service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Opens the reset prompt, types the address into its first EditText and confirms; the prompt
     * is returned so callers can wait for a different dialog.
     */
    private static android.support.v7.app.AlertDialog askForReset(GrooVeIPLoginActivity login, String email) {
        login.findViewById(com.lorsarix.R.id.forgot_password).performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(ask.getWindow().getDecorView(), EditText.class).setText(email);
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        return ask;
    }

    /**
     * Fills both fields before the click, because the button reads them when pressed.
     */
    private static void logIn(GrooVeIPLoginActivity login, String email, String password) {
        ((EditText) login.findViewById(com.lorsarix.R.id.username)).setText(email);
        ((EditText) login.findViewById(com.lorsarix.R.id.password)).setText(password);
        login.findViewById(com.lorsarix.R.id.login_button).performClick();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 20 ms sleep plus 100 ms of looper time, about 20 s of real time.
        // Unlike SmsTest's version it does not assert, so callers check afterwards.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Depth-first and in tree order, it collects only shown, non-empty TextViews; buttons are
     * TextViews, so their labels count too.
     */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}

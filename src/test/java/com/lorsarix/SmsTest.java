/*
 * Drives the app's SMS flows end to end in Robolectric against stub servers that are started once
 * for the class. Each test registers fresh accounts and writes the sign-in preferences the screens
 * read. It opens conversation screens through Intent extras, then polls the main looper until HTTP
 * replies or GCM pushes land in SmsDatabase. A push the server hands to GCM shows up as a service
 * started on the application; the test takes that Intent and runs GcmIntentService with it after
 * signing in as the recipient. The helpers share state only through the default preferences and
 * the database, so signIn must run before a screen opens.
 */
package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.lorsarix.service.GcmIntentService;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.sms.ConversationListFragment;
import com.lorsarix.sms.SMSConversationActivity;
import com.lorsarix.sms.SMSImageActivity;
import com.lorsarix.sms.SmsDatabase;
import com.lorsarix.ui.SwipeTabsActivity;
import com.lorsarix.utilities.credits.CreditManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.Accounts;
import stubserver.ApiServer;
import stubserver.StubServers;

/** SMS through the conversation screen, the API stand-in and its GCM delivery. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /**
     * The servers run for the whole class; tests keep apart by registering new accounts, not by
     * resetting server state.
     */
    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    /**
     * System.nanoTime makes every address unique, so repeated calls and reruns never clash on
     * registration.
     */
    private static Accounts.User newUser() {
        Accounts accounts = StubServers.accounts();
        Accounts.User user = accounts.register("s" + System.nanoTime() + "@example.com", "secret1");
        // The user is given the first number freeNumbers returns, so it has a number before any
        // message is sent or addressed to it.
        accounts.reserve(user, accounts.freeNumbers(-1, 1).get(0));
        return user;
    }

    /** The preferences login leaves for this account. */
    private static void signIn(Accounts.User user) {
        // commit rather than apply, so the values are written before the next activity reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("Id", user.id).putString("Token", user.token)
                .putString("server_email_address", user.email).putString("ringto_number", user.number).commit();
    }

    private static ActivityController<SMSConversationActivity> openConversation(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SMSConversationActivity.class)
                .putExtra("CONTACT_NUMBER", number);
        // setup runs create, start and resume, so the returned screen is live; CONTACT_NUMBER
        // picks the conversation.
        return Robolectric.buildActivity(SMSConversationActivity.class, intent).setup();
    }

    private static void send(SMSConversationActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edt_message)).setText(text);
        // The send menu item takes whatever the message field holds, which is why the text is set
        // first.
        shadowOf(activity).clickMenuItem(R.id.mi_send_default);
    }

    /** Runs the main looper, where the HTTP replies and pushes are handled, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms real sleep plus 10 ms of looper time. The sleep lets server
        // threads answer, and idleFor runs the callbacks they posted, including delayed ones.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Fails after about five seconds of real time if the condition never held.
        assertTrue(condition.getAsBoolean());
    }

    /** The SMS tab's conversation list in the host, once it shows count rows. */
    private static ListView conversationList(FragmentActivity host, int count) throws InterruptedException {
        // commitNow attaches the fragment synchronously, so its views exist for findViewById on
        // the next line.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ConversationListFragment()).commitNow();
        ListView list = host.findViewById(R.id.conversationList);
        // The adapter is set later, so both a missing adapter and a wrong row count are waited
        // out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** The MMS size limit the server gave the conversation for its number; null before the answer. */
    private static Long maxFileSize(SMSConversationActivity activity) {
        try {
            // Takes the first fragment of the activity and reads its maxFileSize field by
            // reflection.
            Object fragment = activity.getSupportFragmentManager().getFragments().get(0);
            java.lang.reflect.Field size = fragment.getClass().getDeclaredField("maxFileSize");
            size.setAccessible(true);
            return (Long) size.get(fragment);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so callers need no checked exception.
            throw new AssertionError(e);
        }
    }

    /** Sent status of the newest message with the number: 0 sending, 1 sent, 2 failed. */
    private static int sentStatus(String number, String email) {
        // Uses the last row of the conversation cursor for the given number and account email.
        Cursor cursor = SmsDatabase.getConversation(RuntimeEnvironment.getApplication(), number, email);
        cursor.moveToLast();
        return cursor.getInt(cursor.getColumnIndex("sms_message_sent_status"));
    }

    @Test
    public void textSentIsChargedAndReachesTheOtherAccountUnread() throws Exception {
        // Two fresh accounts: A sends and B receives.
        Accounts.User a = newUser();
        Accounts.User b = newUser();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // B gets a GCM token and service type, so the server has a GCM target for pushes to B.
        b.pushToken = InstanceID.getInstance(app).getToken("sender", "GCM");
        b.serviceType = "GCM";

        signIn(a);
        ActivityController<SMSConversationActivity> screen = openConversation(b.number);
        send(screen.get(), "hello b");
        waitFor(() -> sentStatus(b.number, a.email) == 1);
        screen.pause().stop().destroy();
        // One SMS costs ApiServer.SMS_PRICE, so the balance is the starting free credits minus
        // that price. It is checked both in the app's CreditManager and on the server's account.
        double left = Accounts.STARTING_FREE_CREDITS - ApiServer.SMS_PRICE;
        assertEquals(left, CreditManager.getInstance().getCredits(), 0.001);
        assertEquals(left, a.credits(), 0.001);

        // B's phone: the push the server handed to GCM reaches B's conversation list, unread.
        Intent push = shadowOf(app).getNextStartedService();
        signIn(b);
        // A bare FragmentActivity hosts the list fragment, so no tab screen is needed.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // startCommand(0, 1) delivers the push Intent with flags 0 and start id 1.
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        ListView list = conversationList(host, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("hello b", ((TextView) row.findViewById(R.id.last_message_text)).getText().toString());
        // A bold contact name is how the row shows the message as unread.
        assertEquals(Typeface.BOLD, ((TextView) row.findViewById(R.id.contact_name)).getTypeface().getStyle());
        assertEquals(1, SmsDatabase.getUnreadMessages(app, b.email).getCount());

        // Opening it from the list marks it read.
        list.performItemClick(row, 0, 0);
        // The item click starts the conversation activity; building it from that Intent keeps the
        // number exactly as the list passed it.
        Intent opened = shadowOf(host).getNextStartedActivity();
        SMSConversationActivity reply = Robolectric.buildActivity(SMSConversationActivity.class, opened).setup().get();
        assertEquals(0, SmsDatabase.getUnreadMessages(app, b.email).getCount());

        // B replies there, to the number as the list hands it on; A's phone gets the push.
        a.pushToken = b.pushToken;
        a.serviceType = "GCM";
        send(reply, "hi a");
        // The database is keyed by the number string, so the wait uses the extra that the opened
        // screen was given.
        waitFor(() -> sentStatus(opened.getStringExtra("CONTACT_NUMBER"), b.email) == 1);
        // The push Intent's "default" extra carries the message text.
        assertTrue(shadowOf(app).getNextStartedService().getStringExtra("default").contains("hi a"));
    }

    /** A gallery app's answer for one picked picture: its file path. */
    public static class Gallery extends android.content.ContentProvider {
        /**
         * Static so the provider instance that Robolectric creates sees the file the test wrote;
         * it must be set before any query.
         */
        static File picture;

        /**
         * The write operations do nothing; the provider only answers queries.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row whose MediaStore DATA column holds the file's absolute
            // path, whatever the URI, projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getAbsolutePath()});
            return cursor;
        }
    }

    @Test
    public void galleryPictureIsSentAsMmsAndTheOtherAccountOpensIt() throws Exception {
        Accounts.User a = newUser();
        Accounts.User b = newUser();
        android.app.Application app = RuntimeEnvironment.getApplication();
        b.pushToken = InstanceID.getInstance(app).getToken("sender", "GCM");
        b.serviceType = "GCM";
        // Noise, so that the PNG stays above the limit for numbers outside the app (1.5 MB).
        File picture = new File(app.getCacheDir(), "beach.png");
        // Random RGB pixels barely compress in PNG, and 800 × 800 pixels at three bytes each is
        // 1,920,000 raw bytes. The file therefore stays large.
        java.awt.image.BufferedImage noise = new java.awt.image.BufferedImage(800, 800, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes the picture's bytes the same on every run.
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < 800 * 800; i++) {
            // i % 800 is the column and i / 800 is the row; for example, i = 801 sets pixel (1,
            // 1).
            noise.setRGB(i % 800, i / 800, random.nextInt());
        }
        javax.imageio.ImageIO.write(noise, "png", picture);
        Gallery.picture = picture;
        // Android creates the manifest's providers at start; Robolectric only on use.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Registers Gallery under the authority "gallery", which is the host of the URI below.
        Robolectric.buildContentProvider(Gallery.class).create("gallery");
        Uri uri = Uri.parse("content://gallery/images/7");
        // Every open of the URI gets a fresh stream over the PNG, so repeated reads start at byte
        // 0.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new java.io.FileInputStream(picture); } catch (java.io.IOException e) { throw new RuntimeException(e); }
        });

        // A opens the conversation with B from the list.
        signIn(a);
        // A message received from B gives A's list one row, so the conversation can be opened from
        // the list.
        SmsDatabase.insertMessage(app, b.number, "send one", 1000L, "MESSAGE_DIRECTION_RECEIVE", false, true,
                "m3", false, a.email, a.number, null);
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ListView list = conversationList(host.get(), 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Paused before the conversation opens, as the host would be when the new screen covers
        // it.
        host.pause();
        ActivityController<SMSConversationActivity> screen = Robolectric.buildActivity(SMSConversationActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup();
        SMSConversationActivity activity = screen.get();
        activity.findViewById(R.id.tertiary_buttons).performClick();
        // The dialog's first item starts the photo pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Choose Photo"
        // The user allows reading the gallery when asked.
        assertEquals(2002, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric does not answer permission requests by itself, so the grant is recorded and
        // the callback is called by hand.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2002, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The started Intent is the picker; receiveResult returns the gallery URI as if the user
        // had chosen it.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        View preview = activity.findViewById(R.id.media_preview);
        waitFor(() -> preview.getVisibility() == View.VISIBLE);
        // B's number is another account's: the app-to-app limit, so the picture goes whole.
        waitFor(() -> maxFileSize(activity) != null);
        assertEquals(ApiServer.MAX_APP_MMS, maxFileSize(activity).longValue());
        send(activity, "look");
        waitFor(() -> sentStatus(b.number, a.email) == 1);
        screen.pause().stop().destroy();
        // Captured now, before the next screen starts more services.
        Intent push = shadowOf(app).getNextStartedService();

        // To a number outside the app the picture is above the limit: it is scaled, then sent.
        ActivityController<SMSConversationActivity> outsideScreen = openConversation("14155550123");
        SMSConversationActivity outside = outsideScreen.get();
        // No permission step this time: the grant made earlier in this test still holds for the
        // application.
        outside.findViewById(R.id.tertiary_buttons).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(outside).receiveResult(shadowOf(outside).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(uri));
        waitFor(() -> maxFileSize(outside) != null);
        assertEquals(ApiServer.MAX_EXTERNAL_MMS, maxFileSize(outside).longValue());
        send(outside, "scaled");
        waitFor(() -> sentStatus("14155550123", a.email) == 1);
        // Only paused; the screen is left alive while B's side runs.
        outsideScreen.pause();

        // B's phone fetches the picture on the push and opens it from the conversation.
        signIn(b);
        // The push is handled while signed in as B, so the download goes under B's account.
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        // The received file is named "mm" + the sender's id + "-" + the original name; for
        // example, sender id 12 gives mm12-beach.png.
        File received = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "grooveip/media/receiveMMS/mm" + a.id + "-beach.png");
        waitFor(() -> SmsDatabase.getConversation(app, a.number, b.email).getCount() == 1);
        // Equal lengths show the picture arrived unscaled, since between app accounts the larger
        // limit applied.
        assertEquals(picture.length(), received.length());
        SMSConversationActivity other = openConversation(a.number).get();
        ListView messages = other.findViewById(R.id.listMessages);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        // On the picture row, the play button opens the image viewer.
        messages.getAdapter().getView(0, null, messages).findViewById(R.id.player_play).performClick();
        Intent viewer = shadowOf(other).getNextStartedActivity();
        assertEquals(received.getAbsolutePath(), viewer.getStringExtra("ImageFilePath"));
        SMSImageActivity image = Robolectric.buildActivity(SMSImageActivity.class, viewer).setup().get();
        ImageView shown = image.findViewById(R.id.ansi_image);
        // The image is set asynchronously, so the test waits until a drawable appears.
        waitFor(() -> shown.getDrawable() != null);
    }

    /** Received voice notes: a tap on another row's play button plays that row's file, whether one plays or is paused. */
    @Test
    public void playOnAnotherAudioRowPlaysThatFile() throws Exception {
        Accounts.User a = newUser();
        android.app.Application app = RuntimeEnvironment.getApplication();
        signIn(a);
        // The folder where received media files live; it is created so the notes can be written
        // into it.
        File folder = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "grooveip/media/receiveMMS");
        folder.mkdirs();
        java.util.List<ShadowMediaPlayer> players = new java.util.ArrayList<>();
        // Every MediaPlayer created records its shadow here, newest last, so the conditions below
        // look at the player created most recently.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // An array, because lambdas can only capture effectively final locals.
        BooleanSupplier[] playing = new BooleanSupplier[2]; // the newest player holds note i and plays
        for (int i = 0; i < 2; i++) {
            File file = new File(folder, "note" + i + ".m4a");
            // One byte of content is enough: ShadowMediaPlayer plays from the MediaInfo registered
            // for the source, not from the file's bytes.
            java.nio.file.Files.write(file.toPath(), new byte[]{1});
            // The DataSource must equal the one the app builds from the file's URI, or the
            // registered info is not found.
            DataSource source = DataSource.toDataSource(app, Uri.fromFile(file));
            // Duration 0 ends the app's progress poller at once (it spins while the test clock stands);
            // the event at 60 s keeps the file playing until then.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(0, 0);
            info.scheduleInfoAtOffset(60_000, 0, 0);
            ShadowMediaPlayer.addMediaInfo(source, info);
            // True only when the newest player holds note i's source and is STARTED. For example,
            // tapping row 1 while note 0 plays makes playing[1] true once the new player for note
            // 1 starts.
            playing[i] = () -> !players.isEmpty() && players.get(players.size() - 1).getDataSource().equals(source)
                    && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
            // Received messages with a file name as the last argument are audio rows; times 1000
            // and 1001 keep note 0 before note 1.
            SmsDatabase.insertMessage(app, "14155550666", "note " + i, 1000L + i, "MESSAGE_DIRECTION_RECEIVE", true, true,
                    "m-note" + i, false, a.email, a.number, file.getName());
        }
        ListView messages = openConversation("14155550666").get().findViewById(R.id.listMessages);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);
        // Each row's player_stop button is taken once and then tapped repeatedly.
        View play0 = messages.getAdapter().getView(0, null, messages).findViewById(R.id.player_stop);
        View play1 = messages.getAdapter().getView(1, null, messages).findViewById(R.id.player_stop);

        play0.performClick();
        waitFor(playing[0]);
        play1.performClick(); // while note 0 plays
        waitFor(playing[1]);
        // Half a second of looper time puts note 1 mid-way rather than at its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        play1.performClick(); // pauses note 1 mid-way
        // Still the newest player, now paused rather than released.
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(players.size() - 1).getState());
        // Tapping the other row while note 1 is paused must start note 0 in a new player.
        play0.performClick();
        waitFor(playing[0]);
    }

    @Test
    public void messageIsCopiedAndConversationDeleted() throws Exception {
        Accounts.User a = newUser();
        android.app.Application app = RuntimeEnvironment.getApplication();
        signIn(a);
        SmsDatabase.insertMessage(app, "14155550777", "copy me", 1000L, "MESSAGE_DIRECTION_RECEIVE", false, true,
                "m1", false, a.email, a.number, null);
        ListView messages = openConversation("14155550777").get().findViewById(R.id.listMessages);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        // A tap on a message opens its options dialog.
        messages.performItemClick(messages.getAdapter().getView(0, null, messages), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Copy"
        android.content.ClipboardManager clipboard = app.getSystemService(android.content.ClipboardManager.class);
        // The clipboard now holds the message text.
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Long press in the list: Delete, then Yes.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListView list = conversationList(host, 1);
        // The long-click listener is called directly with the row view and position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // The first positive button chooses Delete; idle then lets the confirmation dialog appear,
        // and its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list refreshes asynchronously, so the test waits for it to empty before checking the
        // database.
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, SmsDatabase.getConversation(app, "14155550777", a.email).getCount());
    }

    @Test
    public void sendRefusedForNoBalanceShowsTheDialog() throws Exception {
        Accounts.User a = newUser();
        Accounts.User b = newUser();
        // A's server balance is set to zero before the send.
        StubServers.accounts().setCredits(a.id, 0, 0);
        signIn(a);
        send(openConversation(b.number).get(), "no money");
        // Status 2 means failed; the send is refused before the dialog is checked.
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
        // Back goes through the activity's own key handling before the full teardown.
        first.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        first.pause().stop().destroy();

        // A new screen for the same number must read the saved draft back into the field.
        SMSConversationActivity second = openConversation("14155550999").get();
        assertEquals("half written", ((EditText) second.findViewById(R.id.edt_message)).getText().toString());
        // Leaving the screen marks unsent messages failed, but not the draft (no failed badge).
        assertFalse(SmsDatabase.hasFailedMessages(RuntimeEnvironment.getApplication(), "14155550999", a.email));
    }

    /** Large screen: a tap in the SMS tab shows the conversation beside the list; the menu deletes it. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPaneShowsTheConversationBesideTheListAndDeletesIt() throws Exception {
        Accounts.User a = newUser();
        android.app.Application app = RuntimeEnvironment.getApplication();
        signIn(a);
        SmsDatabase.insertMessage(app, "14155550888", "side by side", 1000L, "MESSAGE_DIRECTION_RECEIVE", false, true,
                "m2", false, a.email, a.number, null);
        // The tab screen binds LorsaRixService, so a created instance's binder is registered for
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LorsaRixService.class),
                Robolectric.buildService(LorsaRixService.class).create().get().onBind(new Intent()));
        SwipeTabsActivity tabs = Robolectric.buildActivity(SwipeTabsActivity.class).setup().get();
        // This layout has no fab.
        assertNull(tabs.findViewById(R.id.fab));
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(0).select(); // SMS
        ListView list = tabs.findViewById(R.id.conversationList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ListView messages = tabs.findViewById(R.id.listMessages);
        // Only texts of views that are shown count, so the message must be visible in the side
        // container.
        waitFor(() -> StartTest.visibleTexts(tabs.findViewById(R.id.slidingFragmentContainer)).contains("side by side"));

        // Deletes the open conversation from the tab screen's menu.
        shadowOf(tabs).clickMenuItem(R.id.conversationDeleteAction);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, SmsDatabase.getConversation(app, "14155550888", a.email).getCount());
        // After the delete, the message list beside the list is hidden.
        assertEquals(View.GONE, messages.getVisibility());
    }
}

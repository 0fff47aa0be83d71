package com.lorsarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.lorsarix.a.request.BaseRequest;
import com.lorsarix.a.request.CreateArnRequest;
import com.lorsarix.a.request.GetMediaRequest;
import com.lorsarix.a.request.LoginRequest;
import com.lorsarix.a.request.LookupResult;
import com.lorsarix.a.request.MaximumSizeRequest;
import com.lorsarix.a.request.NumbersListRequest;
import com.lorsarix.a.request.RegisterRequest;
import com.lorsarix.a.request.RemoveUserRequest;
import com.lorsarix.a.request.ReserveNumberRequest;
import com.lorsarix.a.request.ResetPasswordRequest;
import com.lorsarix.a.request.SendMessageRequest;
import com.lorsarix.a.request.SendMmsRequest;
import com.lorsarix.a.request.SmsRequest;
import com.lorsarix.a.request.UploadMediaRequest;
import com.lorsarix.lookup.LookupTask;
import com.lorsarix.utilities.ErrorMessageParser;
import com.lorsarix.utilities.credits.CreditManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;

import stubserver.StubServers;

/** The API requests as the screens send them (LookupTask → HttpClient) against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    /**
     * CreditManager is a process-wide singleton that keeps the first Application it is given;
     * Robolectric makes a new Application for every test, so the singleton is bound to this one.
     */
    @Before
    public void bindCreditManagerToThisApplication() throws Exception {
        Field context = CreditManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(CreditManager.getInstance(), null);
        CreditManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private static LookupResult send(BaseRequest request) throws InterruptedException {
        final LookupResult[] out = new LookupResult[1];
        new LookupTask(RuntimeEnvironment.getApplication(), result -> out[0] = result).execute(request);
        for (int i = 0; i < 500 && out[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no reply", out[0]);
        return out[0];
    }

    /** Registers a user, reserves a number in area 415 and returns the reserve reply. */
    private static JSONObject newUserWithNumber(String email) throws Exception {
        JSONObject user = new JSONObject(send(new RegisterRequest(email, "secret1", "16+", "unknown", "dev", "", "GCM")).getBody());
        int id = user.getInt("Id");
        String token = user.getString("Token");
        String number = new JSONArray(send(new NumbersListRequest(id, token, 415)).getContent()).getString(0);
        LookupResult reserved = send(new ReserveNumberRequest(id, token, number, -1));
        assertEquals(200, reserved.getResultCode());
        return new JSONObject(reserved.getContent()).put("Id", id).put("Token", token);
    }

    @Test
    public void registerLoginAndReserve() throws Exception {
        String email = "u" + System.nanoTime() + "@example.com";
        LookupResult reg = send(new RegisterRequest(email, "secret1", "16+", "unknown", "dev", "", "GCM"));
        assertEquals(200, reg.getStatusCode());
        int id = new JSONObject(reg.getBody()).getInt("Id");

        // No number yet: 206 with the user's token.
        LookupResult partial = send(new LoginRequest(email, "secret1", "dev", ""));
        assertEquals(206, partial.getStatusCode());
        String token = new JSONObject(partial.getBody()).getJSONObject("User").getString("Token");

        LookupResult list = send(new NumbersListRequest(id, token, 415));
        String number = new JSONArray(list.getContent()).getString(0);
        assertTrue(number.startsWith("1415"));
        assertEquals(200, send(new ReserveNumberRequest(id, token, number, -1)).getResultCode());

        LookupResult login = send(new LoginRequest(email, "secret1", "dev", ""));
        assertEquals(200, login.getStatusCode());
        JSONObject body = new JSONObject(login.getBody());
        assertEquals(number, body.getString("PhoneNumber"));
        JSONObject sip = body.getJSONObject("Sip");
        assertEquals("127.0.0.1", sip.getString("Realm"));
        assertEquals(sip.getString("SipPassword"), StubServers.accounts().sipPassword(sip.getString("UserName")));
        // The reserved number left the free list.
        assertTrue(!send(new NumbersListRequest(id, token, 415)).getContent().contains(number));
    }

    @Test
    public void errorsReadThroughErrorMessageParser() throws Exception {
        String email = "e" + System.nanoTime() + "@example.com";
        send(new RegisterRequest(email, "secret1", "16+", "unknown", "dev", "", "GCM"));
        LookupResult wrong = send(new LoginRequest(email, "wrong-pw", "dev", ""));
        assertEquals(401, wrong.getStatusCode());
        assertEquals("The username or password you entered is incorrect.",
                ErrorMessageParser.extractErrorMessage(wrong, "default"));
        LookupResult duplicate = send(new RegisterRequest(email, "secret1", "16+", "unknown", "dev", "", "GCM"));
        assertEquals("An account with this email address already exists.",
                ErrorMessageParser.extractErrorMessage(duplicate, "default"));
        assertEquals(404, send(new ResetPasswordRequest("nobody" + email)).getStatusCode());
        assertEquals(200, send(new ResetPasswordRequest(email)).getStatusCode());
    }

    @Test
    public void noReplyIsNotOk() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        final String url = "http://127.0.0.1:" + port + "/api/register";
        LookupResult result = send(new BaseRequest() {
            { httpMethod = "POST"; requestType = 1000; }
            @Override public String getUrl() { return url; }
        });
        assertNotEquals(200, result.getStatusCode());
        assertNotNull(result.getResponseErrorMsg());
        assertNull(result.getBody());
    }

    @Test
    public void smsAndMmsBetweenUsersWithCredits() throws Exception {
        JSONObject a = newUserWithNumber("a" + System.nanoTime() + "@example.com");
        JSONObject b = newUserWithNumber("b" + System.nanoTime() + "@example.com");
        int id = a.getInt("Id");
        String token = a.getString("Token");
        String from = a.getString("PhoneNumber");
        String to = b.getString("PhoneNumber");

        // B's device registers its push token; A's SMS to B's number reaches B's GCM service.
        String pushToken = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken("sender", "GCM");
        assertEquals(200, send(new CreateArnRequest(b.getInt("Id"), b.getString("Token"), pushToken, "GCM")).getStatusCode());
        LookupResult sms = send(new SendMessageRequest(id, token, "+" + to, from, "hi", 7L));
        assertEquals(200, sms.getStatusCode());
        assertEquals(7L, sms.getRequest());
        assertEquals(9.0, new JSONObject(sms.getBody()).getDouble("FreeCreditsRemaining"), 0.001);
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        JSONObject payload = new JSONObject(push.getStringExtra("default"));
        assertEquals(from, payload.getString("CONTACT_NUMBER"));
        assertEquals("hi", payload.getString("SMS_MESSAGE"));
        assertEquals(403, send(new SendMessageRequest(id, token, "12", from, "x", 8L)).getStatusCode());

        // MMS: maximum size, upload, send, and the recipient fetches the bytes.
        JSONObject size = new JSONObject(send(new MaximumSizeRequest(id, token, "+" + to)).getBody());
        assertTrue(size.getLong("Size") > 0);
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        SmsRequest mms = new SmsRequest(id, token, to, from, "pic", file.getName(), "mm" + id + "-photo.jpg", 9L);
        assertEquals(200, send(new UploadMediaRequest(mms, file)).getStatusCode());
        assertEquals(200, send(new SendMmsRequest(mms)).getStatusCode());
        LookupResult media = send(new GetMediaRequest(b.getInt("Id"), b.getString("Token"), "mm" + id + "-photo.jpg"));
        assertEquals(200, media.getStatusCode());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, media.getResponseBytes());

        // No balance left: 402, and the reply still carries the balance.
        StubServers.accounts().setCredits(id, 0, 0);
        LookupResult broke = send(new SendMessageRequest(id, token, to, from, "again", 10L));
        assertEquals(402, broke.getStatusCode());
        assertEquals(0.0, new JSONObject(broke.getBody()).getDouble("FreeCreditsRemaining"), 0.001);

        // Deleting the account frees its number and ends the login.
        assertEquals(200, send(new RemoveUserRequest(id, token)).getCode());
        assertTrue(StubServers.accounts().freeNumbers(415, 100).contains(from));
        assertEquals(401, send(new RemoveUserRequest(id, token)).getCode());
    }

    @Test
    public void creditManagerFetchesTheBalance() throws Exception {
        JSONObject a = newUserWithNumber("c" + System.nanoTime() + "@example.com");
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("Id", a.getInt("Id")).putString("Token", a.getString("Token")).commit();
        StubServers.accounts().setCredits(a.getInt("Id"), 1.5, 2.25);
        CreditManager.getInstance().fetchCredits(0);
        for (int i = 0; i < 500 && CreditManager.getInstance().getCredits() != 3.75; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3.75, CreditManager.getInstance().getCredits(), 0.001);
    }
}

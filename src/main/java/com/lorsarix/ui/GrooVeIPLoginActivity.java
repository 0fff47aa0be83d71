/*
 * Signs a user in. It checks the username and password fields, sends a LoginRequest through
 * LookupTask, and receives the answer in handle. On success, handle parses the JSON body into SIP,
 * external SIP and account settings and commits them to the preferences inherited from
 * LoginBaseActivity. It then registers for push, fetches credits and starts the sign-in after a
 * delay. A partial-content answer stores only the account credentials and moves on to choosing a
 * number. A portal link can prefill both fields, but its request runs only after the user confirms
 * a dialog; handle also reports password-reset outcomes.
 */
package com.lorsarix.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsarix.a.handler.RequestHandler;
import com.lorsarix.a.request.BaseRequest;
import com.lorsarix.a.request.LoginRequest;
import com.lorsarix.a.request.LookupResult;
import com.lorsarix.lookup.LookupTask;
import com.lorsarix.utilities.AppCleaner;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.DeviceUtils;
import com.lorsarix.utilities.ErrorMessageParser;
import com.lorsarix.utilities.PasswordCipher;
import com.lorsarix.utilities.credits.CreditManager;
import com.lorsarix.utilities.push.PushRegistrar;
import com.lorsarix.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GrooVeIPLoginActivity extends LoginBaseActivity implements
                                                            RequestHandler {

    AutoCompleteTextView usernameField;
    EditText passwordField;
    private TextView forgotPasswordView;
    private CheckBox showPasswordCheckBox;
    /**
     * Lowercased, sorted, duplicate-free addresses offered as username suggestions;
     * loadEmailAccounts rebuilds the set each time onCreate runs.
     */
    private TreeSet<String> emailAddresses;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.login);

        usernameField = (AutoCompleteTextView)findViewById(
                                                       R.id.username);
        passwordField = (EditText)findViewById(R.id.password);

        Intent intent = null;
        String username = null;
        String password = null;
        boolean autologin = false;
        // Only an ACTION_VIEW intent is read, and only when its host matches the portal host
        // case-insensitively and its encoded path is exactly the app-login path. Its un and pw
        // query parameters fill the fields, and autologin is set only when both are non-blank
        // after trimming.
        if ((intent = getIntent()) != null) {
            // Credentials may arrive through a portal login link; they only fill the fields.

            intent = getIntent();
            if (intent.getAction() != null
                && intent.getData() != null) {
                String action = intent.getAction();
                Uri data = intent.getData();

                if (data != null && data.getHost() != null) {
                    if (data.getHost()
                            .equalsIgnoreCase(
                                             "portal.voip.example")
                        && intent.getData().getEncodedPath() != null
                        && intent.getData().getEncodedPath()
                                .equals("/Account/AppLogin")
                        && action != null
                        && action.equals(Intent.ACTION_VIEW)) {
                        // The fields are filled even when one parameter is missing, so a link with
                        // only un still prefills the username without offering the login dialog.
                        username = data.getQueryParameter("un");
                        password = data.getQueryParameter("pw");
                        usernameField.setText(username);
                        passwordField.setText(password);
                        if (username != null
                            && !username.trim()
                                    .equals("")
                            && password != null
                            && !password.trim()
                                    .equals("")) {
                            autologin = true;
                        }
                    }
                }
            }

        }

        activity = this;

        passwordField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter or the D-pad centre submits, and returning true
                // consumes it; every other key and every key-up returns false for normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            onLoginClick(v);
                            return true;
                        default :
                            break;
                    }
                }
                return false;
            }

        });

        forgotPasswordView = (TextView)findViewById(
                                                   R.id.forgot_password);
        SpannableString contents = SpannableString
                .valueOf(getString(R.string.forgot_password));
        // The underline covers the whole string, and append keeps any text the layout already put
        // in the view in front of it.
        contents.setSpan(new UnderlineSpan(), 0,
                         contents.length(),
                         Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        forgotPasswordView.append(contents);
        forgotPasswordView
                .setOnClickListener(new ForgotPasswordClickListener(this));

        showPasswordCheckBox = (CheckBox)findViewById(
                                                     R.id.show_password);
        showPasswordCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView,
                            boolean isChecked) {
                        // A null transformation shows the password as typed; a new
                        // PasswordTransformationMethod masks it again.
                        if (isChecked) {
                            passwordField
                                    .setTransformationMethod(null);
                        } else {
                            passwordField
                                    .setTransformationMethod(new PasswordTransformationMethod());
                        }
                    }
                });

        loadEmailAccounts();

        findViewById(R.id.create_account)
                .setOnClickListener(new CreateAccountClickListener(this));

        // A portal link only fills the fields; the log-in waits for the user's confirmation.
        if (autologin) {
            // The device id and push registration id are read here, so the request carries the
            // values from when the screen was created, not from when the user confirms.
            String deviceId = DeviceUtils
                    .getDeviceUuid(this);
            PushRegistrar
                    .getInstance(GrooVeIPLoginActivity.this);
            String pushRegId = PushRegistrar
                    .getRegistrationId();

            final LoginRequest request = new LoginRequest(
                    username, password, deviceId, pushRegId);
            // Cancel only closes the dialog; the prefilled fields stay so the user can still
            // submit them by hand.
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(getString(R.string.login_link_confirm, username))
                    .setPositiveButton(R.string.login_button,
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(
                                                   DialogInterface dialog,
                                                   int which) {
                                               // Progress and the request start only when the user
                                               // confirms, through the same startLogin used by the
                                               // button.
                                               startLogin(request);
                                           }
                                       })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Hides the soft keyboard whenever the screen returns to the foreground, if some view
        // holds focus.
        hideKeyboard(GrooVeIPLoginActivity.this);
    }

    /**
     * Load accounts from AccountManager
     */
    private void loadEmailAccounts() {
        emailAddresses = new TreeSet<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            // Only account names matching the platform email pattern are offered. Lowercasing
            // before the TreeSet insert merges names that differ only in letter case into one
            // entry.
            if (emailPattern.matcher(account.name).matches()) {
                emailAddresses.add(account.name.toLowerCase());
                String LogTag = GrooVeIPLoginActivity.this
                        .getString(R.string.log_tag);
                StringBuilder logLine = new StringBuilder(
                        "Found email: ").append(account.name);

            }
        }
        // The set is copied into a list in sorted order; items use email_dropdown_item and the
        // open list uses the platform spinner dropdown layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, R.layout.email_dropdown_item,
                new ArrayList<String>(emailAddresses));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        usernameField.setAdapter(adapter);
    }

    /**
     * Items are added by title only, with no ids, so onOptionsItemSelected matches them by these
     * exact words and both places must change together.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Create the options menu
        menu.add("Help");
        menu.add("Settings");
        menu.add("Exit");
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is checked before any title so the action-bar icon always closes the screen.
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; close this screen.
            this.finish();
            return true;
        }
        // Titles are compared case-insensitively; Settings and Exit do their work and then return
        // the superclass result rather than true.
        if (item.getTitle().toString()
                .equalsIgnoreCase("Help")) {
            // Any failure to open the help page, such as no app able to view it, is swallowed and
            // the method falls through to the superclass result.
            try {
                String url = "http://www.voip.example/Apps/GrooveIP/FAQ.aspx";
                Uri source = Uri.parse(url);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, source);
                startActivity(myIntent);
                return true;
            } catch (Throwable t) {
                // Ignore failures to open the help page.
            }

        } else if (item.getTitle().toString()
                .equalsIgnoreCase("Settings")) {
            Intent app = new Intent(
                    GrooVeIPLoginActivity.this, Settings.class);
            startActivity(app);
        } else if (item.getTitle().toString()
                .equalsIgnoreCase("Exit")) {
            ActivityTracker.getInstance().exit(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    public void onLoginClick(View v) {
        // Only an exactly empty field is rejected; a field of spaces passes this check and is sent
        // as typed.
        if (usernameField.getText() == null
            || usernameField.getText().toString()
                    .equalsIgnoreCase("")
            || passwordField.getText() == null
            || passwordField.getText().toString()
                    .equalsIgnoreCase("")) {
            Toast toast = Toast.makeText(GrooVeIPLoginActivity.this,
                                               "Please enter a username and password.",
                                               Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        String serverUsername = usernameField.getText()
                .toString();
        String serverPassword = passwordField.getText()
                .toString();
        String deviceId = DeviceUtils.getDeviceUuid(this);
        // The registrar is obtained for this activity before its static registration id is read,
        // in the same order the portal-link path uses.
        PushRegistrar
                .getInstance(GrooVeIPLoginActivity.this);
        String pushRegId = PushRegistrar
                .getRegistrationId();

        LoginRequest request = new LoginRequest(
                serverUsername, serverPassword, deviceId,
                pushRegId);
        startLogin(request);
    }

    /**
     * Shared by the button, the Enter key and the portal-link dialog. LookupTask gets this
     * activity as its handler, so the response comes back through handle. handle dismisses the
     * progress dialog on failures and on the partial-content path.
     */
    private void startLogin(BaseRequest request) {
        hideKeyboard(GrooVeIPLoginActivity.this);
        showProgress("Logging In", "Please wait...");
        LookupTask task = new LookupTask(
                GrooVeIPLoginActivity.this, this);
        task.execute(request);
    }

    /**
     * Has no effect unless an input method service exists and some view has focus with a window
     * token.
     */
    private static void hideKeyboard(Activity activity) {
        if (activity != null) {
            Object serviceObject = activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (serviceObject != null
                && serviceObject instanceof InputMethodManager) {
                InputMethodManager imm = (InputMethodManager)serviceObject;
                if (imm != null
                    && activity.getCurrentFocus() != null
                    && activity.getCurrentFocus()
                            .getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(activity
                            .getCurrentFocus()
                            .getWindowToken(), 0);
                }
            }
        }
    }

    @Override public final void handle(LookupResult result) {
        // A null result counts as a timeout: progress is dismissed and a connection message is
        // shown. Otherwise the request type chooses the branch, and unknown types fall to default
        // and do nothing.
        if (result != null) {
            int responseType = result.getRequestType();
            switch (responseType) {
                case Constants.LOGIN :
                    // Status 200 means full setup, and 206 means the account exists without a
                    // chosen number. Any other status shows the text extracted by
                    // ErrorMessageParser, with the generic login message as fallback.
                    if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    /*
                     * Store the account's SIP and server credentials.
                     */
                        try {
                            // AppCleaner.clean runs before anything from the new response is
                            // parsed or stored.
                            AppCleaner
                                    .clean(GrooVeIPLoginActivity.this);
                            JSONObject response = new JSONObject(
                                    result.getBody());
                            // PhoneNumber, the Sip and ExternalSip objects with their three
                            // strings, and User with Token and Id are required. getString,
                            // getJSONObject and getInt throw when a key is missing, which lands in
                            // the catch below. Currency and Ads are optional and default to an
                            // empty string and false.
                            phoneNumber = response
                                    .getString("PhoneNumber");
                            String currencyType = response
                                    .optString("Currency");
                            // optBoolean yields a primitive that is boxed here, so showAds is
                            // never null when stored.
                            Boolean showAds = response
                                    .optBoolean("Ads");
                            JSONObject sipsettings = response
                                    .getJSONObject("Sip");
                            // username and password, like phoneNumber, are fields inherited from
                            // LoginBaseActivity, so these values remain after this method returns.
                            username = sipsettings
                                    .getString("UserName");
                            password = sipsettings
                                    .getString("SipPassword");
                            String uri = sipsettings
                                    .getString("Realm");
                            // Only the SIP password and, further down, the server password pass
                            // through PasswordCipher before being stored.
                            String pw = PasswordCipher
                                    .encrypt("GrooVeIP",
                                                      password);

                            JSONObject externalSettings = response
                                    .getJSONObject("ExternalSip");
                            String externalUsername = externalSettings
                                    .getString("UserName");
                            String externalPassword = externalSettings
                                    .getString("SipPassword");
                            String externalRealm = externalSettings
                                    .getString("Realm");

                            SharedPreferences.Editor editor = preferences
                                    .edit();

                            StringBuilder logLine = new StringBuilder(
                                    "Login Configure with number ")
                                    .append(phoneNumber);

                            editor.putString(
                                    "external_sip_password",
                                    externalPassword);
                            editor.putString(
                                    "external_sip_username",
                                    externalUsername);
                            editor.putString(
                                    "external_sip_domain",
                                    externalRealm);
                            editor.putString(
                                    "encryptedPassword", pw);
                            editor.putString("username",
                                             username);
                            // The single Realm value is stored under both ringto_host and sip_uri.
                            editor.putString(
                                    "ringto_host", uri);
                            editor.putString("sip_uri", uri);
                            editor.putString(
                                    "ringto_number",
                                    phoneNumber);
                            editor.putBoolean(
                                    "showAds", showAds);
                            editor.putString(
                                    "currencyType",
                                    currencyType);

                            // The currency is also given to CreditManager directly, so it is set
                            // there before the preferences are committed.
                            CreditManager.getInstance()
                                    .setCurrencyType(
                                            currencyType);

                            JSONObject user = response
                                    .getJSONObject("User");
                            // The server password and email come from the form fields, trimmed,
                            // and not from the response.
                            String serverPw = passwordField
                                    .getText()
                                    .toString()
                                    .trim();

                            String serverToken = user
                                    .getString("Token");
                            int serverId = user
                                    .getInt("Id");

                            String serverEmail = usernameField
                                    .getText()
                                    .toString()
                                    .trim();

                            editor.putString(
                                    "server_password",
                                    PasswordCipher
                                            .encrypt("GrooVeIP",
                                                              serverPw));
                            editor.putString("Token",
                                             serverToken);
                            editor.putInt("Id", serverId);
                            editor.putString(
                                    "server_email_address",
                                    serverEmail);
                            // The ringto uuid and token are reset to empty strings on every
                            // successful login.
                            editor.putString(
                                    "ringto_uuid", "");
                            editor.putString(
                                    "ringto_token", "");

                            // commit writes synchronously, and none of these values is written
                            // before it, so a parse failure above leaves none of them stored.
                            editor.commit();

                            StringBuilder logLine2 = new StringBuilder(
                                    "user ")
                                    .append(username)
                                    .append(" pass ")
                                    .append(password)
                                    .append(" host ")
                                    .append(uri)
                                    .append(" uri ")
                                    .append(uri)
                                    .append(" number ")
                                    .append(phoneNumber)
                                    .append(" serverUserId ")
                                    .append(serverId)
                                    .append(" serverPw ")
                                    .append(serverPw)
                                    .append(" serverToken ")
                                    .append(serverToken)
                                    .append(" serverEmail ")
                                    .append(serverEmail);

                            // Push registration and the credit fetch start only after the commit.
                            // The no-argument Handler binds to the looper of the thread running
                            // handle, which must have one, and LoginSignInRunnable runs 3000 ms
                            // later on it.
                            PushRegistrar
                                    .getInstance(
                                            GrooVeIPLoginActivity.this)
                                    .registerDevice(true);

                            CreditManager.getInstance()
                                    .fetchCredits(0);

                            Handler handler = new Handler();
                            handler.postDelayed(
                                    new LoginSignInRunnable(this), 3000);

                        } catch (Throwable t) {
                            // Any failure, including a missing JSON key, dismisses progress and
                            // shows the generic login error.
                            GrooVeIPLoginActivity.this
                                    .getString(R.string.log_tag);
                            dismissProgress();
                            Toast toast = Toast.makeText(
                                    GrooVeIPLoginActivity.this,
                                    "Failed to login user. Please try again. If the issue continues, please contact us.",
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else if (result.getStatusCode() == HttpURLConnection.HTTP_PARTIAL) {
                        // Account exists but its number still has to be chosen.
                        try {
                            AppCleaner
                                    .clean(GrooVeIPLoginActivity.this);
                            JSONObject response = new JSONObject(
                                    result.getBody());
                            phoneNumber = response
                                    .getString("PhoneNumber");
                            // verificationCode is optional; when it is absent, -1 is stored as
                            // manualVerificationCode.
                            int verificationCode = response
                                    .optInt("verificationCode", -1);

                            // Only the account credentials, the reset ringto values and the
                            // verification code are stored; no SIP settings are written on this
                            // path.
                            SharedPreferences.Editor editor = preferences
                                    .edit();

                            JSONObject user = response
                                    .getJSONObject("User");
                            // Unlike the 200 branch, the password and email are taken from the
                            // fields without trimming.
                            String serverPw = passwordField
                                    .getText()
                                    .toString();

                            String serverToken = user
                                    .getString("Token");
                            int serverId = user
                                    .getInt("Id");

                            String serverEmail = usernameField
                                    .getText()
                                    .toString();

                            editor.putString(
                                    "server_password",
                                    PasswordCipher
                                            .encrypt("GrooVeIP",
                                                              serverPw));
                            editor.putString("Token",
                                             serverToken);
                            editor.putInt("Id", serverId);
                            editor.putString(
                                    "server_email_address",
                                    serverEmail);
                            editor.putString(
                                    "ringto_uuid", "");
                            editor.putString(
                                    "ringto_token", "");
                            editor.putInt(
                                    "manualVerificationCode",
                                    verificationCode);

                            editor.commit();

                            StringBuilder logLine = new StringBuilder(
                                    "Partial content serverUserId ")
                                    .append(serverId)
                                    .append(" serverPw ")
                                    .append(serverPw)
                                    .append(" serverToken ")
                                    .append(serverToken)
                                    .append(" serverEmail ")
                                    .append(serverEmail);

                            // Progress is dismissed before NumberPreferenceActivity starts, and
                            // finish removes this screen so back does not return to the login
                            // form.
                            Intent intent = new Intent(
                                    GrooVeIPLoginActivity.this,
                                    NumberPreferenceActivity.class);
                            dismissProgress();
                            startActivity(intent);
                            finish();

                        } catch (Throwable t) {
                            GrooVeIPLoginActivity.this
                                    .getString(R.string.log_tag);
                            dismissProgress();
                            Toast toast = Toast.makeText(
                                    GrooVeIPLoginActivity.this,
                                    "Failed to login user. Please try again. If the issue continues, please contact us.",
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        dismissProgress();
                        Toast toast = Toast.makeText(
                                GrooVeIPLoginActivity.this,
                                ErrorMessageParser
                                        .extractErrorMessage(
                                                                     result,
                                                                     "Failed to login user. Please try again. If the issue continues, please contact us."),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;

                case Constants.RESET_PASSWORD :
                    // A 200 answer to a reset request opens an informational dialog whose OK
                    // button only closes it. Any other status shows the extracted error text, or
                    // the account-not-found fallback.
                    if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                this);
                        builder.setTitle("Account found");
                        builder.setMessage("We have received your password reset request. An email will be sent to you shortly with further instructions.");
                        builder.setPositiveButton("OK",
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(
                                              DialogInterface dialog,
                                              int which) {
                                          return;
                                      }
                                  });
                        builder.show();
                    } else {
                        Toast.makeText(
                                this,
                                ErrorMessageParser
                                        .extractErrorMessage(
                                                                     result,
                                                                     "We were unable to locate the account associated with the username you entered. Please try again. If the issue continues, please contact us."),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                default :
                    break;
            }
        } else {
            dismissProgress();
            Toast toast = Toast.makeText(this,
                                               "Request timed out, please check your internet connection and then try again.",
                                               Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Request-type codes that handle compares with getRequestType; they must equal the codes the
     * matching requests report. The private constructor keeps the holder from being instantiated.
     */
    static class Constants {
        private Constants() {
        }

        /**
         * Request action code for the login call.
         */
        static final int LOGIN = 1001;

        /**
         * Request action code for reseting password.
         */
        static final int RESET_PASSWORD = 1004;
    }
}

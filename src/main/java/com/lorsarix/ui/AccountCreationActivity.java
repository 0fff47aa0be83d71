/*
 * Collects an email and password, registers a new account with the server and stores the
 * credentials it returns. onCreate wires the views and starts the GET_ACCOUNTS permission flow at
 * once. That flow either opens the account chooser (activity request code 1000) or explains why
 * the permission is needed, and a chosen account name fills the email field in onActivityResult.
 * Submitting runs validateAndCreate, which sends a RegisterRequest through a LookupTask whose
 * result comes back to handle(). On status 200 the token, id, email and encrypted password go into
 * default shared preferences before NumberPreferenceActivity opens; the submit button stays
 * disabled while a request is in flight.
 */
package com.lorsarix.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;

import org.json.JSONObject;

import com.lorsarix.a.handler.RequestHandler;
import com.lorsarix.a.request.BaseRequest;
import com.lorsarix.a.request.LookupResult;
import com.lorsarix.a.request.RegisterRequest;
import com.lorsarix.lookup.LookupTask;
import com.lorsarix.utilities.AppCleaner;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.DeviceUtils;
import com.lorsarix.utilities.ErrorMessageParser;
import com.lorsarix.utilities.PasswordCipher;
import com.lorsarix.utilities.push.PushRegistrar;
import com.lorsarix.R;

public class AccountCreationActivity extends BaseAppCompatActivity implements RequestHandler {

    /**
     * Default shared preferences, assigned in onCreate. Both handle and validateAndCreate write
     * through it, so they depend on onCreate having run first.
     */
    SharedPreferences prefs = null;

    /* Sign Up related */
    View submitButton;
    /**
     * Holds the "fields required" message. It is hidden at the start of every validation and shown
     * again only when a field is empty.
     */
    TextView statusView;

    /* Account details */
    TextView emailField, emailErrorView;
    /**
     * handle() reads this field again when the server answers. The stored password is therefore
     * whatever the field holds when the response arrives, not a copy taken at submit time.
     */
    EditText passwordField;
    TextView passwordErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_account_creation);
        emailField = (TextView) findViewById(R.id.email_address);
        passwordField = (EditText) findViewById(R.id.password);

        emailErrorView = (TextView) findViewById(R.id.id_label_error_message_email);
        passwordErrorView = (TextView) findViewById(R.id.id_label_error_message_password);

        statusView = (TextView) findViewById(R.id.id_text_status);

        CheckBox showPassword = (CheckBox) findViewById(R.id.id_show_reset_password);
        showPassword.setOnCheckedChangeListener(new PasswordVisibilityListener(this));

        TextView termsLink = (TextView) findViewById(R.id.id_text_terms);
        SpannableString content = SpannableString.valueOf(getString(R.string.id_account_creation_terms));
        // The span runs from 0 to length, so every character of the terms string is underlined;
        // append then adds it after any text the layout already set.
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        termsLink.append(content);
        termsLink.setOnClickListener(new TermsClickListener(this));

        // Runs on every creation, so the permission prompt or the account chooser appears as soon
        // as the screen opens.
        checkAccountPermission();

        /* Sign Up */
        submitButton = findViewById(R.id.id_button_add_user);
        // The listener is attached only if the layout has the button; validateAndCreate
        // null-checks the field before toggling it.
        if (submitButton != null) {
            submitButton.setOnClickListener(new AccountCreateClickListener(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items have no ids, so onOptionsItemSelected matches them by title, ignoring case;
        // renaming a title here needs the same change there.
        menu.add("Help");
        menu.add("Settings");
        menu.add("Exit");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/Up closes the screen. Help returns true only when the view intent starts; if
        // startActivity throws, the error is swallowed and control falls through to the
        // superclass, as it does for Settings and Exit.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getTitle().toString().equalsIgnoreCase("Help")) {
            try {
                Uri helpURI = Uri.parse("http://voipapp.example/help/FAQ.aspx");
                Intent faqIntent = new Intent(Intent.ACTION_VIEW, helpURI);
                startActivity(faqIntent);
                return true;
            } catch (Throwable ignore) {
            }
        } else if (item.getTitle().toString().equalsIgnoreCase("Settings")) {
            Intent inSettings = new Intent(this, Settings.class);
            startActivity(inSettings);
        } else if (item.getTitle().toString().equalsIgnoreCase("Exit")) {
            ActivityTracker.getInstance().exit(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Has three outcomes. If the permission is granted, the chooser opens directly. If the system
     * reports a rationale is due, the explanation dialog appears. Otherwise the system prompt is
     * shown with request code 2000, which onRequestPermissionsResult answers.
     */
    final void checkAccountPermission() {
        // Check if user has granted us account permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            launchAccountPicker();
        } else {
            // Check if we should show the rationale or not
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                showPermissionRationale();
            } else {
                // Request permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 2000);
            }
        }
    }

    final void launchAccountPicker() {
        // Google accounts only
        String[] accountTypes = {"com.google", "com.google.android.legacyimap"};
        Intent accountPickerIntent = new Intent();
        com.google.android.gms.common.internal.Preconditions.checkArgument(true,
                "We only support hostedDomain filter for account chip styled account picker");
        accountPickerIntent.setAction("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        accountPickerIntent.setPackage("com.google.android.gms");
        accountPickerIntent.putExtra("allowableAccounts", (Serializable) null);
        accountPickerIntent.putExtra("allowableAccountTypes", accountTypes);
        accountPickerIntent.putExtra("addAccountOptions", (Bundle) null);
        accountPickerIntent.putExtra("selectedAccount", (Parcelable) null);
        accountPickerIntent.putExtra("alwaysPromptForAccount", false);
        accountPickerIntent.putExtra("descriptionTextOverride", (String) null);
        accountPickerIntent.putExtra("authTokenType", (String) null);
        accountPickerIntent.putExtra("addAccountRequiredFeatures", (String[]) null);
        accountPickerIntent.putExtra("setGmsCoreAccount", false);
        accountPickerIntent.putExtra("overrideTheme", 0);
        accountPickerIntent.putExtra("overrideCustomTheme", 0);
        accountPickerIntent.putExtra("hostedDomainFilter", (String) null);
        startActivityForResult(accountPickerIntent, 1000);
    }

    /**
     * Colours an error label red for true and black for false. validateAndCreate calls it for each
     * field on every attempt, so a field the user has corrected turns black again.
     */
    private static void setErrorColor(boolean value, TextView forView) {
        if (value) {
            forView.setTextColor(Color.RED);
        } else {
            forView.setTextColor(Color.BLACK);
        }
    }

    /**
     * Shown when the system reports a rationale is due before asking, and again after a denial in
     * onRequestPermissionsResult. It is cancelable, so dismissing it leaves the permission
     * unrequested.
     */
    private void showPermissionRationale() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Are you sure?");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(getString(R.string.id_auto_creation_permission));
        alertDialogBuilder.setPositiveButton("Allow Permission", new AccountPermissionAllowListener(this));
        alertDialogBuilder.setNegativeButton("Deny", new DismissNoOpListener(this));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public final void handle(LookupResult result) {
        // A null result is treated as a timeout: the else branch re-enables the button and shows a
        // toast.
        if (result != null) {
            new StringBuilder().append("onRequestComplete: Code = ").append(result.getStatusCode()).append(" - ").append(result.getBody());
            // Only results with request code 1000 are acted on; any other code is ignored.
            if (result.getRequestCode() == 1000) {
                // Registration complete!
                if (result.getStatusCode() == 200) {
                    // User created, store details
                    try {
                        AppCleaner.clean(this);

                        SharedPreferences.Editor editor = prefs.edit();
                        // The body must be JSON with a string "Token" and an int "Id". A parse
                        // error or a missing key jumps to the catch, which swallows it. Nothing is
                        // then committed, but push registration and the move to the next screen
                        // still happen.
                        JSONObject userPayload = new JSONObject(result.getBody());

                        String pass = passwordField.getText().toString().trim();
                        String token = userPayload.getString("Token");
                        int id = userPayload.getInt("Id");
                        String serverEmail = emailField.getText().toString().trim();

                        // The password is stored only after PasswordCipher encrypts it. The email
                        // and password are read from the fields and trimmed here, and the two
                        // ringto keys are reset to empty.
                        editor.putString("server_password", PasswordCipher.encrypt("PASSWORD_KEY_PLACEHOLDER", pass));
                        editor.putString("Token", token);
                        editor.putInt("Id", id);
                        editor.putString("server_email_address", serverEmail);
                        editor.putString("ringto_uuid", "");
                        editor.putString("ringto_token", "");
                        // commit() writes synchronously, so the values are on disk before push
                        // registration and the next activity start.
                        editor.commit();

                        new StringBuilder(" serverUserId ").append(id).append(" serverPw ").append(pass).append(" serverToken ").append(token).append(" serverEmail ").append(serverEmail);
                    } catch (Throwable ignore) {
                    }
                    // Sends the push token now that the account has an Id, so the verification code can be pushed.
                    PushRegistrar.getInstance(this).registerDevice(true);
                    // Re-enabled before leaving, so the button works again if the user comes back
                    // to this screen.
                    submitButton.setEnabled(true);
                    startActivity(new Intent(this, NumberPreferenceActivity.class));
                } else {
                    // Something went wrong..
                    submitButton.setEnabled(true);
                    // Uses the server's error text when ErrorMessageParser can extract it; the
                    // given sentence is the fallback.
                    String reason = ErrorMessageParser.extractErrorMessage(result, "Failed to create account. Please try again. If the issue continues, please contact us.");
                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
                    errorBuilder.setTitle("Account Creation Error!");
                    errorBuilder.setCancelable(false);
                    errorBuilder.setMessage(reason);
                    errorBuilder.setPositiveButton("OK", new AccountCreationDialogListener(this));
                    // The dialog is skipped while the activity is finishing, and any exception
                    // from show() is swallowed. The error can therefore go unreported while the
                    // screen is closing.
                    if (!isFinishing()) {
                        try {
                            errorBuilder.show();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        } else {
            submitButton.setEnabled(true);
            Toast.makeText(this,
                    "Request timed out, please check your internet connection and then try again.",
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2000: {
                // An empty grantResults counts as a denial, so the rationale dialog is shown
                // again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, pick the account
                    launchAccountPicker();
                } else {
                    // Permission denied, explain why it is needed
                    showPermissionRationale();
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Google account picker
        if (requestCode == 1000) { // Choose account...
            // Any result other than OK, including the user backing out, shows a prompt that cannot
            // be cancelled and offers a retry or a decline.
            if (resultCode == Activity.RESULT_OK) {
                // Account was chosen
                emailField.setText(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            } else {
                // Not chosen, cancelled
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Account email required");
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.id_auto_creation_email_required));
                builder.setPositiveButton("OK", new AccountPickerRetryListener(this));
                builder.setNegativeButton("No, Thanks", new DismissNoOpListener(this));
                builder.show();
            }
        }
    }

    /**
     * Sends the same request as the direct branch of checkAccountPermission; the answer arrives in
     * onRequestPermissionsResult under code 2000.
     */
    final void requestAccountPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 2000);
    }

    /**
     * Disables submit first so repeated taps cannot send duplicate requests. The button is
     * re-enabled at the end only when validation fails; on success handle() re-enables it when the
     * result arrives.
     */
    final void validateAndCreate() {
        if (submitButton != null) {
            submitButton.setEnabled(false);
        }
        statusView.setVisibility(View.INVISIBLE);

        // Validate the entered details
        boolean valid;
        // The email is rejected when the view is null, its text is null, or the trimmed text is
        // blank. This check sets valid, and the password check can only clear it. Example: email
        // filled and password blank gives valid = true, then false; both labels are recoloured and
        // one status message is shown.
        if (emailField == null || emailField.getText() == null
                || emailField.getText().toString().trim().equalsIgnoreCase("")) {
            setErrorColor(true, emailErrorView);
            valid = false;
        } else {
            setErrorColor(false, emailErrorView);
            valid = true;
        }
        if (passwordField == null || passwordField.getText().toString().trim().equalsIgnoreCase("")) {
            setErrorColor(true, passwordErrorView);
            valid = false;
        } else {
            setErrorColor(false, passwordErrorView);
        }
        if (!valid) {
            statusView.setText(getString(R.string.id_account_creation_fields_required));
            statusView.setVisibility(View.VISIBLE);
        }

        if (valid) {
            SharedPreferences.Editor editor = prefs.edit();
            // Both verification codes are reset to -1 before each registration request.
            editor.putInt("verificationCode", -1);
            editor.putInt("manualVerificationCode", -1);
            editor.commit();
            // Initialised before the request is built, because the push token and type are read
            // from it in the constructor call.
            PushRegistrar.initialize(this);
            // The email and password are sent untrimmed, while handle() stores trimmed copies.
            RegisterRequest request = new RegisterRequest(emailField.getText().toString(),
                    passwordField.getText().toString(), "16+", "unknown", DeviceUtils.getDeviceUuid(this),
                    PushRegistrar.getPushToken(), PushRegistrar.getPushType());
            // The task runs asynchronously and handle() gets the outcome. The return skips the
            // re-enable below, so the button stays disabled until then.
            new LookupTask(this, this, "Creating Account").execute(new BaseRequest[]{request});
            return;
        }
        if (submitButton != null) {
            submitButton.setEnabled(true);
        }
    }

}

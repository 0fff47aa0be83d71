/*
 * Routes options-menu and context-menu choices to screens, dialogs and account actions, and
 * receives the results of the lookup requests it starts. handleMenuSelection stores the calling
 * activity in the shared activity field. When a user-removal result arrives, handle and
 * handleUserDelete reuse that field, so the result acts on whichever activity made the last menu
 * selection. A successful deletion reruns the item 0 path to clear local state and return to the
 * splash screen. Every selection, handled or not, is reported to the analytics tracker when one
 * exists.
 */
package com.lorsarix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog.Builder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorsarix.R;
import com.lorsarix.a.handler.RequestHandler;
import com.lorsarix.a.request.LookupResult;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.utilities.AppCleaner;
import com.lorsarix.utilities.ErrorMessageParser;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.xmpp.XMPPJNI;

public final class AccountMenuHandler implements RequestHandler
{
    public Menu menu                           = null;
    public Activity activity                   = null;

    public static AccountMenuHandler instance;

    /**
     * Creates one shared instance on the first call. DeleteConfirmListener receives this same
     * object as its request handler, so removal results come back here.
     */
    public static AccountMenuHandler getInstance()
    {
        if(instance == null)
            instance = new AccountMenuHandler();

        return instance;
    }

    /**
     * Dispatches on the raw menu item id. Ids with no case, such as 3, keep the title "Unknown"
     * and reach only the analytics step. The method always returns true, so the caller treats
     * every id as consumed.
     */
    public final boolean handleMenuSelection(final Activity activity, final int menuItemId)
    {
        final Class<?> serviceClass;
        final Intent serviceIntent;
        String title = "Unknown";

        // This is stored before the switch because handleUserDelete later reads the field to show
        // its toast and to rerun the item 0 path.
        this.activity = activity;

        switch (menuItemId)
        {
            case 1:
                title   = "Settings";
                serviceIntent = new Intent(activity, Settings.class);
                // SINGLE_TOP reuses the target screen when it is already on top of the stack,
                // instead of stacking a second copy.
                serviceIntent
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(serviceIntent);
                break;
            case 5:
                title = "Exit";
                final Context context = activity;
                ActivityTracker.getInstance().exit(context);
                break;

            case 6:
                title = "Add Credits";
                serviceClass = AddCreditsActivity.class;
                serviceIntent = new Intent(activity, serviceClass);
                serviceIntent
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(serviceIntent);
                break;

            case 2:
                title = "Help";
                String helpUrl = "https://help.vendor.example/app/FAQ?isMobile=true";
                serviceClass = WebViewActivity.class;
                serviceIntent = new Intent(activity, serviceClass);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The page address and title are passed as the "url" and "title" extras.
                serviceIntent.putExtra("url", helpUrl);
                serviceIntent.putExtra("title", "Help");
                activity.startActivity(serviceIntent);
                break;

            case 7:
                title = "Backup";
                serviceIntent = new Intent(activity, BackupActivity.class);
                serviceIntent
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(serviceIntent);
                break;

            case 0:
                title = "Change User";
                // Clears web cookies, app data and the XMPP session, in that order, before the
                // splash screen is started.
                android.webkit.CookieSyncManager.createInstance(activity);
                android.webkit.CookieManager.getInstance().removeAllCookie();
                AppCleaner.clean(activity);
                XMPPJNI.stopXMPP(0, "");

                Intent splashScreenIntent = new Intent(activity, SplashActivity.class);
                // CLEAR_TOP removes the screens above an existing splash instance, and finish then
                // closes the current screen, so Back does not lead back into it.
                splashScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                activity.startActivity(splashScreenIntent);
                activity.finish();
                break;

            case 8:
                title = "Privacy";
                String privacyUrl = "https://vendor.example/app/PrivacyPolicy?isMobile=true";
                serviceClass = WebViewActivity.class;
                serviceIntent = new Intent(activity, serviceClass);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                serviceIntent.putExtra("url", privacyUrl);
                serviceIntent.putExtra("title", "Privacy Policy");
                activity.startActivity(serviceIntent);
                break;

            case 4:

                title = "Delete User";
                // The confirmation text comes from a string resource. The single EditText is read
                // by DeleteConfirmListener, which sends the removal request only when the typed
                // text equals DELETE, ignoring case. The result arrives later in handle.
                final String message = activity.getResources().getString(R.string.delete_account_message);

                final Builder dialogs = new Builder(activity);
                dialogs.setTitle("We're sorry to see you go");

                dialogs.setMessage(message);

                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);

                final EditText textInput = new EditText(activity);

                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);

                // Margins are raw pixels: 5 on the left and right, none above or below.
                layoutParams.setMargins(5, 0, 5, 0);
                textInput.setLayoutParams(layoutParams);
                textInput.setHint("Confirm Deletion");
                layout.addView(textInput);

                dialogs.setView(layout);

                dialogs.setPositiveButton("Delete Account", new DeleteConfirmListener(this, textInput, activity));

                // Cancel does nothing beyond the dialog's own dismissal.
                dialogs.setNegativeButton("Cancel", new DeleteCancelListener(this));
                dialogs.show();
                break;

            default:
        }

        // The tracker is a static field on the service and may be null, in which case no event is
        // sent.
        if(LorsaRixService.tracker != null)
        {
            LorsaRixService.tracker.setScreenName("RespondToSelectedDialerItem");
            LorsaRixService.tracker.send((new com.google.android.gms.analytics.HitBuilders.EventBuilder())
                    .setCategory("Menu Item Click")
                    .setAction(title)
                    .setLabel("NA")
                    .setValue(1L)
                    .build());
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle(final LookupResult result)
    {
        if(result == null)
            return;

        new StringBuilder()
                .append("onRequestComplete: Code = ")
                .append(result.getCode())
                .append(" - ")
                .append(result.getMessage());

        // Only request type 1005, the user removal sent from the delete dialog, is acted on. Other
        // request types are ignored.
        switch(result.getRequestType())
        {
            // user deletion request
            case 1005:
                handleUserDelete(result);
                break;
        }
    }

    /**
     * Handles user delete result.
     *
     * @param result the result to handle.
     */
    private void handleUserDelete(final LookupResult result)
    {
        // A 200 code reruns the item 0 path with the stored activity, which clears cookies and app
        // data, stops XMPP and returns to the splash screen.
        if(result.getCode() == 200)
        {
            // continue as "Change User"
            handleMenuSelection(activity, 0);
        }
        else
        {
            // ErrorMessageParser takes the message from the result and falls back to this text.
            String errorMessage = ErrorMessageParser.extractErrorMessage(
                    result, "Failed to delete user. Please try again. If the issue continues, please contact us.");

            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * destination is the number the context menu was opened for. It appears in the add-contact
     * title and is passed to the save or delete listener. Returns true for any item, even ids that
     * match neither branch.
     */
    public final boolean handleContextItem(final Activity activity, final MenuItem item, final String destination)
    {
        if(item.getItemId() == R.id.menu_add_contact)
        {
            final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            final EditText input = new EditText(activity);
            alert.setView(input);
            alert.setTitle("Enter Contact Name for the following number:" + destination);

            // ContactNameDialogListener trims the entered name and saves nothing when the result
            // is empty.
            alert.setPositiveButton("Ok", new ContactNameDialogListener(this, activity, input, destination));

            alert.show();
        }
        else if(item.getItemId() == R.id.menu_delete_conversation)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Are you sure you want to delete this conversation?");

            // Only Yes deletes: DeleteConversationListener runs DeleteSmsTask with the number and
            // "true". No does nothing.
            builder
                    .setCancelable(true)
                    .setPositiveButton("Yes", new DeleteConversationListener(this, destination, activity));

            builder.setNegativeButton("No", new ConversationCancelListener(this));
            builder.show();
        }

        return true;
    }
}

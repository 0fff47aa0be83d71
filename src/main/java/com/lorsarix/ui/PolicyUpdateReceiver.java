/*
 * Broadcast receiver tied to an activity that shows a non-cancelable alert on each broadcast. When
 * the intent's action matches the legal update action string, the alert is a policy update to
 * agree to; otherwise it is a mandatory update. The message text comes from default shared
 * preferences, with resource strings as fallbacks. The button listener gets the mandatory flag and
 * uses it to choose between opening the store page and accepting the legal version.
 */
package com.lorsarix.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.lorsarix.R;

final class PolicyUpdateReceiver extends BroadcastReceiver {
    final BaseAppCompatActivity activity;

    PolicyUpdateReceiver(final BaseAppCompatActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.activity);
        String action = null;
        boolean isMandatoryUpdate = true;

        // Only the legal update action shows the policy dialog; anything else is a mandatory update.
        if (intent != null && (action = intent.getAction()) != null && action.equalsIgnoreCase(this.activity.getString(R.string.legalUpdateAction))) {
            isMandatoryUpdate = false;
        }

        String title = "Policy Update";
        final String updateText;
        final String buttonText;

        if (isMandatoryUpdate) {
            title = "Mandatory Update Required";
            // The preference text is used when present; the resource string is used only when the
            // key is absent.
            updateText = settings.getString("mandatoryUpdateText", this.activity.getString(R.string.defaultMandatoryUpdateText));
            buttonText = "Update";
        } else {
            updateText = settings.getString("legalUpdateText", this.activity.getString(R.string.defaultLegalUpdateText));
            buttonText = "I Agree";
        }
        SpannableString s = new SpannableString(updateText);
        Linkify.addLinks(s, Linkify.ALL);

        // Because the dialog is not cancelable, back presses and taps outside it don't close it;
        // only its single positive button does.
        AlertDialog dialog = (new AlertDialog.Builder(this.activity))
                .setPositiveButton(buttonText, new PolicyDialogClickListener(this, isMandatoryUpdate))
                .setMessage(Html.fromHtml(s.toString())).setTitle(title).setCancelable(false).create();

        // The message view exists only once the dialog is shown, so the movement method that makes
        // links in it tappable is set after show().
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}

/*
 * Click handler that launches AccountCreationActivity with an explicit intent, using the owning
 * login activity as context. The clicked view is not used.
 */
package com.lorsarix.ui;

import android.content.Intent;
import android.view.View;

/**
 * The login screen's "create account" link: opens account creation.
 */
final class CreateAccountClickListener implements View.OnClickListener {
    final GrooVeIPLoginActivity activity;

    CreateAccountClickListener(GrooVeIPLoginActivity owner) {
        activity = owner;
    }

    @Override
    public final void onClick(View v) {
        activity.startActivity(new Intent(activity, AccountCreationActivity.class));
    }
}

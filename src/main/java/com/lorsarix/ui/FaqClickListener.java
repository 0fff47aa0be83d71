/*
 * Dialog button handler that opens the FAQ page through an ACTION_VIEW intent and then closes the
 * call screen.
 */
package com.lorsarix.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class FaqClickListener implements DialogInterface.OnClickListener {

    final CallScreenActivity activity;

    FaqClickListener(CallScreenActivity cs) {
        activity = cs;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        //Open web browser
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/app/FAQ?isMobile=true"));
        activity.startActivity(intent);
        // The call screen is finished right after the viewing intent has been started.
        activity.finish();
    }
}

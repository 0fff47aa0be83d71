/*
 * Handles license-check results for Main, using the string preference androidlicense as a grace
 * counter. A licensed result whose value matches Main.nonce stores -100 and moves on to the next
 * screen. Not-licensed and retry results add one and still move on while the stored value is at
 * most 10; otherwise dialog 0 is shown. A result that arrives after Main has started finishing is
 * ignored.
 */
package com.lorsarix;

import android.widget.Toast;

import com.lorsarix.utilities.licensing.LicenseCallback;
import com.lorsarix.utilities.licensing.LicenseError;

final class LicenseCheckCallback implements LicenseCallback {

	final Main main;

	private LicenseCheckCallback(Main main1)
	{
		super();
		main = main1;
	}
	
	LicenseCheckCallback(Main activity, byte byte0)
	{
		this(activity);
	}
	
	@Override
	public final void onLicensed(int i)
    {
        if(main.isFinishing())
            return;
        // A value that differs from Main.nonce is not accepted as an answer and is handled like a
        // retry.
        if(com.lorsarix.Main.nonce != i)
        {
            onRetry();
            return;
        }
        try
        {
            android.content.SharedPreferences.Editor editor = main.prefs.edit();
            // Storing -100 leaves room for many later failures: from -100 it takes 111 increments
            // for the value to pass 10, against 11 from the default 0.
            editor.putString("androidlicense", "-100");
            editor.commit();
        }
        catch(Exception exception) { }
        main.launchNextScreen();
    }

    @Override
    public final void onNotLicensed(int i)
    {
        if(main.isFinishing())
            return;
        if(com.lorsarix.Main.nonce != i)
        {
            onRetry();
            return;
        }
        try
        {
            Integer integer = Integer.parseInt(main.prefs.getString("androidlicense", "0"));
            // Trace from the default: a stored 10 is still allowed and becomes 11, and the next
            // failure reads 11 and falls through to onRetry, which shows the dialog.
            if(integer.intValue() <= 10)
            {
                Integer integer1 = Integer.valueOf(integer.intValue() + 1);
                android.content.SharedPreferences.Editor editor = main.prefs.edit();
                editor.putString("androidlicense", integer1.toString());
                editor.commit();
                main.launchNextScreen();
                return;
            }
        }
        catch(Exception exception) { }
        onRetry();
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onRetry()
    {
        if(main.isFinishing())
            return;
        Integer integer = Integer.parseInt(main.prefs.getString("androidlicense", "0"));
        if(integer.intValue() <= 10)
        {
            Integer integer1 = Integer.valueOf(integer.intValue() + 1);
            android.content.SharedPreferences.Editor editor = main.prefs.edit();
            editor.putString("androidlicense", integer1.toString());
            editor.commit();
            main.launchNextScreen();
        } else	{
            // This is the branch reached once the counter has passed 10; no screen is launched and
            // the counter stays as it is.
            main.showDialog(0);
        }
    }

    @Override
    public final void onError(LicenseError error)
    {
        if(main.isFinishing())
        {
            return;
        } else
        {
            // Errors only show a short toast naming the LicenseError constant; the counter and the
            // screen are left untouched.
            Toast.makeText(main, (new StringBuilder()).append("Error: ").append(error.name()).toString(), Toast.LENGTH_SHORT).show();
            return;
        }
    }
}

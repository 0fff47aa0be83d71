package com.lorsarix.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.lorsarix.R;

/**
 * An {@link AsyncTask} used to wait for number verification.
 */
public final class VerificationWaitTask extends AsyncTask<Integer, Integer, Boolean>
{
    /**
     * The {@link NumberPreferenceActivity} associated.
     */
    final NumberPreferenceActivity activity;

    /**
     * The progress dialog to show while waiting.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Instantiates the wait task.
     *
     * @param owner the {@link NumberPreferenceActivity}.
     */
    public VerificationWaitTask(final NumberPreferenceActivity owner)
    {
        activity = owner;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Boolean doInBackground(final Integer... ids)
    {
        return waitForVerification();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onPostExecute(final Boolean result)
    {
        if (progressDialog != null)
        {
            try
            {
                progressDialog.dismiss();
            }
            catch (Exception ex)
            {
                activity.getString(R.string.log_tag);
            }
        }

        // Success shows the prompt where the user enters the answer. A timeout shows the error
        // instead.
        if(result)
            activity.showVerificationPrompt();
        else
            activity.showVerificationError();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onPreExecute()
    {
        // Indeterminate and not cancelable, and it also ignores touches outside the dialog.
        progressDialog = ProgressDialog.show(activity, "Verifying Account", "Please wait...", true, false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Waits until the account is verified.
     *
     * @return true to indicate success, false otherwise.
     */
    private Boolean waitForVerification()
    {
        // Polls "manualVerificationCode" up to 15 times, 2 s apart, which is about 30 s in all.
        int iterationCount = 0;

        try
        {
            while(iterationCount < 15)
            {
                Thread.sleep(2000);

                // stop waiting once a manual verification code is stored
                final Integer verificationCode = activity.preferences
                        .getInt("manualVerificationCode", -1);

                // Any value other than -1 ends the wait with success. A stored -1 counts as
                // missing.
                if(verificationCode != -1)
                    return true;

                iterationCount += 1;
            }
        }
        catch (Throwable ex)
        {
        }

        // Reached on timeout or interruption. The exception is dropped and the error path runs.
        return false;
    }
}

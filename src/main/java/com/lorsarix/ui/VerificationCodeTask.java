package com.lorsarix.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Editable;
import android.util.Log;
import android.widget.Toast;

import com.lorsarix.R;

/**
 * An {@link AsyncTask} performing manual number verification with the given code.
 */
public final class VerificationCodeTask extends AsyncTask<Editable, Integer, Boolean>
{
    /**
     * The {@link NumberPreferenceActivity} associated.
     */
    final NumberPreferenceActivity activity;

    /**
     * The progress dialog displayed during validation.
     */
    private ProgressDialog progressDialog = null;

    /**
     * The {@link Context} to use.
     */
    private Context context = null;

    /**
     * Instantiates the task.
     *
     * @param owner the {@link NumberPreferenceActivity}.
     * @param requestContext the {@link Context} to use.
     */
    public VerificationCodeTask(final NumberPreferenceActivity owner, final Context requestContext)
    {
        activity = owner;
        context = requestContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onPreExecute()
    {
        progressDialog = new ProgressDialog(context);

        progressDialog.setMessage("Validating, please wait...");
        // Not cancelable, so the user waits for the result. onPostExecute dismisses it.
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Boolean doInBackground(final Editable... codes)
    {
        return verifyCode(codes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onPostExecute(final Boolean result)
    {
        if(progressDialog != null)
        {
            // dismiss() can throw if the dialog's window is already gone. That failure is ignored
            // so the result is still handled.
            try
            {
                progressDialog.dismiss();
            }
            catch(final Exception e)
            {
                activity.getString(R.string.log_tag);
            }
        }

        // Never null, because verifyCode always returns true or false. On failure the user is
        // prompted again.
        if(!result)
        {
            Toast.makeText(
                    activity, "Verification failed, please check the solution and try again", Toast.LENGTH_LONG).show();

            activity.showVerificationPrompt();
        }
    }

    /**
     * Verifies the number with the given code.
     *
     * @param codes the verification codes.
     * @return true to indicate successful verification, false otherwise.
     */
    private Boolean verifyCode(final Editable... codes)
    {
        // Every failure returns false, including non-numeric input and a missing argument.
        try
        {
            //sleep for a couple of seconds
            Thread.sleep(2000);

            // -1 means no manual code has been stored yet, so verification cannot succeed.
            final Integer verificationCode = activity.preferences.getInt("manualVerificationCode", -1);

            if(verificationCode == -1)
                return false;

            // Only the first argument is used. With no arguments this throws, which is caught and
            // returns false.
            final Editable item = codes[0];

            if(item != null)
            {
                final String oneTimeCode = item.toString();

                if(oneTimeCode == null)
                    return false;

                // Empty input, surrounding spaces or non-digits throw NumberFormatException, which
                // returns false.
                final int answer = Integer.parseInt(oneTimeCode);
                final int lastDigit = verificationCode % 10;
                final int firstDigit = NumberPreferenceActivity.getFirstDigit(verificationCode);

                // The expected answer is the code's first digit plus its last digit. For a stored
                // code of 4827, the answer is 4 + 7. A negative code gives a negative last digit,
                // for example -23 % 10 = -3.
                if(answer == firstDigit + lastDigit)
                {
                    // store the verified code
                    final SharedPreferences.Editor preferencesEditor =
                            activity.preferences.edit();
                    // On a match, the manual code is stored as "verificationCode". commit() writes
                    // it before true is returned.
                    preferencesEditor
                            .putInt("verificationCode", verificationCode);
                    preferencesEditor.commit();
                    return true;
                }
            }

            //sleep for a couple of seconds
            Thread.sleep(2000);
        }
        catch (Throwable ex)
        {
            activity.getString(R.string.log_tag);

            new StringBuilder()
                    .append("Unknown error - ")
                    .append(Log.getStackTraceString(ex));
        }

        // Reached on a wrong answer, null text or an exception. A wrong answer sleeps twice, about
        // 4 s, while a correct one returns after about 2 s.
        return false;
    }
}

/*
 * Runs one network request off the UI thread and hands its LookupResult to a RequestHandler on the
 * UI thread. The request goes in as the first execute argument, and HttpClient.sendRequest does
 * the work in doInBackground. onPostExecute then closes the optional progress dialog before it
 * calls the handler.
 */
package com.lorsarix.lookup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lorsarix.api.HttpClient;
import com.lorsarix.a.handler.RequestHandler;
import com.lorsarix.a.request.BaseRequest;
import com.lorsarix.a.request.LookupResult;

public final class LookupTask extends AsyncTask
{
    private SharedPreferences preferences = null;
    private boolean initialized = false;
    private Context context;
    private RequestHandler listener;
    private ProgressDialog progressDialog;

    @Override
    protected final Object doInBackground(Object[] params) 
    {
        // Only params[0] is read, and it must be a BaseRequest or the cast throws on the worker
        // thread.
        LookupResult result = HttpClient.sendRequest((BaseRequest) params[0], context);

        return result;
    }

    @Override
    protected final void onPostExecute(Object result) 
    {
        super.onPostExecute(result);
        LookupResult lr = (LookupResult) result;
        try
        {
        	// A failure while dismissing is swallowed so that the handler below still runs.
        	if (progressDialog != null)
        		progressDialog.dismiss();
        }
        catch (Exception e) { }
        if (listener != null)
        	listener.handle(lr);
        
    }

    public LookupTask(Context context, RequestHandler listener)
    {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        this.listener = listener;
    }
    
    /**
     * A non-null title shows an indeterminate, non-cancelable dialog at once, before execute is
     * called; a null title behaves like the two-argument constructor.
     */
    public LookupTask(Context context, RequestHandler listener, String title)
    {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        this.listener = listener;
        if (title != null)
        {
        	progressDialog = ProgressDialog.show(this.context, title, "Please wait...", true, false);
        	progressDialog.setCanceledOnTouchOutside(false);
        }
    }
}

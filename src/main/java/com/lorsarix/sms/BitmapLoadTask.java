/*
 * Loads the photo of the contact that owns a phone number off the UI thread, then passes it to a
 * BitmapCallback. The constructor stores the context, number and callback. doInBackground looks up
 * the contact and loads its photo. onPostExecute runs on the UI thread under AsyncTask, casts the
 * result back to a Bitmap and calls the callback.
 */
package com.lorsarix.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;

public final class BitmapLoadTask extends AsyncTask {

	private BitmapCallback callback;
	private Context context;
	private String number;
	
	public BitmapLoadTask( Context context, String number, BitmapCallback callback )
	{
		this.context = context;
		this.number = number;
		this.callback = callback;
	}

	@Override
    protected final Object doInBackground(Object... params) 
	{
       	Bitmap contactPicture = null;
       	
        ContactRecord cRecord = ContactUtils.lookupContactByNumber( context, number );
    	
    	// With no matching contact, the callback receives null.
    	if( cRecord != null )
			contactPicture = ContactUtils.loadContactPhoto( Long.parseLong( cRecord.getContactId() ), context );
    	
    	return contactPicture;
	}

    @Override
    protected final void onPostExecute(Object result)
    {
    	Bitmap contactPicture = ( Bitmap ) result;
    	
        super.onPostExecute( contactPicture );
        
        callback.onBitmapLoaded( contactPicture );
    }
}

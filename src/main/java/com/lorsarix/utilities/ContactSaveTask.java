/*
 * Adds a contact with one name and one phone number on a background thread, showing a progress
 * dialog meanwhile. Afterwards it toasts the outcome and calls the callback only on success. The
 * save inserts a raw contact first, then adds data rows linked to that contact's ID.
 */
package com.lorsarix.utilities;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import com.lorsarix.utilities.contacts.Callback;

public final class ContactSaveTask extends AsyncTask {
	
	private Context context = null;
	private ProgressDialog dialog = null;
	private Callback callback = null;
	
	public ContactSaveTask(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected final void onPreExecute() {
	    super.onPreExecute();
	    dialog = new ProgressDialog(context);
	    dialog.setTitle("Add");
	    dialog.setMessage("Adding to contacts, please wait...");
	    dialog.show();
	}
		
	@Override
	protected final Object doInBackground(Object[] params) {
		// Expects a String array with the name at index 0 and the number at index 1.
		String[] param = (String[])params;
		return saveContact(param[0], param[1]);
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (context != null) {
			Toast.makeText(context, Boolean.TRUE.equals(result) ? "Successfully added contact" : "Failed to add contact", Toast.LENGTH_LONG).show();
		}
		if (callback != null && Boolean.TRUE.equals(result))
			callback.onComplete();
	}
	
	private boolean saveContact(String name, String number) {
		
		try {
			ContentValues values = new ContentValues();
			values.put("display_name", name);
			Uri rawContactUri = context.getContentResolver().insert(RawContacts.CONTENT_URI, values);
			
			// The new raw contact ID is parsed from the returned URI; a null URI throws here and
			// the method returns false.
			long rawContactId = ContentUris.parseId(rawContactUri);
			// Values are cleared before each row so keys from the previous insert do not carry
			// into the next.
			values.clear();
			
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, number);
			values.put(Phone.TYPE, Phone.TYPE_OTHER);
			// Each insert is a separate call, so a failure on a later row leaves the rows already
			// inserted in place.
			context.getContentResolver().insert(Data.CONTENT_URI, values);
			values.clear();
		
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Data.CONTENT_TYPE);
			values.put(Data.DATA1, name);
			context.getContentResolver().insert(Data.CONTENT_URI, values);
			values.clear();
		
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.DISPLAY_NAME, name);
			context.getContentResolver().insert(Data.CONTENT_URI, values);
			
			return true;
			
		} catch (Exception err) {
			err.printStackTrace();
			return false;
		}		
	}
}

/*
 * Reads the Android contacts provider and turns its rows into ContactRecord objects. Number-based
 * lookups go through the PhoneLookup filter URI, and readAllContacts then queries the phone table
 * once per contact row, adding each number as a PhoneEntry. Cursors pass between methods:
 * queryContacts returns one that the caller owns, readContactByName rewinds and reads it but
 * leaves it open, and readAllContacts closes the cursor it is given. readAllContacts starts with
 * moveToNext, so a cursor handed to it must sit before the first row it should read.
 */
package com.lorsarix.utilities.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.lorsarix.R;

import java.io.InputStream;

public final class ContactUtils
{
	/**
	 * Resolves the number to a contact id and opens the system editor for that contact. Returns
	 * false with a toast only when the query throws or yields no cursor; an unmatched number still
	 * returns true without opening anything.
	 */
	public static boolean editContact(Context context, String phoneNumber)
	{
		boolean ret = true;
		Uri personUri = null;
		Cursor cur = null;
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
		        Uri.encode(phoneNumber));

		try
		{
			cur = context.getContentResolver().query(uri,
			        new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID },
			        null, null, null);
		} catch (Exception e)
		{
			Toast.makeText(context, "Failed to query contact for editing",
			        Toast.LENGTH_LONG).show();
			return false;
		}

		if (cur != null)
		{
			try
			{
				// Stays 0 when no row matches, so the check below leaves personUri null and no
				// intent is sent.
				long contactId = 0;
				if (cur != null && cur.moveToFirst())
				{
					String id = cur.getString(cur.getColumnIndex(PhoneLookup._ID));
					contactId = Long.valueOf(id);
				}

				if (contactId > 0)
					personUri = ContentUris.withAppendedId(
					        ContactsContract.Contacts.CONTENT_URI, contactId);
			} finally
			{
				cur.close();
			}
		} else
		{
			Toast.makeText(context, "Failed to query contact for editing",
			        Toast.LENGTH_LONG).show();
			return false;
		}

		// Send edit intent
		if (personUri != null)
		{
			Intent editContact = new Intent(Intent.ACTION_EDIT);
			editContact.setData(personUri);
			try
			{
				context.startActivity(editContact);
			} catch (Exception e)
			{
				// When starting the edit intent directly throws, it is retried wrapped in a
				// chooser.
				context.startActivity(Intent.createChooser(editContact, "Edit Contact"));
			}
		}

		return ret;
	}

	/**
	 * Returns a cursor over contacts that have a phone number, with only the id and display name,
	 * sorted by localized name. Returns null when context is null or READ_CONTACTS is not granted.
	 */
	public static Cursor queryContacts(Activity context,
	        boolean requestPermission)
	{
		Cursor contacts = null;

		if (context != null)
			if (ContextCompat.checkSelfPermission(context,
			        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
			{
				SharedPreferences prefs_ = PreferenceManager.getDefaultSharedPreferences(context);
				// The preference defaults to true. When it is off, the selection also requires
				// IN_VISIBLE_GROUP = '1', which limits results to contacts in visible groups.
				boolean all = prefs_.getBoolean(context.getString(R.string.pref_show_all_contacts), true);
				String select = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";
				if (!all)
					select += " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
				contacts = context.getContentResolver().query(
				        ContactsContract.Contacts.CONTENT_URI,
				        new String[] { ContactsContract.Contacts._ID,
				                ContactsContract.Contacts.DISPLAY_NAME }, select,
				        null, ContactsContract.Contacts.DISPLAY_NAME
				                + " COLLATE LOCALIZED ASC");
			} else
			{
				// Without the permission, a request is made only when asked for, and this call
				// still returns null. The outcome arrives later through the activity's permission
				// callback.
				if (requestPermission)
					ActivityCompat.requestPermissions(context,
					        new String[] { Manifest.permission.READ_CONTACTS },
					        2001);
			}

		return contacts;
	}

	/**
	 * Stores the id of the first row whose display name equals entry, ignoring case. When nothing
	 * matches, the record has a null id and no phone entries.
	 */
	public static ContactRecord readContactByName(Context context,
	        String entry, Cursor contacts)
	{
		ContactRecord record = new ContactRecord(entry);

		try
		{
			// Rewind before the first row so the loop below visits every contact
			contacts.moveToPosition(-1);
			while (contacts.moveToNext())
			{
				String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));
				String nick = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				if (nick.equalsIgnoreCase(entry))
				{
					record.setContactId(id);
					break;
				}
			}
		} catch (Throwable t)
		{
			context.getString(R.string.contact_lookup_error);
		}

		return record;
	}

	/**
	 * Expects _ID and HAS_PHONE_NUMBER columns and gathers the phone rows of every contact into
	 * one record. Its id is therefore that of the last contact row read. Closes the given cursor
	 * whether or not reading fails.
	 */
	public static ContactRecord readAllContacts(Context context,
	        String lookupName, Cursor contacts)
	{
		ContactRecord record = new ContactRecord(lookupName);

		try
		{
			while (contacts.moveToNext())
			{
				String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));
				String hasPhoneNumber = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				String name = null;
				record.setContactId(id);

				if (hasPhoneNumber.equalsIgnoreCase("1"))
				{
					Cursor phones = context.getContentResolver().query(
					        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					        null,
					        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
					                + " = " + id, null, null);
					while (phones.moveToNext())
					{
						// The ringtone is reset on every phone row, so a later row without one
						// clears a value read from an earlier row.
						int columnIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE);
						if (columnIndex != -1 && phones.getString(columnIndex) != null)
							record.setRingtone(Uri.parse(phones.getString(columnIndex)));
						else
							record.setRingtone(null);

						String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						int phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

						// Custom types carry their own label text. Other types get the standard
						// localized label, with "Unknown" as the fallback.
						if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
						{
							try
							{
								name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
							} catch (Throwable t)
							{
								name = "Unknown";
							}
						} else
							name = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
							        phoneType, "Unknown").toString();

						// addEntry discards numbers equal to one already in the record, so a
						// number shared by two matched contacts appears once.
						record.addEntry(new PhoneEntry(phoneNumber, name,
						        phoneType));
					}
					phones.close();
				}
			}
		} catch (Throwable t)
		{
			context.getString(R.string.contact_lookup_error);
		} finally
		{
			if (contacts != null)
				contacts.close();
		}

		return record;
	}

	/**
	 * Builds the record under contactName rather than the stored display name. Returns null only
	 * when a step throws.
	 */
	public static ContactRecord lookupContact(Context context, String incoming,
	        String contactName)
	{
		Cursor contacts = null;

		try
		{
			Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
			        Uri.encode(incoming));

			String[] mPhoneNumberProjection = {
			        ContactsContract.PhoneLookup.DISPLAY_NAME,
			        ContactsContract.PhoneLookup._ID,
			        ContactsContract.PhoneLookup.HAS_PHONE_NUMBER };

			contacts = context.getContentResolver().query(lookupUri,
			        mPhoneNumberProjection, null, null, null);

			ContactRecord ret = readAllContacts(context, contactName, contacts);
			return ret;
		} catch (Throwable t)
		{
			context.getString(R.string.contact_lookup_error);
		} finally
		{
			if (contacts != null)
				contacts.close();
		}

		return null;
	}

	/**
	 * The contact of a number, as lookupContactByNumber.
	 */
	public static ContactRecord lookupContact(Context context, String number)
	{
		return lookupContactByNumber(context, number);
	}

	/**
	 * Reads the display name of the first match, then builds the full record under that name.
	 * Returns null when nothing matches, the name is null, or any step throws.
	 */
	public static ContactRecord lookupContactByNumber(Context context,
	        String number)
	{
		Cursor contacts = null;

		try
		{
			contacts = context.getContentResolver().query(
			        Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
			                Uri.encode(number)),
			        new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID,
			                PhoneLookup.HAS_PHONE_NUMBER }, null, null, null);
			String nickname = null;
			if (contacts != null && contacts.moveToFirst())
			{
				int nameIdx = contacts.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME);
				if (nameIdx != -1)
					nickname = contacts.getString(nameIdx);
			}

			if (nickname != null)
			{
				// Steps back before the first row so that readAllContacts, which begins with
				// moveToNext, also reads the first match.
				contacts.moveToPrevious();
				ContactRecord theContact = readAllContacts(context, nickname,
				        contacts);
				return theContact;
			}
		} catch (Throwable t)
		{
		} finally
		{
			if (contacts != null)
				contacts.close();
		}

		return null;
	}

	/**
	 * Returns the display name of the first contact matching the number, or null when none
	 * matches, the name is null or the query fails.
	 */
	public static String getContactName(Context context, String phoneNumber)
	{
		Cursor cur = null;
		String nameFound = null;
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
		        Uri.encode(phoneNumber));

		try
		{
			cur = context.getContentResolver().query(uri,
			        new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID },
			        null, null, null);
			if (cur != null && cur.moveToFirst())
			{
				int nameIdx = cur.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME);
				if (nameIdx != -1)
				{
					String nickname = cur.getString(nameIdx);
					if (nickname != null)
						nameFound = nickname;
				}
			}
		} catch (Throwable t)
		{
			context.getString(R.string.contact_lookup_error);
		} finally
		{
			if (cur != null)
				cur.close();
		}

		return nameFound;
	}

	/**
	 * Any exception yields null, including the one thrown when a null contactId is unboxed for
	 * withAppendedId.
	 */
	public static Bitmap loadContactPhoto(Long contactId, Context context)
	{

		try
		{
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
			        contactId);
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
			        contactUri);
			Bitmap bmp = BitmapFactory.decodeStream(input);
			return bmp;
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}

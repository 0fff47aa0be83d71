/*
 * Collects the phone numbers of one contact under the name it was looked up by, together with its
 * contact id and a ringtone. Entries go in through addEntry, which drops any number that
 * PhoneNumberUtils judges equal to one already held. They come out as string arrays with one slot
 * per entry, in insertion order.
 */
package com.lorsarix.utilities.contacts;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

public final class ContactRecord
{
	private ArrayList<PhoneEntry> entries = null;
	private String lookupName = null;
	private Uri ringtone = null;

	public void setRingtone(Uri r)
	{
		this.ringtone = r;
	}

	public Uri getRingtone()
	{
		return ringtone;
	}

	private String contactId = null;

	public ContactRecord(String lookupName)
	{
		this.lookupName = lookupName;
		entries = new ArrayList<PhoneEntry>();
	}

	@SuppressWarnings("unused")
	public PhoneEntry findEntry(String number)
	{
		// Keeps scanning after a match, so when several entries match, the last one is returned;
		// null when none match.
		PhoneEntry ret = null;

		for (int i = 0; i < entries.size(); i++)
			if (PhoneNumberUtils.compare(entries.get(i).getFormattedNumber(),
			        number))
				ret = entries.get(i);
		return ret;
	}

	public void addEntry(PhoneEntry pe)
	{
		// Numbers are compared in formatted form, so a second entry that differs only in
		// separators from an existing one is ignored.
		boolean add = true;

		for (PhoneEntry entry : entries)
			if (PhoneNumberUtils.compare(pe.getFormattedNumber(),
			        entry.getFormattedNumber()))
			{
				add = false;
				break;
			}

		if (add)
			entries.add(pe);
	}

	public String[] getNumbers()
	{
		// Each of the three getters sizes its array to the entry list, so index i in the numbers,
		// call and SMS arrays refers to the same entry.
		String[] numbers = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++)
			numbers[i] = entries.get(i).toString();
		return numbers;
	}

	public String[] getCallDescriptions()
	{
		String[] calls = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++)
			calls[i] = entries.get(i).getCallText();
		return calls;
	}

	public String[] getSmsDescriptions()
	{
		String[] texts = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++)
			texts[i] = entries.get(i).getSmsText();
		return texts;
	}

	public String getLookupName()
	{
		return this.lookupName;
	}

	public void setContactId(String id)
	{
		this.contactId = id;
	}

	public String getContactId()
	{
		return contactId;
	}
}

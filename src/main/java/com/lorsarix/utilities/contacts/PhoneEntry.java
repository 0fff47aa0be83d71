/*
 * Stores one phone number with its label and type, and renders the number raw, formatted, or
 * inside "Call" and "Text" captions.
 */
package com.lorsarix.utilities.contacts;

import android.telephony.PhoneNumberUtils;

public final class PhoneEntry
{
	private String number = null;
	private String label = null;
	@SuppressWarnings("unused")
	private int type = 0;

	public PhoneEntry(String number_, String label_, int type_)
	{
		number = number_;
		label = label_;
		type = type_;
	}

	public String getFormattedNumber()
	{
		// A null number yields "" rather than null, so ContactRecord can compare entries without a
		// null check.
		String ret = "";
		if (number != null)
			ret = PhoneNumberUtils.formatNumber(number);
		return ret;
	}

	public String getLabel()
	{
		return label;
	}

	public String getCallText()
	{
		// For label "Mobile" and number "5551234" this gives "Call Mobile\n5551234", with the
		// label and the number on separate lines.
		StringBuffer buf = new StringBuffer();
		buf.append("Call ");
		buf.append(label);
		buf.append("\n");
		buf.append(number);
		return buf.toString();
	}

	public String getSmsText()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Text ");
		buf.append(label);
		buf.append("\n");
		buf.append(number);
		return buf.toString();
	}

	@Override
	public String toString()
	{
		return number;
	}
}

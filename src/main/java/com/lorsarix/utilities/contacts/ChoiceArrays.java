/*
 * Holds two parallel lists, display entries and stored values, and hands each out as an array,
 * giving null for a list that was never supplied.
 */
package com.lorsarix.utilities.contacts;

import java.util.ArrayList;

public final class ChoiceArrays
{
	private ArrayList<CharSequence> entries = null;
	private ArrayList<CharSequence> values = null;

	public ChoiceArrays(ArrayList<CharSequence> entries_,
	        ArrayList<CharSequence> values_)
	{
		entries = entries_;
		values = values_;
	}

	/**
	 * Builds a new array on each call; a null list gives null, not an empty array.
	 */
	public CharSequence[] getEntries()
	{
		if (entries != null)
			return entries
			        .toArray(new CharSequence[entries.size()]);
		else
			return null;
	}

	public CharSequence[] getValues()
	{
		if (values != null)
			return values
			        .toArray(new CharSequence[values.size()]);
		else
			return null;
	}
}

/*
 * Keeps a list of blocked phone numbers in the default SharedPreferences. Every operation rereads
 * and reparses the stored string through getItems, so no list is cached and the preference is the
 * only state. addItem and removeItem rebuild the whole string and write it back with apply.
 */
package com.lorsarix.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlockedNumbersStore implements StringStore {

    /**
	 * The blocked numbers are stored in the default preferences with a key
	 * called "pref_blocked_numbers" as a comma separated string.
	 */
	
	private static final String TAG = "f";

	/**
	 * Used only to reach the default preferences.
	 */
	private Context context;

	public BlockedNumbersStore(Context ctx) {
		context = ctx;
	}

    @Override
	public final boolean containsItem(String address) {
		List<String> items = getItems();
		// Only the query is formatted; stored items are compared as saved, and
		// PhoneNumberUtils.compare decides the match, so separator punctuation need not agree.
		String formattedAddress = PhoneNumberUtils.formatNumber(address);
		for (String item : items) {
			if (PhoneNumberUtils.compare(item, formattedAddress)) {
				return true;
			}
		}
		return false;
	}

    @Override
	public final List<String> getItems() {
		try {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        String list = prefs.getString("pref_blocked_numbers","");
	        // Splitting an empty string would yield one empty entry, so this case returns an empty
	        // list instead.
	        if(list == null || list.equalsIgnoreCase(""))
	        	return new ArrayList<String>();
	        String[] tmp = list.split(",");
	        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
	        // addItem appends to the result.
	        List<String> ret = new ArrayList<String>(Arrays.asList(tmp));
	        return ret;
		} catch (Exception e) {
			// Any read failure is treated as an empty list.
			e.getMessage();
			return new ArrayList<String>();
		}
	}

    @Override
	public final void addItem(String address) {

		List<String> items = getItems();
		String formattedAddress = PhoneNumberUtils.formatNumber(address);
        // There is no duplicate check, so adding a number twice stores it twice. Items are
        // rejoined with no trailing comma: [a, b] plus c gives a,b,c.
        items.add(formattedAddress);
        StringBuilder sb = new StringBuilder();
        for(int x=0; x<items.size(); x++){
        	sb.append(items.get(x));
        	if(x < items.size()-1){
        		sb.append(",");
        	}
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("pref_blocked_numbers", sb.toString());
		edit.apply();
	}

    @Override
	public final void removeItem(String numberToRemove) {
		// Drops every entry equal to the formatted number ignoring case, not just the first.
		List<String> items = getItems();
		String formatedNumber = PhoneNumberUtils.formatNumber(numberToRemove);
		StringBuilder sb = new StringBuilder();
        for(int x=0; x<items.size(); x++){
        	// lists stored by older versions were joined with ", ", so entries may carry a leading space
        	if(!items.get(x).trim().equalsIgnoreCase(formatedNumber)){
	        	// A comma goes before every kept item except the first, so removing b from a,b,c
	        	// writes a,c.
	        	if(sb.length() > 0){
	        		sb.append(",");
	        	}
	        	// Kept items are written back trimmed, so the rewrite also drops those leading
	        	// spaces.
	        	sb.append(items.get(x).trim());
        	}
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("pref_blocked_numbers", sb.toString());
		edit.apply();
	}

}

package com.lorsarix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;

import com.lorsarix.ui.utilities.ListPreferenceMultiSelect;
import com.lorsarix.utilities.NetworkKeeper;
import com.lorsarix.utilities.PhoneCaller;
import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;

/**
 * Receives the outgoing-call broadcast and either lets the number dial natively or cancels it and
 * places the call through PhoneCaller.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    /**
     * A number equal to this value, after prefix stripping, is passed through natively. Every exit
     * path below resets it to empty.
     */
    public static String lastNumber = "";

	private Context context = null;
	private ServiceState state = ServiceState.getInstance();
	private NetworkKeeper helper = new NetworkKeeper();

	@Override
    public void onReceive(Context context, Intent intent) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String action = intent.getAction();
		// The result data is the number as left by earlier receivers. Null means the call was
		// already cancelled, so there is nothing to route.
		String number = this.getResultData();

		if(number == null) {
			return;
		}
		
		// With native fallback on and the service inactive, every number dials natively and
		// unchanged, before any rule is checked.
		if(prefs.getBoolean("nativefallback", false) == true && ServiceState.isActive()==false) {
			this.setResultData(number);
			OutgoingCallReceiver.lastNumber = "";
            return;
		}
		
		String includeNameKey = prefs.getString(context.getString(R.string.INCLUDE_CONTACTS_KEY), "");
		String excludeNameKey = prefs.getString(context.getString(R.string.EXCLUDE_CONTACTS_KEY), "");
		
		String [] excludedContactIds = null;
		String [] includedContactIds = null;

		if(excludeNameKey!=null && !excludeNameKey.equalsIgnoreCase("")) {
			excludedContactIds = ListPreferenceMultiSelect.parseValues(excludeNameKey);
		}
		if(includeNameKey!=null && !includeNameKey.equalsIgnoreCase("")) {
			includedContactIds = ListPreferenceMultiSelect.parseValues(includeNameKey);
		}

		ContactRecord details = null;
		
		// The contact lookup runs only when an include or exclude contact list is set. Otherwise
		// details stays null and the contact checks are skipped.
		if(includedContactIds!=null || excludedContactIds!=null) {
			details = ContactUtils.lookupContactByNumber(this.context, number);
		}
		
		String prefix = prefs.getString("excludeprefix", "");
		String excldNumber = prefs.getString("excludenumbers", "");
		String excldRegexp = prefs.getString("excluderegex", "");
		Boolean excldCheckResult = false;//true means the number is excluded and dialed natively
		
		//then check the excluded numbers
		if(!excldNumber.equalsIgnoreCase("")) {
			// A failure while comparing entries is ignored, so the number counts as not excluded
			// by this list.
			try {
				String [] nums = excldNumber.split(",");
				if(nums != null && nums.length > 0) {
					for(int j=0; j<nums.length; j++)
						if(PhoneNumberUtils.compare(number, nums[j])) {
							excldCheckResult = true;
							break;
						}
					}
			} catch(Exception ex) {
			}
		}

		//If there is no match in excluded list and the number is in the contact list
		if(excldCheckResult==false && details!=null && excludedContactIds!=null && excludedContactIds.length>0) {
			//check for match in the excluded contacts
			try {
				for(int i=0; i<excludedContactIds.length; i++) {
					if(details.getContactId()!=null && details.getContactId().equalsIgnoreCase(excludedContactIds[i])){
						excldCheckResult = true;
						break;
					}
				}
			} catch(Throwable exThrowable) {
			}
		}
		
		//then check the excluded regexp
		if(excldCheckResult == false && !excldRegexp.equalsIgnoreCase("")) {
			try {
				// An invalid pattern throws and is swallowed, so a bad regex never excludes
				// anything.
				if(number.matches(excldRegexp)) {
					excldCheckResult = true;
				}
			} catch(Throwable err) {
			}
		}
		
		//Finally check the excluded prefix, when there was no match in previous; 911 keeps its digits
		if(excldCheckResult==false && !number.equalsIgnoreCase("911") && !prefix.equalsIgnoreCase("") && number.startsWith(prefix)) {
			// The prefix is removed before native dialing. For example, prefix "9" and number
			// "95551234" dial "5551234".
			excldCheckResult = true;
			//strip the excluded prefix from number
			StringBuffer strBuffer = new StringBuffer(number);
			strBuffer.replace(0, prefix.length(), "");
			number = strBuffer.toString();
		}
		
		//let the call go through natively if it was excluded or is an emergency call
		if(number.equalsIgnoreCase("911") || excldCheckResult==true) {
			this.setResultData(number);
            OutgoingCallReceiver.lastNumber = "";
            return;
		}

		//Now handle the include stuff
        String include = prefs.getString("dialprefix", "");
		String inclNumber = prefs.getString("includenumbers", "");
		String inclRegexp = prefs.getString("includeregex", "");
		// This flag is passed to placeCallWithPrefix. A number that matches no include rule is
		// still placed through the API, with false.
		Boolean inclCheckResult = false;

		//check the include numbers
		if(!inclNumber.equalsIgnoreCase("")) {
			try {
				String [] nums = inclNumber.split(",");
				if(nums != null && nums.length > 0) {
					for(int j=0; j<nums.length; j++)
						if(PhoneNumberUtils.compare(number, nums[j])) {
							inclCheckResult = true;
							break;
						}
				}
			} catch(Exception ex) {
			}
		}
		
		
		//If there is no match in included list and the number is in the contact list
		if(inclCheckResult==false && details!=null && includedContactIds!=null && includedContactIds.length>0) {
			//check for match in the included contacts
			try {
				for(int i=0; i<includedContactIds.length; i++) {
					if(details.getContactId()!=null && details.getContactId().equalsIgnoreCase(includedContactIds[i])){
						inclCheckResult = true;
						break;
					}
				}
			} catch(Throwable exThrowable) {
			}
		}//end includeNameKey stuff

		//then check the included regexp
		if(inclCheckResult == false && !inclRegexp.equalsIgnoreCase("")) {
			try {
				if(number.matches(inclRegexp))
					inclCheckResult = true;
			} catch(Throwable err) {
			}
		}
		
		//Finally check the included prefix
		if(inclCheckResult==false && !include.equalsIgnoreCase("") && number.startsWith(include)) {
			// The include prefix is stripped only when no list, contact or regex rule matched
			// first.
			StringBuffer strBuffer = new StringBuffer(number);
			strBuffer.replace(0, include.length(), "");
			number = strBuffer.toString();
			inclCheckResult = true;
		}

		// This compares the number after any include prefix was stripped.
		if(OutgoingCallReceiver.lastNumber != null && number.equals(OutgoingCallReceiver.lastNumber))
		{
			this.setResultData(number);
            OutgoingCallReceiver.lastNumber = "";
            return;
		}
			
		// Place a call through the API unless its going native only
        OutgoingCallReceiver.lastNumber = "";
        // Only NEW_OUTGOING_CALL is redirected. Other actions keep the possibly stripped number as
        // the result.
        if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL)){
        	// The API call is placed only when this check returns PERMISSION_GRANTED for
        	// CALL_PHONE; the null result then cancels the native call. Without the permission
        	// the number dials natively.
        	if(android.support.v4.content.ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
        		PhoneCaller.placeCallWithPrefix(this.context, number, inclCheckResult);
        		this.setResultData(null);
        	} else {
        		this.setResultData(number);
        	}
        } else {
            this.setResultData(number);
		}
    }
}

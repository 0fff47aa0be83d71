/*
 * Shows the recent calls and runs the actions offered for each call. A row tap stores that row's
 * number and name in selectedNumber and selectedName, expands its details panel and wires the
 * call, SMS, edit and block icons, whose listeners read those fields back from this fragment.
 * showDialog builds numbered dialogs whose buttons call back into callNumber, onContactNameEntered
 * and showDialog. Contact editing goes out through startActivityForResult with codes 100 and 101,
 * and permission results for codes 2001, 2004 and 2014 resume the action that waited on them.
 */
package com.lorsarix.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsarix.service.LorsaRixService;
import com.lorsarix.utilities.BlockedNumbersStore;
import com.lorsarix.utilities.CallLogDatabase;
import com.lorsarix.utilities.ContactSaveTask;
import com.lorsarix.utilities.PhoneCaller;
import com.lorsarix.utilities.StringStore;
import com.lorsarix.utilities.PermissionResultListener;
import com.lorsarix.utilities.contacts.ContactUtils;
import com.lorsarix.R;

import java.util.ArrayList;

public final class CallLogFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, PermissionResultListener {
	
	/**
	 * Static, so these lists are shared by every instance of the fragment; onCreateView adds two
	 * entries to each.
	 */
	public static ArrayList<String> incomingIcons = new ArrayList<String>();
	public static ArrayList<String> missedIcons = new ArrayList<String>();
	public static ArrayList<String> outgoingIcons = new ArrayList<String>();
	
	/**
	 * Replaced whole by rebuildAdapter, while reloadCallLog and onDestroy only swap its cursor.
	 */
	private CallLogListAdapter adapter = null;
	/**
	 * The one details panel currently expanded; opening another row's panel hides this one first.
	 */
	View openDetailsView;
	private SharedPreferences prefs = null;
	
	private ListView listView = null;
	
	private Button clearButton = null;
	
	public CallLogDatabase callLogStore = null;
	
	Cursor cursor = null;
	Handler handler = new Handler();
	
	/**
	 * Number and name of the last tapped row. The icon and dialog listeners read them when
	 * pressed, and a null name means the row showed no real contact name.
	 */
	public String selectedNumber = "";
	public String selectedName = "";
	
	private String pendingNumber = "";
	
	/**
	 * onDestroy() removes this from the handler so it cannot run after teardown.
	 */
	Runnable refreshTask = new CallLogRefreshRunnable(this);
	
	/**
	 * Text of the name view in the row whose panel was last opened.
	 */
	String selectedDisplayName = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	
    	// Analytics go out only when the service's tracker exists; a null tracker skips both the
    	// screen name and the event.
    	if (LorsaRixService.tracker != null) {
    		LorsaRixService.tracker.setScreenName("CallLogActivity");
    		LorsaRixService.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Screen").setAction("On Create View").setLabel("Enter").setValue(1L)
    				.build());
    	}
    	
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	View view = inflater.inflate(R.layout.call_log,container,false);   	
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());	
	
		callLogStore = CallLogDatabase.getInstance(getActivity());
		
		// listView must be found before rebuildAdapter runs, since that method attaches the
		// adapter only to a non-null list.
		listView = (ListView) view.findViewById(R.id.call_log_list);
		listView.setOnItemClickListener(this);
		
		clearButton = (Button) view.findViewById(R.id.clear_button);
		clearButton.setOnClickListener(this);
		
		incomingIcons.add("2130837649");
		incomingIcons.add("2130837654");
		
		missedIcons.add("2130837650");
		missedIcons.add("2130837655");
		
		outgoingIcons.add("2130837651");
		outgoingIcons.add("2130837656");
		
		// false leaves the adapter without a cursor; onResume then calls reloadCallLog, which
		// supplies the recent calls cursor.
		rebuildAdapter(false);
		return view;
    }
    
  
    @Override
	public final void onResume() { 
		
		super.onResume();			
		
		// onDestroy() clears the handler, so it is recreated here before anything posts to it.
		if(handler == null)
		{
			handler = new Handler();
		}
		
		reloadCallLog();
		
	}

	/**
	 * Needs the adapter built in onCreateView. The contacts cursor is kept only so the next reload
	 * or onDestroy() can close it, while the list shows the recent calls cursor.
	 */
	final void reloadCallLog() 
	{
		
		// Closing the previous contacts cursor before querying again keeps repeated reloads from
		// leaving cursors open.
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Throwable e) {
			getString(R.string.error_message);
		}
		
		cursor = ContactUtils.queryContacts(getActivity(), false);
		
		adapter.changeCursor(CallLogDatabase.getRecentCalls());
		
	
    }
    

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
		/*
		 * The contact details.
		 */
		try {
			// Reads the tapped row's text; a row without a name view counts as "Unknown".
			TextView name = (TextView) view.findViewById(R.id.contact_name);
			TextView number = (TextView) view.findViewById(R.id.contact_number);

			String nameStr = "Unknown";

			if(name == null) {
				nameStr = "Unknown";
			}
			else {
				nameStr = name.getText().toString();
			}

			String numberStr = number.getText().toString();

			// The number is stored even when this tap ends up closing the panel.
			if (numberStr != null) {
				
				this.selectedNumber = numberStr;

				// A blank name, or "Unknown" in any letter case, is stored as null: a row showing
				// "unknown" leaves selectedName null, so the edit icon then offers create or
				// update through dialog 4 instead of editing.
				if (nameStr != null && !nameStr.equalsIgnoreCase("")&& !nameStr.equalsIgnoreCase("Unknown")) 
				{		
					this.selectedName = nameStr;	
				} 
				else 
				{
					this.selectedName = null;
				}
			}
		} catch (Throwable e) {
			getString(R.string.error_message);	
		}
		
		/*
		 * The details panel of the clicked row.
		 */		
		View details = view.findViewById(R.id.call_details);
		
		// Each tap toggles the panel: a hidden panel opens and is wired below, and an open one is
		// just hidden.
		if (details != null) {
								
			/*
			 * Before showing the details, hide all other details.
			 */
			if (details.getVisibility() == View.GONE) 
			{
				details.setVisibility(View.VISIBLE);
				
				selectedDisplayName = ((TextView)view.findViewById(R.id.contact_name)).getText().toString();
				
				/*
				 * Remember the open view.
				 */
				if ((openDetailsView != null) && (openDetailsView != details)) {
					openDetailsView.setVisibility(View.GONE);
					openDetailsView = null;
				}				

				openDetailsView = details;

				/*
				 * Animate the opening of the view.
				 */
				ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(300);
				anim.setInterpolator(new AccelerateInterpolator());
				details.startAnimation(anim);

				/*
				 * Phone icon.
				 */
				View callIcon = details.findViewById(R.id.call_icon);
				if (callIcon != null) {
					// These listeners keep the fragment, not the number, so each acts on
					// selectedNumber as it stands when its icon is pressed.
					callIcon.setOnClickListener(new CallNumberClickListener(this));
				}	
				
				View smsIcon = details.findViewById(R.id.sms_icon);
				if(smsIcon != null)
				{
					smsIcon.setOnClickListener(new SmsClickListener(this));
				}
				
				/*
				 * Edit icon.
				 */
				View editIcon = details.findViewById(R.id.edit_icon);
				if (editIcon != null) {
					editIcon.setOnClickListener(new EditContactClickListener(this));				
				}
				
				/*
				 * Block icon.
				 */
				View blockIcon = details.findViewById(R.id.block_icon);
				View unblockIcon = details.findViewById(R.id.unblock_icon);
				
				blockIcon.setVisibility(View.VISIBLE);
				
				View blockLayout = details.findViewById(R.id.block_layout);
				if(blockLayout != null)
				{
					// A number that is already blocked shows the unblock icon, wired to unblock it.
					final StringStore lookup = new BlockedNumbersStore(getContext());
					
					// Both icons get a listener in either branch, and each listener receives the
					// lookup and both icon views; the branch decides only which icon is visible
					// first.
					if(lookup.containsItem(selectedNumber) == true)
					{
						blockIcon.setVisibility(View.GONE);
						unblockIcon.setVisibility(View.VISIBLE);
						unblockIcon.setOnClickListener(new UnblockNumberClickListener(this,lookup,unblockIcon,blockIcon));
						blockIcon.setOnClickListener(new BlockNumberClickListener(this,lookup,blockIcon,unblockIcon));
						return;
					}
					else
					{
						blockIcon.setVisibility(View.VISIBLE);
						unblockIcon.setVisibility(View.GONE);
						
						if(blockIcon != null)
						{
							blockIcon.setOnClickListener(new BlockNumberClickListener(this,lookup,blockIcon,unblockIcon));
							unblockIcon.setOnClickListener(new UnblockNumberClickListener(this,lookup,unblockIcon,blockIcon));
						}
					}
			
				}
				
			} else {
				details.setVisibility(View.GONE);
			}
		}
	}

	

	// Builds the call log adapter and attaches it to the list.
	public final void rebuildAdapter(boolean isRefresh)
	{				
		// Column names pair by position with displayViews: "time" fills call_time, "type" fills
		// call_type, and so on to "duration" in call_duration, so both lists must keep the same
		// order and length.
		ArrayList<String> displayFields = new ArrayList<String>();
		displayFields.add("time");
		displayFields.add("type");
		displayFields.add("name");
		displayFields.add("number");
		displayFields.add("direction");
		displayFields.add("duration");

		// And the corresponding UI elements.
    	int[] displayViews = new int[] { R.id.call_time, R.id.call_type, R.id.contact_name,R.id.contact_number, R.id.call_direction, R.id.call_duration};	        	
    		    	   	
    	Cursor recentCalls = null;
    	
    	// Only a refresh, as run by CallLogRefreshRunnable, loads calls here; the first build
    	// starts with a null cursor that reloadCallLog replaces.
    	if(isRefresh == true)
    		recentCalls = CallLogDatabase.getRecentCalls();
    	
    	adapter = new CallLogListAdapter(this,getActivity(), R.layout.call_log_item, 
    			recentCalls, 
    			displayFields.toArray(new String[0]),        			
    			displayViews);
		
		if(listView != null)
		listView.setAdapter(adapter);					
	}
	

	/**
	 * Closes the contacts cursor and the list's call log cursor and drops the handler, removing any
	 * pending refresh so it cannot run later.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		
		try {
			if (cursor != null) {
				cursor.close();					
			}
			adapter.changeCursor(null);
		} catch (Throwable e) {
			getString(R.string.error_message);
		}
		
		if(handler != null)
		{
			handler.removeCallbacks(refreshTask);
			handler = null;
		}
		
	}
	
	@Override
	public final void onClick(View view) {

		// This listener is set only on the clear button, so any click here asks the user to
		// confirm clearing the log.
		showDialog(2);

	}

	
	/**
	 * Builds and shows the dialog for dialogId; ids outside 0 to 5 show nothing. Ids: 0 add
	 * contact or dial, 1 name entry, 2 clear confirmation, 3 edit contact or dial, 4 create or
	 * update contact, 5 no contacts app. Titles and messages read selectedNumber and selectedName
	 * when the dialog is built, so those must be set first.
	 */
	protected final void showDialog(int dialogId) {
				
		switch(dialogId)
		{
		   case 0:
			   
			   new AlertDialog.Builder(getActivity())
				.setTitle(PhoneNumberUtils.formatNumber(this.selectedNumber))
				.setCancelable(true)
				.setPositiveButton("Add contact",
						new AddContactListener(this))
				.setNegativeButton("Dial",
						new DialNumberListener(this))				
				.show();						
			   
			   break;
			   
		   case 1:
				
				AlertDialog.Builder inputAlert = new AlertDialog.Builder(getActivity());

				// The field is handed to ContactNameConfirmListener, which reads its text only
				// once Ok is pressed.
				final EditText userInput = new EditText(getActivity());
				
				inputAlert.setView(userInput);
				
				inputAlert.setTitle("Enter Contact Name");

				inputAlert.setPositiveButton("Ok", new ContactNameConfirmListener(this,userInput));

								
				inputAlert.show();
		  
				break;
		  
		   case 2:
			   
			   AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

				alert.setTitle("Are you sure you want to clear the recent call log?");

				alert.setPositiveButton("Ok", new ClearCallLogListener(this));

				alert.setNegativeButton("Cancel", new ClearCallLogCancelListener(this));
				
				alert.show();			   
			   
			   break;
			   
		   case 3:
			   
			   AlertDialog.Builder editAlert = new AlertDialog.Builder(getActivity());		
			   
			   editAlert.setMessage(PhoneNumberUtils.formatNumber(this.selectedNumber));

				editAlert.setTitle(this.selectedName)						
						.setCancelable(true)
						.setPositiveButton("Edit contact",
								new EditContactListener(this))
						.setNegativeButton("Dial",
								new DialNumberCancelListener(this))				
						.show();		   
			   
			   break;
			   
		   case 4:
			   
			   new AlertDialog.Builder(getActivity())
				.setTitle(PhoneNumberUtils.formatNumber(this.selectedNumber))
				.setCancelable(true)
				.setPositiveButton("Create contact",
						new CreateContactListener(this))
				.setNegativeButton("Update contact",
						new UpdateContactListener(this))				
				.show();						
			   
			   break;
			   
		   case 5:
			   
			   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setMessage("No contact manager app found, please install a contact manager app to update contacts");
				builder.setTitle("Cannot edit contact");
				builder.setCancelable(true);
				builder.setPositiveButton("Ok", new CannotEditContactListener(this));
				builder.show();				
			   
		   default:
			   break;
		}
		
	}
	
	/**
	 * Stores the trimmed input in both branches, so "  Home  " becomes "Home". Without
	 * WRITE_CONTACTS it asks for it under code 2014 and the save runs later from
	 * onRequestPermissionsResult; with it, the save runs now.
	 */
	public final void onContactNameEntered(EditText userInput) 

	{		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) 
		{			
			this.selectedName = userInput.getText().toString().trim();
			
			// Contacts permission has not been granted.
			requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, 2014);
			return;
		}					
					
		this.selectedName = userInput.getText().toString().trim();
		saveContactName();				
	}

	
	 /**
	  * Runs ContactSaveTask with the name then the number, only for a non-empty name; input of
	  * only spaces trims to "" and saves nothing. On completion CallLogRefreshCallback writes the
	  * name into the call log and reloads the list.
	  */
	 private void saveContactName() {		
		 
		 ContactSaveTask csTask = new ContactSaveTask(getActivity(),new CallLogRefreshCallback(this));
			if(selectedName != null)
			{
				if(selectedName.length() > 0)
					csTask.execute(new String[]{selectedName,selectedNumber});	
			}	
	}

	/**
	 * Places the call to number and keeps it for the 2004 grant branch. A null number does nothing.
	 */
	void callNumber(String number) {

		if(number != null)
		{
			this.pendingNumber = number;
			
			PhoneCaller.placeCall(getActivity(), number);
		}
	}
	
	@Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Code 100 is the contact picker started by UpdateContactListener; the picked contact is
		// then opened for editing under code 101. If the picker returns no row, selectedName stays
		// as it was and no editor opens.
		if(requestCode == 100 && resultCode == Activity.RESULT_OK)
    	{
			Uri uri = data.getData();
			
			Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
			// The picked contact's name is what the log shows once the editor returns (101)
			if (cursor != null && cursor.moveToFirst())
				selectedName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			
			openContactEditor(cursor,selectedNumber);
    	}
    	 
    	else if(requestCode == 101)
    	{
    		// On RESULT_OK the name kept from the pick goes with selectedNumber to
    		// CallLogDatabase.updateCallName; any other result changes nothing.
    		if(resultCode == Activity.RESULT_OK)
    			CallLogDatabase.updateCallName(selectedNumber, selectedName);
    	}
    }
	
	/**
	 * Reads the first row's _ID, stored as text and parsed to a long, and closes the cursor
	 * whatever happens. Only a positive id opens ACTION_EDIT on that contact with the number in
	 * the "phone" extra; an empty cursor leaves id at 0 and starts nothing. The result is true in
	 * every case.
	 */
	private boolean openContactEditor(Cursor cursor, String number) {
	    long id = 0;
	    try {
	      if (cursor != null && cursor.moveToFirst()) {
	        int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
	        id = Long.valueOf(cursor.getString(idIndex));
	      }
	    } finally {
	      if (cursor != null) cursor.close();
	    }
	    if (id > 0) {
	      Intent editContactIntent = new Intent(
	          Intent.ACTION_EDIT);
	      Uri contactUri = ContentUris.withAppendedId(
	          ContactsContract.Contacts.CONTENT_URI, id);
	      editContactIntent.setData(contactUri);
	      editContactIntent.putExtra("phone", number);
	      startActivityForResult(editContactIntent,101);
	    }
	    return true;
	  }
	
	/**
	 * Only the first grant result is checked; an interrupted request (no results) grants nothing. 2001
	 * reloads the log, 2004 calls pendingNumber again and 2014 saves the entered name.
	 */
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {  
		if(grantResults.length == 0) return;
		if(requestCode == 2001 && grantResults[0] == PackageManager.PERMISSION_GRANTED)		
		{
			reloadCallLog();
			return;
		}
		else if(requestCode == 2004 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			callNumber(pendingNumber);
			return;
		}
		else if(requestCode == 2014 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			saveContactName();
		}
		
       }

	/**
	 * The activity's 2001/2004 permission results, which it passes to the current page.
	 */
	@Override
	public final void onPermissionResult(int requestCode, int grantResult) {
		// Wraps the single result in an array; permissions goes in as null, as
		// onRequestPermissionsResult reads only grantResults.
		onRequestPermissionsResult(requestCode, null, new int[]{grantResult});
	}

}

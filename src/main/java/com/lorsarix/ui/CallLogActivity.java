package com.lorsarix.ui;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lorsarix.R;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.CallLogDatabase;
import com.lorsarix.utilities.ContactSaveTask;
import com.lorsarix.utilities.PhoneCaller;
import com.lorsarix.utilities.contacts.ContactUtils;

import java.util.ArrayList;

/**
 * Tab that lists the call log and offers dial, add-contact, edit-contact and clear actions through
 * dialogs.
 */
public class CallLogActivity extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView callLogList = null;
	private Button clearButton = null;
	private SimpleCursorAdapter callLogAdapter = null;
	public CallLogDatabase callLogManager = null;
	Cursor contactsCursor = null;
	Handler handler = new Handler();
	private ActivityTracker activityTracker = ActivityTracker.getInstance();
	public String selectedNumber = "";
	public String selectedName = "";

	/**
	 * These lists are static and onCreateView appends two entries to each one, so every view
	 * creation adds two more entries to each list.
	 */
	public static ArrayList tabIdsGeneric = new ArrayList();;
	public static ArrayList tabIdsPressed = new ArrayList();;
	public static ArrayList tabIdsNormal = new ArrayList();;

	/**
	 * Posted through handler; onDestroy removes it, so it must stay the same instance for the
	 * whole life of the fragment.
	 */
	Runnable refreshTask = () -> loadCallLog(true);

	/**
	 * Open the contact editor for the contact that has the
	 * number in it.
	 * @param cur - Cursor containing a list of contacts having the number.
	 * @param number - number in said list of contacts.
	 * @return boolean whether the action of attemting to open a contact was attempted.
	 */
	private boolean openContactEditor(Cursor cur, String number) {
		// Stays 0 when the cursor is null or empty, and then no editor is started.
		long contactId = 0;

		try {
			if (cur != null && cur.moveToFirst()) {
				// read the id of the contact matching the cursor
				// we're on.
				String idString = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				contactId = Long.valueOf(idString);
			}
		} finally {
			// always close the cursor so that it doesnt
			// leak.
			if (cur != null) cur.close();
		}

		// Only a positive id opens the editor. The method returns true whether or not the editor
		// was started.
		if (contactId > 0) {
			Intent intent = new Intent(Intent.ACTION_EDIT);
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			intent.setData(uri);
			intent.putExtra("phone", number);
			// Request code 101 is matched in onActivityResult, which then stores selectedName
			// against selectedNumber in the call log.
			startActivityForResult(intent, 101);
		}

		return true;
	}

	/**
	 * Show one of the call log's dialogs.
	 * @param whichDialog - int specifying which dialog to show
	 */
	protected final void showOptionsDialog(int whichDialog) {
		// Dialog codes: 0 is an unnamed row, 1 asks for a name, 2 confirms clearing, 3 is a named
		// row and 4 chooses between creating and updating a contact. Any other value shows
		// nothing.
		switch (whichDialog) {
		case 0: {
			new AlertDialog.Builder(getActivity()).setTitle(PhoneNumberUtils.formatNumber(selectedNumber)).setCancelable(true)
			.setPositiveButton("Add contact", (dialog, which) -> showOptionsDialog(4))
			.setNegativeButton("Dial", (dialog, which) -> PhoneCaller.placeCall(getActivity(), selectedNumber))
			.show();
			break;
		}

		case 1: {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			EditText nameInput = new EditText(getActivity());
			builder.setView(nameInput);
			builder.setTitle("Enter Contact Name");
			builder.setPositiveButton("Ok", (dialog, which) -> {
				selectedName = nameInput.getText().toString().trim();
				if (selectedName.length() > 0)
					new ContactSaveTask(getActivity(), () -> {
						CallLogDatabase.updateCallName(selectedNumber, selectedName);
						handler.post(refreshTask);
					}).execute(new String[]{selectedName, selectedNumber});
			});
			builder.show();
			break;
		}

		case 3: {
			new AlertDialog.Builder(getActivity()).setTitle(selectedName).setMessage(PhoneNumberUtils.formatNumber(selectedNumber)).setCancelable(true)
			.setPositiveButton("Edit contact", (dialog, which) -> ContactUtils.editContact(getActivity(), selectedNumber))
			.setNegativeButton("Dial", (dialog, which) -> PhoneCaller.placeCall(getActivity(), selectedNumber))
			.show();
			break;
		}

		case 4:
			new AlertDialog.Builder(getActivity())
			.setTitle(PhoneNumberUtils.formatNumber(selectedNumber)).setCancelable(true)
			.setPositiveButton("Create contact", (dialog, which) -> showOptionsDialog(1))
			.setNegativeButton("Update contact", (dialog, which) -> startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 100))
			.show();
			break;

		// Case 1 wraps its builder in braces, so this second local named builder compiles in the
		// same switch.
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Are you sure you want to clear the recent call log?");
			builder.setPositiveButton("Ok", (dialog, which) -> {
				CallLogDatabase.clearCallLog();
				handler.post(refreshTask);
			});
			builder.setNegativeButton("Cancel", (dialog, which) -> { });
			builder.show();
			break;

		default:
			break;
		}
	}

	/**
	 * Load the data for the call log list.
	 * @param loadNow - boolean flag whether the call log should be queried now
	 * rather than starting the list without a cursor.
	 */
	public final void loadCallLog(boolean loadNow) {
		// Column names are matched to the view id array by position, so both arrays must keep the
		// same order and length.
		String fields[] = {"time", "type", "name", "number", "direction", "duration"};

		FragmentActivity hostingActivity = getActivity();
		Cursor callCursor = null;

		// With false the adapter starts without a cursor, and onResume supplies one through
		// changeCursor.
		if (loadNow) {
			callCursor = CallLogDatabase.getRecentCalls();
		}

		callLogAdapter = new SimpleCursorAdapter(hostingActivity, R.layout.call_log_manager_item, callCursor,
				fields, new int[] {R.id.callLogEntryTime,
				R.id.callLogEntryType, R.id.callLogEntryName, R.id.callLogEntryNumber, R.id.callLogEntryDirection, R.id.callLogEntryDuration}, 0);

		callLogList.setAdapter(callLogAdapter);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request 100 the returned data URI is queried, and openContactEditor opens the first
		// matching contact for selectedNumber.
		if (requestCode == 100) {
			if (resultCode == getActivity().RESULT_OK) {
				Uri contactData = data.getData();
				Cursor phonesCursor = getActivity().getContentResolver().query(contactData, null, null, null, null);

				openContactEditor(phonesCursor, selectedNumber);
			}
		}

		// The name is written back only when the editor reports RESULT_OK.
		if (requestCode == 101) {
			if (resultCode == getActivity().RESULT_OK) {
				CallLogDatabase.updateCallName(selectedNumber, selectedName);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Only the clear button registers this listener, so any click here means a request to
		// clear the log.
		showOptionsDialog(2);
	}

	/**
	 * Called on the inflation of the Activity's graphical layout.
	 *
	 * @param savedInstanceState Bundle containing state from savedInstanceState.
	 */
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.call_log_manager, container, false);


		// keep track of this activity.
		activityTracker.trackActivity(getActivity());

		// callLogManager must be set before onResume, which reads its cursor.
		callLogManager = CallLogDatabase.getInstance(getActivity());

		// get the list view in the layout view
		// and use it to show the list of
		// calls
		callLogList = (ListView) view.findViewById(R.id.callLogList);
		callLogList.setOnItemClickListener(this);

		clearButton = (Button) view.findViewById(R.id.callLogClear);
		clearButton.setOnClickListener(this);

		tabIdsGeneric.add(String.valueOf(R.drawable.jog_tab_left_generic));
		tabIdsGeneric.add(String.valueOf(R.drawable.jog_tab_right_normal));
		tabIdsNormal.add(String.valueOf(R.drawable.jog_tab_left_normal));
		tabIdsNormal.add(String.valueOf(R.drawable.jog_tab_right_pressed));
		tabIdsPressed.add(String.valueOf(R.drawable.jog_tab_left_pressed));
		tabIdsPressed.add(String.valueOf(R.drawable.jog_tab_target_gray));

		// set up the call log list's adapter
		loadCallLog(false);

		return view;
	}

	/**
	 * Cleanup our cursor and handlers.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// no longer need to be notified of activity statusus
		activityTracker.untrackActivity(getActivity());

		// cleanup call cursor
		try {
			// A failure while closing is caught and ignored, so the rest of the teardown still
			// runs.
			if (contactsCursor != null) {
				contactsCursor.close();
			}
			// changeCursor closes the adapter's call log cursor.
			callLogAdapter.changeCursor(null);
		} catch (Throwable t) {    
			getString(R.string.app_name);
		}

		// Clearing handler tells onResume to create a fresh Handler.
		if (handler != null) {
			handler.removeCallbacks(refreshTask);
			handler = null;
		}
	}

	/**
	 * Click event for the call log items
	 * @param parent the list holding the call log items
	 * @param view the clicked call log row
	 * @param position the position of the clicked row
	 * @param identifier the row id of the clicked row
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long identifier) {
		try {
			// Walks a fixed row layout. Child 1 of the row holds a RelativeLayout whose child 0 is
			// the name, and a LinearLayout whose child 1 is the number. Any layout change breaks
			// these casts, and the catch below then ignores the click.
			LinearLayout innerChild = (LinearLayout)view;
			innerChild = (LinearLayout)innerChild.getChildAt(1);
			final RelativeLayout upperLay = (RelativeLayout)innerChild.getChildAt(0);
			innerChild = (LinearLayout)innerChild.getChildAt(1);
			TextView phoneView = (TextView)innerChild.getChildAt(1);
			TextView nameView = (TextView)upperLay.getChildAt(0);

			String name;

			if (nameView == null) {
				name = "Unknown";
			} else {
				name = nameView.getText().toString();
			}

			String phone = phoneView.getText().toString();

			if (phone != null) {
				selectedNumber = phone;

				// show a dialog with options to either dial or add a contact
				if (name != null && !name.equalsIgnoreCase("") && !name.equalsIgnoreCase("Unknown")) {
					selectedName = name;
					showOptionsDialog(3);
				} else {
					selectedName = null;					
					showOptionsDialog(0);
				}
			}
		} catch (Throwable t) {    
			getString(R.string.app_name);
		}
	}

	/**
	 * Refresh the cursors and the call log list when resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (handler == null) {
			handler = new Handler();
		}

		// close old cursor
		try {
			// contactsCursor comes from ContactUtils.queryContacts and is closed only here and in onDestroy.
			// The adapter receives a separate cursor from callLogManager.
			if (contactsCursor != null) {
				contactsCursor.close();
			}
		} catch (Throwable t) {    
			getString(R.string.app_name);
		}

		contactsCursor = ContactUtils.queryContacts(getActivity(), false);		
		// changeCursor closes the adapter's previous cursor, so a resume does not leave the old
		// one open.
		callLogAdapter.changeCursor(CallLogDatabase.getRecentCalls());
	}
}

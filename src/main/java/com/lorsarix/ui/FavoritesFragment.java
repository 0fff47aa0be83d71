/*
 * Shows starred contacts that have a phone number, filtered live by a search box and gated on the
 * READ_CONTACTS permission. onCreateView builds the list and a FavoritesListAdapter whose filter
 * reuses queryFavorites. onResume and a granted permission result refill the adapter through
 * reloadFavorites, and updateContactsVisibility swaps the list with the permission prompt. Tapping
 * a row expands its action panel and wires call, message and edit buttons to listeners that hold
 * this fragment and the row. selectedName and expandedPanel are shared with the adapter, which
 * collapses the panel of any bound row whose name differs from the selected one.
 */
package com.lorsarix.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsarix.R;
import com.google.android.gms.analytics.HitBuilders;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.utilities.PhoneCaller;
import com.lorsarix.utilities.PermissionResultListener;

public final class FavoritesFragment
extends Fragment
implements AdapterView.OnItemClickListener, PermissionResultListener {

	ListView listView = null;
	FavoritesListAdapter adapter = null;
	
	private SharedPreferences preferences = null;

	/**
	 * Last number given to callNumber, kept so the call can be retried when a granted result for
	 * code 2004 arrives.
	 */
	private String pendingNumber = "";
	
	String selectedName = null;
	View expandedPanel;
	
	/**
	 * Built with the fragment, but it dereferences adapter and listView, which onCreateView
	 * assigns before attaching it to the search box.
	 */
	private TextWatcher filterWatcher = new FilterTextWatcher(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Analytics are optional: the hit is sent only when the service holds a tracker.
		if (LorsaRixService.tracker != null) {
			LorsaRixService.tracker.setScreenName("FavoritesActivity");
			LorsaRixService.tracker.send(new HitBuilders.EventBuilder()
			.setCategory("Screen")
			.setAction("On Create View")
			.setLabel("Enter")
			.setValue(1L)
			.build());
		}
		
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.favorites_fragment, container, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		listView = (ListView)view.findViewById(R.id.favorites_list);
		listView.setOnItemClickListener(this);

		listView.setFastScrollEnabled(true);
		
		// Set up our adapter
		String[] favoriteCols = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID };
		// Column i binds to view id i, so the display name goes to contact_name and _ID to
		// contact_id. The adapter treats index 1 as the contact id for photo loading, so this
		// order matters.
		int[] layoutIds = new int[] { R.id.contact_name, R.id.contact_id };
		
		adapter = new FavoritesListAdapter(this, getActivity(), R.layout.favorites_list_item
		, favoriteCols, layoutIds);

		// Typed text becomes a LIKE pattern that matches anywhere in the name. For example, "an"
		// gives "%an%". It is passed as a selection argument rather than spliced into the SQL.
		adapter.setFilterQueryProvider(constraint -> queryFavorites(ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", new String[] { "%" + constraint + "%" }));
		listView.setAdapter(adapter);
		((EditText) view.findViewById(R.id.search_box)).addTextChangedListener(filterWatcher);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final View v = getView();
		// Checks against this fragment's own view, which exists by now; onResume repeats the check
		// through the activity.
		if (v != null) updateContactsVisibility(v.findViewById(R.id.contacts_permission_view));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requeries on every resume. Without permission the adapter gets a null cursor and the
		// list is empty.
		reloadFavorites();
		
		// Show the favorites list or the permission request, depending on the permission state
		if (getActivity() != null) updateContactsVisibility(getActivity().findViewById(R.id.contacts_permission_view));
	}
	
	
	
	/**
	 * Does nothing when detached or when the prompt view is missing. Otherwise, if READ_CONTACTS
	 * is not granted it hides the list and shows a clickable prompt, and if it is granted it does
	 * the reverse.
	 */
	private void updateContactsVisibility(View viewFavoritesPermission) {
		int permissionState = PackageManager.PERMISSION_DENIED;
		Context c = getActivity();
		
		if (c != null && viewFavoritesPermission != null) {
			permissionState = ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS);
			if (permissionState != PackageManager.PERMISSION_GRANTED) {
				listView.setVisibility(View.GONE);
				viewFavoritesPermission.setVisibility(View.VISIBLE);
				
				viewFavoritesPermission.setOnClickListener(new FavoritesPermissionClickListener(this));
			}
			else {
				if (listView != null) listView.setVisibility(View.VISIBLE);
				viewFavoritesPermission.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Passes null to changeCursor when detached or without permission, and the adapter then resets
	 * its column indices to -1. The extra selection "1" is always true, so every starred contact
	 * with a number is returned.
	 */
	private void reloadFavorites() {
		Cursor favoritesCursor = null;

		Context c = getActivity();
		int permissionState = PackageManager.PERMISSION_DENIED;
		
		if (c != null) permissionState = ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS);
		
		if (c != null && permissionState == PackageManager.PERMISSION_GRANTED) {
			favoritesCursor = queryFavorites("1", null);
		}
		
		adapter.changeCursor(favoritesCursor);
	}

	/** Starred contacts with a number that also match the extra selection. */
	private Cursor queryFavorites(String extraSelection, String[] selectionArgs) {
			// Sorting by display name matters because the adapter builds an AlphabetIndexer on
			// DISPLAY_NAME for fast scroll, and that indexer needs rows in that order.
			// extraSelection is ANDed in, so it must be a valid SQL condition.
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			String[] favoriteCols = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
			
			return getActivity().getContentResolver().query(uri, favoriteCols
					, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '" + 1 + "' AND " + ContactsContract.Contacts.STARRED + " = '" + 1 + "' AND " + extraSelection
					, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}

	/**
	 * Returns every column of the contact row whose _ID equals contactId.
	 */
	Cursor queryContacts(String contactId) {
		final Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
	    final String selection = ContactsContract.Contacts._ID + " = '"
	    		                 + contactId
	    		                 + "'";
	    return getActivity().getContentResolver().query(contactUri, null, selection, null, null);
	}

	/**
	 * The number is saved before dialing so onPermissionResult can retry it. A null number is
	 * ignored and leaves the previous pending number in place.
	 */
	void callNumber(String phoneNumber) {
		if (phoneNumber != null) {
			pendingNumber = phoneNumber;
			PhoneCaller.placeCall(getActivity(), phoneNumber);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Toggles the row's action panel. Opening a panel records the row's name and collapses the
		// previously tracked panel. Closing one leaves selectedName and expandedPanel unchanged.
		final View vExpanded = view.findViewById(R.id.contact_actions_panel);
		if (vExpanded != null) {
			if(vExpanded.getVisibility()  == View.GONE) {
				vExpanded.setVisibility(View.VISIBLE);
				// Remember the name of the selected contact
				selectedName = ((TextView)view.findViewById(R.id.contact_name)).getText().toString();
				// Compared by identity: if a reused row hands back the same panel, hiding it here
				// would undo the show just done.
				if(expandedPanel != null && expandedPanel != vExpanded) {
					expandedPanel.setVisibility(View.GONE);
					expandedPanel = null;
				}
				
				expandedPanel = vExpanded;
				// Grows from zero to full size around the panel's own centre (pivot 0.5, 0.5) over
				// 300 ms.
				ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
				animation.setDuration(300); 
				animation.setInterpolator(new AccelerateInterpolator()); // The animation starts slowly and then speeds up
	
				// Play the zoom in animation
				vExpanded.startAnimation(animation);
				
				final View vCall = vExpanded.findViewById(R.id.call_button);
				if(vCall != null) {
					// Listeners are replaced on every expand, and each receives the tapped row
					// view along with this fragment.
					vCall.setOnClickListener(new FavoriteCallClickListener(this, view));
				}
				
				final View vMessage = vExpanded.findViewById(R.id.message_button);
				if(vMessage != null) {
					vMessage.setOnClickListener(new FavoriteMessageClickListener(this, view));
				}
				
				final View vEdit = vExpanded.findViewById(R.id.edit_contact_button);
				if(vEdit != null) {
					vEdit.setOnClickListener(new FavoriteEditClickListener(this, view));
				}
			}
			else {
				vExpanded.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPermissionResult(int requestCode, int grantResult) {
		// 2004: retry the last call; 2001: show the favorites list
		if (requestCode == 2004) {
			// Retries with the number saved by callNumber; it is the empty string if no call was
			// attempted.
			if (grantResult == PackageManager.PERMISSION_GRANTED) callNumber(pendingNumber);
		}
		else if (requestCode == 2001) {
			if (grantResult == PackageManager.PERMISSION_GRANTED) {
				// Looked up through the activity, so the fragment must still be attached when this
				// result arrives.
				View vPermission = getActivity().findViewById(R.id.contacts_permission_view);
				
				// If the permission demand is still there, hide it
				if (vPermission != null) vPermission.setVisibility(View.GONE);
				
				// Show list of favorites
				listView.setVisibility(View.VISIBLE);
				reloadFavorites();
			}
		}
	}
}

/*
 * Shows the list of SMS threads and keeps it current. Thread cursors come from
 * SmsDatabase.getThreads for the saved server email. They are posted to the list view and then,
 * through showCursor, to the UI thread, where UpdateCursorRunnable either builds the
 * ThreadCursorAdapter or swaps its cursor. While the fragment is resumed and conversations are not
 * disabled, it is registered with Application as an SMS listener, and handleMessage stores
 * incoming messages, toggles visibility or reloads the list. A tap opens the conversation beside
 * the list when the sliding pane is visible, or in SMSConversationActivity otherwise; a long tap
 * offers delete or open.
 */
package com.lorsarix.sms;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsarix.R;
import com.lorsarix.Application;
import com.lorsarix.ui.SwipeTabsActivity;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;

public final class ConversationListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Refreshable, HandleMessageCallback {
	public static ConversationListFragment instance;
	/**
	 * Null until UpdateCursorRunnable creates it. onPause sets it back to null, so the next cursor
	 * builds a fresh adapter and registers a new observer.
	 */
	ThreadCursorAdapter adapter;
	ListView listView;
	/**
	 * Read from the server_email_address preference in onCreateView. It scopes every thread query
	 * and is stored with each received message.
	 */
	String serverEmail;
	View emptyView;
	private SharedPreferences prefs;
	private String ringtoNumber;
	private View disabledView;
	/**
	 * Row last highlighted in the two-pane layout. clearSelection restores its colours before
	 * another row is highlighted.
	 */
	private View selectedView;
	private ActivityTracker activityTracker = ActivityTracker.getInstance();

	public ConversationListFragment() {
		// prefs stays null until onCreateView loads the default shared preferences.
		this.prefs = null;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.conversation_list_fragment, container, false);
		// Attached here and detached again in onStop().
		this.activityTracker.trackActivity(this.getActivity());
		this.listView = (ListView) root.findViewById(R.id.conversationList);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		this.serverEmail = this.prefs.getString("server_email_address", "");
		this.ringtoNumber = this.prefs.getString("ringto_number", "");
		this.emptyView = root.findViewById(R.id.smsHiddenView);
		this.disabledView = root.findViewById(R.id.conversationsDisabledView);
		this.listView.setOnItemClickListener(this);
		this.listView.setOnItemLongClickListener(this);
		return root;
	}

	@Override
	public final void onResume() {
		super.onResume();
		// When the conversationsDisabledKey preference is set (default false), only the disabled
		// view shows. In that branch no SMS listener is registered and no threads are loaded.
		if (PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getBoolean(this.getString(R.string.conversationsDisabledKey), false)) {
			this.disabledView.setVisibility(View.VISIBLE);
			this.emptyView.setVisibility(View.GONE);
			this.listView.setVisibility(View.GONE);
		} else {
			this.emptyView.setVisibility(View.GONE);
			this.disabledView.setVisibility(View.GONE);
			this.listView.setVisibility(View.VISIBLE);
			// Registers for SMS broadcasts. onPause() removes it again and drops the adapter.
			Application.getInstance().addSmsListener(this);

			// Cancels the notification with id 1001. A failure is printed and does not stop the
			// reload below.
			try {
				((NotificationManager) this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001);
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.reloadConversations();
		}
	}

	public final void refreshConversations() {
		this.reloadConversations();
	}

	/**
	 * The thread query runs on the calling thread. Only the cursor hand-off is posted to the list
	 * view, and from there showCursor moves it to the UI thread.
	 */
	private void reloadConversations() {
		Cursor cursor = this.loadThreads();
		this.listView.post(new ReloadCursorRunnable(this, cursor));
	}

	@Override
	public final void onStop() {
		super.onStop();
		this.activityTracker.untrackActivity(this.getActivity());
	}

	/**
	 * Each call registers a new ConversationDataObserver on the given adapter, so every change
	 * notification ends in a list invalidate on the UI thread.
	 */
	public final void setConversationAdapter(BaseAdapter conversationAdapter) {
		conversationAdapter.registerDataSetObserver(new ConversationDataObserver(this));
		this.listView.setAdapter(conversationAdapter);
	}

	/**
	 * Call only while the fragment is attached, since the runnable is queued through
	 * getActivity().
	 */
	final void showCursor(Cursor cursor) {
		this.getActivity().runOnUiThread(new UpdateCursorRunnable(this, cursor));
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Dropping the adapter makes UpdateCursorRunnable create a new one on the next resume
		// instead of calling changeCursor on the old one.
		this.adapter = null;
		Application.getInstance().removeSmsListener(this);
	}

	@Override
	public final boolean handleMessage(Message message) {
		boolean handled = true;
		Bundle data = message.getData();
		if (data != null) {
			if (data.getString("MESSAGE_TYPE") != null && data.getString("MESSAGE_TYPE").equalsIgnoreCase("SMS_MESSAGE")) {
				String number = data.getString("CONTACT_NUMBER");
				String text = data.getString("SMS_MESSAGE");
				long timestamp = data.getLong("SMS_TIMESTAMP");
				boolean isRead = data.getBoolean("MESSAGE_IS_READ");
				String messageId = data.getString("MESSAGE_ID");
				String mmsFileName = data.getString("MMS_FILE_NAME");
				// Stores the message as received, tagged with the serverEmail and ringtoNumber
				// preferences, before the threads are reloaded so the new row includes it.
				SmsDatabase.insertMessage(this.getActivity(), number, text, timestamp, "MESSAGE_DIRECTION_RECEIVE", isRead, true, messageId, false, this.serverEmail, this.ringtoNumber, mmsFileName);
				Cursor threads = this.loadThreads();
				this.showCursor(threads);
				// If the side pane holds a conversation fragment, the sender's number is passed to
				// its onSmsSent.
				if (this.getActivity() != null && this.getActivity() instanceof SwipeTabsActivity) {
					SMSConversationFragment conversationFragment = (SMSConversationFragment) ((SwipeTabsActivity) this.getActivity()).getSupportFragmentManager().findFragmentById(R.id.slidingFragmentContainer);
					if (conversationFragment != null) {
						conversationFragment.onSmsSent(number);
					}
				}
			} else if (data.getString("MESSAGE_TYPE") != null && data.getString("MESSAGE_TYPE").equalsIgnoreCase("update_ui")) {
				// update_ui toggles the list by SHOW_SMS. It runs only while the views exist and
				// getActivity() is non-null.
				if (this.emptyView != null && this.listView != null && this.getActivity() != null) {
					this.getActivity().runOnUiThread(new ShowSmsToggleRunnable(this, data));
				}
			} else {
				// Any type other than CLEAR_SMS, including a null type, is reported as unhandled.
				if (data.getString("MESSAGE_TYPE") == null || !data.getString("MESSAGE_TYPE").equalsIgnoreCase("CLEAR_SMS")) {
					return false;
				}

				Cursor threads = this.loadThreads();
				// Posted through the list view, like reloadConversations, so the cursor reaches
				// showCursor after pending list work.
				this.listView.post(new ClearSmsCursorRunnable(this, threads));
			}
		} else {
			handled = false;
		}

		return handled;
	}

	/**
	 * Depends on serverEmail, so it must run after onCreateView has read the preferences.
	 */
	private Cursor loadThreads() {
		return SmsDatabase.getThreads(this.getActivity(), this.serverEmail);
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A row without a ThreadViewHolder tag keeps the empty number, which still goes to the
		// contact lookup and the dialog.
		String number = "";
		if (view.getTag() != null && view.getTag() instanceof ThreadViewHolder) {
			number = ((ThreadViewHolder) view.getTag()).number;
		}

		ContactRecord contact = ContactUtils.lookupContactByNumber(this.getActivity(), number);
		// Label example: a contact named Sam at 5551234 gives "Sam (5551234)"; with no contact or
		// no lookup name it is just "5551234".
		StringBuilder label = new StringBuilder();
		if (contact != null && contact.getLookupName() != null) {
			label.append(contact.getLookupName());
			label.append(" (");
			label.append(number);
			label.append(")");
		} else {
			label.append(number);
		}

		String description = label.toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle("What would you like to do to this converation?");
		builder.setMessage(description);
		// Delete opens a second confirmation dialog. Open/View passes the row's parent, view,
		// position and id to AdapterItemClickListener.
		builder.setCancelable(true).setPositiveButton("Delete", new DeleteConfirmListener(this, description, number));
		builder.setNegativeButton("Open/View", new AdapterItemClickListener(this, parent, view, position, id));
		builder.show();
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String number = "";
		if (view.getTag() != null && view.getTag() instanceof ThreadViewHolder) {
			number = ((ThreadViewHolder) view.getTag()).number;
		}

		View conversationPane = this.getActivity().findViewById(R.id.slidingFragmentContainer);
		boolean handled = false;
		// In two-pane layouts the conversation opens beside the list instead of in a new activity.
		if (conversationPane != null) {
			// The pane must also be visible. A pane that is present but hidden falls through to
			// starting SMSConversationActivity.
			if (conversationPane.getVisibility() == View.VISIBLE) {
				((TextView) view.findViewById(R.id.contact_name)).setTypeface(null, Typeface.NORMAL);
				((TextView) view.findViewById(R.id.last_message_text)).setTypeface(null, Typeface.NORMAL);
				handled = true;
				// Clears the previous highlight first, so only one row appears selected.
				this.clearSelection();
				view.findViewById(R.id.threadRowBackground).setBackgroundColor(this.getResources().getColor(R.color.selectedThread));
				this.selectedView = view;
				((TextView) view.findViewById(R.id.last_message_text)).setTextColor(Color.parseColor("#FFFFFF"));
				((TextView) view.findViewById(R.id.last_message_time)).setTextColor(Color.parseColor("#FFFFFF"));
				((TextView) view.findViewById(R.id.contact_name)).setTextColor(Color.parseColor("#FFFFFF"));
				SMSConversationFragment conversationFragment = (SMSConversationFragment) this.getActivity().getSupportFragmentManager().findFragmentById(R.id.slidingFragmentContainer);
				if (conversationFragment != null) {
					conversationFragment.refresh();
					conversationFragment.clearReceiveBitmap();
					conversationFragment.showContact(number);
					conversationFragment.loadConversation();
				}
			}
		}

		// Reached when there is no pane or the pane is not visible. The number travels in the
		// CONTACT_NUMBER extra.
		if (!handled) {
			Intent intent = new Intent(this.getActivity(), SMSConversationActivity.class);
			intent.putExtra("CONTACT_NUMBER", number);
			this.startActivity(intent);
		}
	}

	/**
	 * Resets the highlighted row to no background and black text. Does nothing when no row is
	 * highlighted.
	 */
	public final void clearSelection() {
		TextView textView;
		if (this.selectedView != null) {
			this.selectedView.setBackgroundDrawable(null);
			textView = (TextView) this.selectedView.findViewById(R.id.last_message_text);
			textView.setTextColor(Color.parseColor("#000000"));
			textView = (TextView) this.selectedView.findViewById(R.id.last_message_time);
			textView.setTextColor(Color.parseColor("#000000"));
			textView = (TextView) this.selectedView.findViewById(R.id.contact_name);
			textView.setTextColor(Color.parseColor("#000000"));
			this.selectedView = null;
		}
	}

	@Override
	public final void refresh() {
		Cursor cursor = this.loadThreads();
		this.listView.post(new RefreshCursorRunnable(this, cursor));
	}

	// Formats a timestamp such as "Jan 05 03:14 PM".
	static String formatTimestamp(long time) {
		return (String) DateFormat.format("MMM dd hh:mm a", time);
	}
}

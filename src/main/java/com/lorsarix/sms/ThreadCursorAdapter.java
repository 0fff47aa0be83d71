/*
 * Builds conversation list rows from a thread cursor: newView inflates a row and caches its views
 * in a ThreadViewHolder, and bindView fills them for the row's contact_number. Each bind queries
 * contacts for the name and photo. It also queries SmsDatabase, scoped by the fragment's
 * serverEmail, for the draft marker, the failed-message badge and the last message, so every
 * visible row costs several lookups.
 */
package com.lorsarix.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsarix.R;
import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;

import java.util.ArrayList;

/**
 * Adapter for conversation threads. Every row must carry a ThreadViewHolder tag set in newView
 * before bindView reads it.
 */
final class ThreadCursorAdapter extends CursorAdapter {
   private LayoutInflater inflater;
   final ConversationListFragment fragment;

   public ThreadCursorAdapter(ConversationListFragment fragment, Context context, Cursor c) {
      super(context, c);
      this.fragment = fragment;
      // The inflater comes from the fragment's activity, so the fragment must already be attached
      // to an activity when the adapter is built.
      this.inflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   @Override
   public final Object getItem(int position) {
      // Delegates to CursorAdapter, which returns the cursor moved to that position rather than a
      // separate row object.
      return super.getItem(position);
   }

   @Override
   public final void bindView(View view, Context context, Cursor cursor) {
      // The cast relies on newView having set this tag; a row inflated anywhere else would fail
      // here.
      ThreadViewHolder holder = (ThreadViewHolder)view.getTag();
      String number = cursor.getString(cursor.getColumnIndex("contact_number"));
      holder.number = number;
      ContactRecord contact = ContactUtils.lookupContactByNumber(this.fragment.getActivity(), number);
      String name = null;
      if(contact != null) {
         name = contact.getLookupName();
      }

      // The raw number is shown when there is no contact or its lookup name is empty.
      if(name != null && !name.equalsIgnoreCase("")) {
         holder.nameView.setText(name);
      } else {
         // Reads the same contact_number column again, so this shows exactly the number stored in
         // holder.number above.
         holder.nameView.setText(cursor.getString(cursor.getColumnIndex("contact_number")));
      }

      String draft = SmsDatabase.getDraft(context, number, this.fragment.serverEmail);
      if(draft != null && !draft.equalsIgnoreCase("")) {
         // A null or empty draft hides the marker with GONE, which also frees its space in the
         // row.
         holder.draftView.setVisibility(View.VISIBLE);
      } else {
         holder.draftView.setVisibility(View.GONE);
      }

      if(SmsDatabase.hasFailedMessages(context, number, this.fragment.serverEmail)) {
         holder.badgeView.setVisibility(View.VISIBLE);
      } else {
         holder.badgeView.setVisibility(View.GONE);
      }

      // Read status 1 shows plain text and 0 shows bold. Any other value leaves the typeface the
      // recycled view already had.
      if(cursor.getInt(cursor.getColumnIndex("sms_thread_read_status")) == 1) {
         // Body and name change typeface together, so for status 0 or 1 both lines of the row show
         // the same read state.
         holder.bodyView.setTypeface(null, Typeface.NORMAL);
         holder.nameView.setTypeface(null, Typeface.NORMAL);
      } else if(cursor.getInt(cursor.getColumnIndex("sms_thread_read_status")) == 0) {
         holder.bodyView.setTypeface(null, Typeface.BOLD);
         holder.nameView.setTypeface(null, Typeface.BOLD);
      }

      Bitmap photo = null;
      // A failed photo load, such as a non-numeric contact id, ends in the default photo.
      if(contact != null) {
         try {
            photo = ContactUtils.loadContactPhoto(Long.parseLong(contact.getContactId()), this.fragment.getActivity());
         } catch (Exception ignored) {
         }

         if(photo != null) {
            ((ImageView)view.findViewById(R.id.contact_photo)).setImageBitmap(photo);
         } else {
            ((ImageView)view.findViewById(R.id.contact_photo)).setImageBitmap(((BitmapDrawable)this.fragment.getResources().getDrawable(R.drawable.default_contact_photo)).getBitmap());
         }
      } else {
         ((ImageView)view.findViewById(R.id.contact_photo)).setImageBitmap(((BitmapDrawable)this.fragment.getResources().getDrawable(R.drawable.default_contact_photo)).getBitmap());
      }

      // The last message is fetched per row for the same number and account as the draft and badge
      // checks.
      ArrayList<Object> lastMessage = SmsDatabase.getLastMessage(context, number, this.fragment.serverEmail);
      // Index 0 holds the body string and index 1 a Long timestamp. With no last message, body and
      // time keep what the recycled view last showed.
      if(!lastMessage.isEmpty()) {
         holder.bodyView.setText((String)lastMessage.get(0));
         holder.timeView.setText(ConversationListFragment.formatTimestamp((Long)lastMessage.get(1)));
      }

   }

   @Override
   public final View newView(Context context, Cursor cursor, ViewGroup parent) {
      ThreadViewHolder holder = new ThreadViewHolder();
      // Inflated with no parent, then tagged with the holder so bindView can skip repeated
      // findViewById calls.
      View view = this.inflater.inflate(R.layout.conversation_list_item, null);
      // The photo view is not cached, so bindView finds R.id.contact_photo again on every bind.
      holder.bodyView = (TextView)view.findViewById(R.id.last_message_text);
      holder.timeView = (TextView)view.findViewById(R.id.last_message_time);
      holder.nameView = (TextView)view.findViewById(R.id.contact_name);
      holder.draftView = (TextView)view.findViewById(R.id.draft_indicator);
      holder.badgeView = (ImageView)view.findViewById(R.id.badge_icon);
      view.setTag(holder);
      return view;
   }
}

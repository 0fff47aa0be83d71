/*
 * Defers a list item click until a dialog button is pressed. It captures the adapter view, row
 * view, position and id, and on any dialog click forwards them unchanged to the fragment's
 * onItemClick, ignoring which button was pressed.
 */
package com.lorsarix.sms;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

final class AdapterItemClickListener implements DialogInterface.OnClickListener {
   final ConversationListFragment fragment;
   final AdapterView adapterView;
   final View clickedView;
   final int position;
   final long itemId;

   AdapterItemClickListener(
      ConversationListFragment fragment,
      AdapterView adapterView,
      View clickedView,
      int position,
      long itemId
   ) {
      this.fragment = fragment;
      this.adapterView = adapterView;
      this.clickedView = clickedView;
      this.position = position;
      this.itemId = itemId;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.fragment.onItemClick(
         this.adapterView,
         this.clickedView,
         this.position,
         this.itemId
      );
   }
}

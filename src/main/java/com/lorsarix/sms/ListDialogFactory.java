/*
 * Builds a contact picker dialog. It inflates the picker layout with no parent, hands the layout's
 * contact list view to ContactPickerDialog and runs that class's adapter setup. It then adds the
 * layout to the dialog, filling it in both directions. Each call creates a new dialog and content
 * view.
 */
package com.lorsarix.sms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorsarix.R;

public final class ListDialogFactory {
   private Context context;

   public ListDialogFactory(Context context) {
      this.context = context;
   }

   public final ContactPickerDialog createDialog() {
      LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      ContactPickerDialog dialog = new ContactPickerDialog(this.context, R.style.picker_dialog_theme);
      View contentView = inflater.inflate(R.layout.contact_picker_dialog, null);
      // listView is a static field shared by all ContactPickerDialog instances. Each call replaces
      // it, and it is set before initAdapter() runs.
      ContactPickerDialog.listView = (ListView)contentView.findViewById(R.id.contact_list);
      ContactPickerDialog.initAdapter();
      dialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      return dialog;
   }
}

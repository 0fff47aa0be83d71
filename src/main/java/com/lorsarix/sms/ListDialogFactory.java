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
      LayoutInflater li = (LayoutInflater)this.context.getSystemService("layout_inflater");
      ContactPickerDialog dialog = new ContactPickerDialog(this.context, R.style.picker_dialog_theme);
      View listView = li.inflate(R.layout.contact_picker_dialog, null);
      // listView is a static field shared by all ContactPickerDialog instances. Each call replaces
      // it, and it is set before setupList() runs.
      ContactPickerDialog.listView = (ListView)listView.findViewById(R.id.contact_list);
      ContactPickerDialog.initAdapter();
      // -1 is MATCH_PARENT for width and height.
      dialog.addContentView(listView, new ViewGroup.LayoutParams(-1, -1));
      return dialog;
   }
}

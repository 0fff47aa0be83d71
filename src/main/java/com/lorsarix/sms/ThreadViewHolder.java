/*
 * Holds a conversation row's number string and its text and image views as plain public fields,
 * all null until assigned.
 */
package com.lorsarix.sms;

import android.widget.ImageView;
import android.widget.TextView;

public final class ThreadViewHolder {
   public String number;
   public TextView bodyView;
   public TextView timeView;
   public TextView nameView;
   public TextView draftView;
   public ImageView badgeView;
}

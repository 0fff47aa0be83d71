/*
 * Fills call log rows from a cursor by binding the from columns to view ids in the same order,
 * with two positions treated specially. Position 2 holds a display name: it is used to find the
 * contact's photo and to collapse the details panel of rows that are not the selected one.
 * Position 4 holds a call type that only picks an icon. Column indices are resolved against the
 * constructor's cursor and again after every changeCursor.
 */
package com.lorsarix.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lorsarix.R;

import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;

final class CallLogListAdapter
extends ResourceCursorAdapter
implements SectionIndexer {
    private int defaultColumn = -1;
    private SimpleCursorAdapter.ViewBinder viewBinder;
    private SimpleCursorAdapter.CursorToStringConverter stringConverter;
    protected int[] columnIndexes;
    private String[] fromColumns;
    protected int[] viewIds;
    final CallLogFragment host;

    public CallLogListAdapter(CallLogFragment callLogFragment, Context context, int layout, Cursor cursor, String[] columns, int[] ids) {
        super(context, layout, cursor);
        this.viewIds = ids;
        this.fromColumns = columns;
        this.initColumnIndices(columns);
        this.host = callLogFragment;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        for (int i = 0; i < this.viewIds.length; ++i) {
            View boundView = view.findViewById(this.viewIds[i]);
            View photoView = view.findViewById(R.id.contact_photo);
            // Ids missing from the row layout are skipped entirely, including their photo and icon
            // work.
            if (boundView == null) continue;
            String value = cursor.getString(this.columnIndexes[i]);
            if (value == null) {
                value = "";
            } else {
                View detailsView = view.findViewById(R.id.call_details);
                // Details collapse only when the host has an open details view and this row's name
                // differs, ignoring case, from the selected one. The selected row keeps its panel,
                // and a null value skips the check.
                if (this.host.openDetailsView != null && i == 2 && detailsView != null && this.host.selectedDisplayName != null && !value.equalsIgnoreCase(this.host.selectedDisplayName)) {
                    detailsView.setVisibility(View.GONE);
                }
            }
            if (i != 4) {
                if (i == 2) {
                    ImageView imageView = (ImageView)photoView;
                    // The photo is reset to the default first, because adapter rows are reused and
                    // may still show the previous contact's picture.
                    imageView.setImageResource(R.drawable.default_contact_photo);
                    // For example, the name Unknown, in any case, keeps the default photo with no
                    // contact lookup.
                    if (!value.equalsIgnoreCase("Unknown")) {
                        ContactRecord contactRecord = ContactUtils.readContactByName(this.host.getActivity(), value, this.host.cursor);
                        if (contactRecord.getContactId() != null) {
                            try {
                                long contactId = Long.parseLong(contactRecord.getContactId());
                                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                                // Opens the contact's photo stream through the Contacts provider;
                                // any failure, including a non-numeric id, ends in the default
                                // photo.
                                Bitmap photo = BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(this.host.getActivity().getContentResolver(), contactUri));
                                if (photo == null) {
                                    imageView.setImageResource(R.drawable.default_contact_photo);
                                } else {
                                    imageView.setImageBitmap(photo);
                                }
                            }
                            catch (Exception exception) {
                                imageView.setImageResource(R.drawable.default_contact_photo);
                            }
                        }
                    }
                    imageView.setAdjustViewBounds(true);
                    imageView.setMaxHeight(96);
                    imageView.setMaxWidth(96);
                    imageView.setMinimumHeight(70);
                    imageView.setMinimumWidth(70);
                }
            } else {
                ImageView typeIcon = (ImageView)boundView;
                // Each type accepts either its digit code or a value in CallLogFragment's static
                // icon lists, and incoming is tested first. For example, 1 picks the missed icon,
                // while a value matched by none of them leaves the previous icon.
                if (value.equalsIgnoreCase("0") || CallLogFragment.incomingIcons.contains(value)) {
                    typeIcon.setImageResource(R.drawable.call_incoming);
                } else if (value.equalsIgnoreCase("1") || CallLogFragment.missedIcons.contains(value)) {
                    typeIcon.setImageResource(R.drawable.call_missed);
                } else if (value.equalsIgnoreCase("2") || CallLogFragment.outgoingIcons.contains(value)) {
                    typeIcon.setImageResource(R.drawable.call_outgoing);
                }
            }
            // The type column never reaches the generic binding below, so its raw text is not
            // written into the icon.
            if (i == 4) continue;
            // When no binder handles the view, a TextView gets the text and an ImageView takes a
            // numeric value as a resource id or any other value as a URI; other view types throw.
            if (this.viewBinder == null || !this.viewBinder.setViewValue(boundView, cursor, this.columnIndexes[i])) {
                if (boundView instanceof TextView) {
                    ((TextView)boundView).setText(value);
                    continue;
                }
                if (!(boundView instanceof ImageView)) {
                    throw new IllegalStateException(boundView.getClass().getName() + " is not a  view that can be bounds by this SimpleCursorAdapter");
                }
                ImageView imageView = (ImageView)boundView;
                try {
                    imageView.setImageResource(Integer.parseInt(value));
                }
                catch (NumberFormatException numberFormatException) {
                    imageView.setImageURI(Uri.parse(value));
                }
            }
        }
    }

    @Override
    public final CharSequence convertToString(Cursor cursor) {
        SimpleCursorAdapter.CursorToStringConverter cursorToStringConverter = this.stringConverter;
        if (cursorToStringConverter != null) {
            return cursorToStringConverter.convertToString(cursor);
        }
        int column = this.defaultColumn;
        if (column >= 0) {
            return cursor.getString(column);
        }
        return super.convertToString(cursor);
    }

    private void initColumnIndices(String[] columns) {
        int length = columns.length;
        // The array is sized once by the first call and reused; later calls pass the same
        // fromColumns, so its length always fits.
        if (this.columnIndexes == null) {
            this.columnIndexes = new int[length];
        }
        if (this.getCursor() != null) {
            for (int i = 0; i < length; ++i) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a
                // named column, so every cursor must provide all from columns.
                this.columnIndexes[i] = this.getCursor().getColumnIndexOrThrow(columns[i]);
            }
        } else {
            for (int i = 0; i < length; ++i) {
                this.columnIndexes[i] = -1;
            }
        }
    }

    @Override
    public final void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Indices are resolved again for the new cursor, since its column order may differ.
        this.initColumnIndices(this.fromColumns);
    }

    @Override
    public final int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public final int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public final Object[] getSections() {
        return null;
    }
}

/*
 * Binds contact search rows from a cursor and supplies alphabet sections for fast scrolling. Each
 * entry of fromColumns maps to the view id at the same position in viewIds. changeCursor resolves
 * the column indices and rebuilds the AlphabetIndexer from display_name. bindView then uses those
 * indices to fill text or image views, loading a contact photo from the column at position 1. The
 * SectionIndexer methods read the indexer that changeCursor built.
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
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lorsarix.R;

import java.io.InputStream;

final class ContactSearchAdapter
extends ResourceCursorAdapter
implements SectionIndexer {
    private AlphabetIndexer alphabetIndexer;
    /**
     * Column used by convertToString when no converter is set; -1 means fall back to the
     * superclass.
     */
    private int defaultColumn = -1;
    private SimpleCursorAdapter.ViewBinder viewBinder;
    private SimpleCursorAdapter.CursorToStringConverter stringConverter;
    /**
     * Cursor column index for each entry of fromColumns, or -1 when no cursor was present at the
     * last resolve.
     */
    protected int[] columnIndexes;
    private String[] fromColumns;
    protected int[] viewIds;
    final ContactSearchFragment host;

    public ContactSearchAdapter(ContactSearchFragment fragment, Context context, int layout, String[] columns, int[] ids) {
        // The adapter starts with no cursor, so initColumnIndices fills -1 until changeCursor
        // supplies one.
        super(context, layout, null);
        this.viewIds = ids;
        this.fromColumns = columns;
        this.initColumnIndices(columns);
        this.host = fragment;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        for (int i = 0; i < this.viewIds.length; ++i) {
            View boundView = view.findViewById(this.viewIds[i]);
            View photoView = view.findViewById(R.id.contact_photo);
            // Views missing from the row layout are skipped silently.
            if (boundView == null) continue;
            String value = cursor.getString(this.columnIndexes[i]);
            if (value == null) {
                value = "";
            }
            // The value at position 1 is read as the contact id. It is appended to the Contacts
            // URI to open the stored photo stream, and the default drawable is used when there is
            // no photo.
            if (i == 1) {
                Long contactId = Long.valueOf(value);
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(this.host.getActivity().getContentResolver(), contactUri);
                Bitmap photo = input == null ? null : BitmapFactory.decodeStream(input);
                ImageView imageView = (ImageView)photoView;
                if (photo == null) {
                    imageView.setImageResource(R.drawable.default_contact_photo);
                } else {
                    imageView.setImageBitmap(photo);
                }
                // Keeps the photo's aspect ratio while bounding each side between 70 and 96
                // pixels.
                imageView.setAdjustViewBounds(true);
                imageView.setMaxHeight(96);
                imageView.setMaxWidth(96);
                imageView.setMinimumHeight(70);
                imageView.setMinimumWidth(70);
            }
            // A view binder that returns true takes over the binding. Otherwise text views get the
            // string, image views are handled below, and any other view type throws.
            if (this.viewBinder == null || !this.viewBinder.setViewValue(boundView, cursor, this.columnIndexes[i])) {
                if (boundView instanceof TextView) {
                    ((TextView)boundView).setText(value);
                    continue;
                }
                if (!(boundView instanceof ImageView)) {
                    throw new IllegalStateException(boundView.getClass().getName() + " is not a  view that can be bounds by this SimpleCursorAdapter");
                }
                ImageView imageView = (ImageView)boundView;
                // A numeric string is used as a drawable resource id; any other string, such as a
                // content URI, is loaded with setImageURI.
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
        // Precedence is the converter, then the default column, then ResourceCursorAdapter's own
        // conversion.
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
        // The array is allocated once, sized by the first columns array passed in.
        if (this.columnIndexes == null) {
            this.columnIndexes = new int[length];
        }
        if (this.getCursor() != null) {
            for (int i = 0; i < length; ++i) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a
                // named column.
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
        if (cursor != null) {
            try {
                // The alphabet string gives 27 sections: a leading space, then A to Z. If
                // construction throws, the previous indexer, or null, stays in place.
                this.alphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("display_name"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            }
            catch (Throwable throwable) {
                // the list then has no alphabet sections
            }
        }
        // Re-resolving after every cursor change keeps columnIndexes matched to the new cursor's
        // layout; a null cursor resets them to -1.
        this.initColumnIndices(this.fromColumns);
    }

    @Override
    public final int getPositionForSection(int section) {
        try {
            // Any failure, including a null indexer before the first cursor, maps to position 0,
            // the top of the list.
            return this.alphabetIndexer.getPositionForSection(section);
        }
        catch (Throwable throwable) {
            return 0;
        }
    }

    @Override
    public final int getSectionForPosition(int position) {
        try {
            return this.alphabetIndexer.getSectionForPosition(position);
        }
        catch (Throwable throwable) {
            return 0;
        }
    }

    @Override
    public final Object[] getSections() {
        AlphabetIndexer alphabetIndexer = this.alphabetIndexer;
        if (alphabetIndexer != null) {
            return alphabetIndexer.getSections();
        }
        // Null tells the fast scroller there are no sections.
        return null;
    }
}

/*
 * Fills suggestion rows from a contact cursor: each from column is read by its resolved index and
 * written to the view id at the same position, and the second column is also parsed as a contact
 * id to load the row's photo. The adapter starts with no cursor, so it has no rows and every index
 * is -1 until changeCursor supplies one. changeCursor then rebuilds both the alphabet indexer and
 * the index array, and the SectionIndexer methods read that indexer for fast scrolling.
 */
package com.lorsarix.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lorsarix.R;
import com.lorsarix.utilities.contacts.ContactUtils;

/**
 * Binds each from-column to the view id at the same position. It loads a contact photo from the
 * second column and offers fast-scroll sections on display_name.
 */
final class ContactSuggestionAdapter extends ResourceCursorAdapter implements SectionIndexer {
	final SMSConversationFragment fragment;
	/**
	 * viewIds, fromColumns and columnIndices are parallel arrays: entry i of each describes one
	 * binding, and columnIndices holds the cursor position of fromColumns[i].
	 */
	protected int[] viewIds;
	private String[] fromColumns;
	protected int[] columnIndices;
	private AlphabetIndexer indexer;
	private int sortColumn = -1;

	public ContactSuggestionAdapter(SMSConversationFragment fragment, Context context, int layout, String[] from, int[] to) {
		// No cursor goes to the parent, so resolveColumnIndices below fills every index with -1.
		super(context, layout, null);
		this.fragment = fragment;
		this.viewIds = to;
		this.fromColumns = from;
		this.resolveColumnIndices(from);
	}

	public final void bindView(View view, Context context, Cursor cursor) {
		for (int index = 0; index < this.viewIds.length; ++index) {
			View target = view.findViewById(this.viewIds[index]);
			// The photo view is found by a fixed id, not through viewIds, so the row layout must
			// contain R.id.contact_photo for the photo step at index 1.
			View photoView = view.findViewById(R.id.contact_photo);
			if (target != null) {
				// A null column value is bound as an empty string.
				String value = cursor.getString(this.columnIndices[index]);
				if (value == null) {
					value = "";
				}

				// The second column holds the contact id used to load the photo.
				if (index == 1) {
					// Long.valueOf throws NumberFormatException on an empty or non-numeric id.
					Bitmap photo = ContactUtils.loadContactPhoto(Long.valueOf(value), context);
					ImageView photoImage = (ImageView) photoView;
					if (photo == null) {
						photoImage.setImageResource(R.drawable.default_contact_photo);
					} else {
						photoImage.setImageBitmap(photo);
					}

					photoImage.setAdjustViewBounds(true);
					// With bounds adjusted, the photo keeps its aspect ratio and stays between 70
					// and 96 pixels on each side.
					photoImage.setMaxHeight(96);
					photoImage.setMaxWidth(96);
					photoImage.setMinimumHeight(70);
					photoImage.setMinimumWidth(70);
				}

				// The second column still reaches this step, so its id is also written to its own
				// target after the photo is set.
				if (target instanceof TextView) {
					((TextView) target).setText(value);
				} else {
					// Only TextView and ImageView targets are supported. Any other view type
					// throws.
					if (!(target instanceof ImageView)) {
						throw new IllegalStateException(target.getClass().getName() + " is not a " + " view that can be bounds by this SimpleCursorAdapter");
					}

					ImageView imageView = (ImageView) target;

					try {
						// A numeric value is taken as a drawable resource id. Anything else is
						// parsed as a URI.
						imageView.setImageResource(Integer.parseInt(value));
					} catch (NumberFormatException e) {
						imageView.setImageURI(Uri.parse(value));
					}
				}
			}
		}

	}

	public final CharSequence convertToString(Cursor cursor) {
		CharSequence text;
		if (this.sortColumn >= 0) {
			text = cursor.getString(this.sortColumn);
		} else {
			text = super.convertToString(cursor);
		}

		return text;
	}

	private void resolveColumnIndices(String[] columns) {
		int count = columns.length;
		// The index array is allocated once, sized by the first column list. Later calls reuse it
		// with the same fromColumns.
		if (this.columnIndices == null) {
			this.columnIndices = new int[count];
		}

		int column;
		int lastIndex;
		// With no cursor every index is -1. With a cursor, an unknown column name makes
		// getColumnIndexOrThrow throw IllegalArgumentException.
		if (this.getCursor() != null) {
			for (column = 0; column < count; ++column) {
				// Each lookup reads the adapter's current cursor, so after changeCursor the
				// indices match the new cursor's column layout.
				this.columnIndices[column] = this.getCursor().getColumnIndexOrThrow(columns[column]);
			}

		} else {
			lastIndex = count - 1;

			for (column = lastIndex; column >= 0; --column) {
				this.columnIndices[column] = -1;
			}

		}
	}

	public final void changeCursor(Cursor cursor) {
		// resolveColumnIndices reads getCursor, so it must run after the parent has swapped in the
		// new cursor. A null cursor resets every index to -1.
		super.changeCursor(cursor);
		if (cursor != null) {
			try {
				// Sections are a space followed by A to Z, 27 in all. A failure keeps the previous
				// indexer.
				this.indexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("display_name"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			} catch (Throwable ignored) {
				;
			}
		}

		// Indices are re-resolved after every cursor change, since column positions can differ
		// between cursors.
		this.resolveColumnIndices(this.fromColumns);
	}

	/**
	 * Before any indexer exists, both lookups return 0.
	 */
	public final int getPositionForSection(int section) {
		try {
			// Any failure inside the indexer also yields 0, which puts the list at its first row.
			return this.indexer.getPositionForSection(section);
		} catch (Throwable e) {
			return 0;
		}
	}

	public final int getSectionForPosition(int position) {
		try {
			return this.indexer.getSectionForPosition(position);
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * Returns null until a cursor has built an indexer.
	 */
	public final Object[] getSections() {
		AlphabetIndexer currentIndexer = this.indexer;
		Object[] sections = null;
		if (currentIndexer != null) {
			sections = this.indexer.getSections();
		}

		return sections;
	}
}

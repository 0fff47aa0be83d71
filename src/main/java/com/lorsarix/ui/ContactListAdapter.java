package com.lorsarix.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lorsarix.R;

import java.io.InputStream;

final class ContactListAdapter extends ResourceCursorAdapter implements SectionIndexer {
    final ContactsFragment owner;

    private String[] columnNames;
    protected int[] viewIds;

    private int stringColumnIndex = -1;

    private SimpleCursorAdapter.CursorToStringConverter cursorToStringConverter;

    private SimpleCursorAdapter.ViewBinder viewBinder;
    private AlphabetIndexer indexer;
    protected int[] columnIndices;
    LayoutInflater inflater;

    /**
     * Constructor.
     *
     * @param parent The fragment that shows this list
     * @param context The context where the ListView associated with this
     *            adapter is running
     * @param layout resource identifier of a layout file that defines the views
     *            for this list item. Unless you override them later, this will
     *            define both the item views and the drop down views.
     * @param from A list of column names representing the data to bind to the UI.
     * @param to The views that should display column in the "from" parameter.
     *            The first N views in this list are given the values of the
     *            first N columns in the from parameter.
     */
    public ContactListAdapter(ContactsFragment parent, Context context, int layout,
            String[] from, int[] to) {
        super(context, layout, null);
        owner = parent;
    	inflater = LayoutInflater.from(context);
        this.viewIds = to;
        this.columnNames = from;
        mapColumns(from);
    }
    
    @Override
    public final void bindView(View itemView, Context context, Cursor cursor) {
        final int count = viewIds.length;

        for (int i = 0; i < count; i++) {
            View vClone = itemView.findViewById(viewIds[i]);
            View vPhoto = itemView.findViewById(R.id.contact_photo);
            
            if (vClone != null) {
                String text = cursor.getString(columnIndices[i]);
                if (text == null) {
                    text = "";
                }
                else {
                    View vExpanded = itemView.findViewById(R.id.contact_actions_panel);
                    if(owner.expandedView!= null && i == 0 && vExpanded != null && owner.selectedName != null) {
                    	if (!text.equalsIgnoreCase(owner.selectedName)) {
                    		vExpanded.setVisibility(View.GONE);
                    	}
                    }
                }
                
                if (i == 1) {
                	Long contactId = Long.valueOf(text);
                	// Create the contact URI from the contact ID
                	Uri lookupUri = android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                	// Open an InputStream
                	InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(owner.getActivity().getContentResolver(), lookupUri);
                	// Create a bitmap from the InputStream
                	Bitmap photo = inputStream == null ? null : BitmapFactory.decodeStream(inputStream);
                	
                	ImageView imageView = (ImageView) vPhoto;
                	// Check if a photo exists or not (photo will be null if it doesn't)
                	if(photo == null) {
                		// Set the default contact photo
                		imageView.setImageResource(R.drawable.default_contact_photo);
                	}
                	else {
                		// Set the photo Bitmap
                		imageView.setImageBitmap(photo);
                	}
                	
                	// Make sure that the photo bounds take up only as much space as they need
                	imageView.setAdjustViewBounds(true);
                	// Set the limits on the max and min photo sizes
                	imageView.setMaxHeight(96);
                	imageView.setMaxWidth(96);
                	imageView.setMinimumHeight(70);
                	imageView.setMinimumWidth(70);
                }

                boolean bound = false;
                if (viewBinder != null) {
                    bound = viewBinder.setViewValue(vClone, cursor, columnIndices[i]);
                }

                if (!bound) {
                    if (vClone instanceof TextView) {
                        ((TextView) vClone).setText(text);
                    } else if (vClone instanceof ImageView) {
                        ImageView iv = (ImageView) vClone;
                        try {
                            int value = Integer.parseInt(text);
                            iv.setImageResource(value);
                        } catch (NumberFormatException nfe) {
                            iv.setImageURI(Uri.parse(text));
                        }
                    } else {
                        throw new IllegalStateException(vClone.getClass().getName()
                                + " is not a "
                                + " view that can be bounds by this SimpleCursorAdapter");
                    }
                }
            }
        }
    }
    
    @Override
    public final CharSequence convertToString(Cursor cursor) {
        if (cursorToStringConverter != null) {
            return cursorToStringConverter.convertToString(cursor);
        } else if (stringColumnIndex >= 0) {
            return cursor.getString(stringColumnIndex);
        }

        return super.convertToString(cursor);
    }

    private void mapColumns(String[] from) {
        final int count = from.length;
        if (columnIndices == null) {
            columnIndices = new int[count];
        }

        Cursor cursor = getCursor();
        if (cursor != null) {
            for (int i = 0; i < count; i++) {
                columnIndices[i] = getCursor().getColumnIndexOrThrow(from[i]);
            }
        } else {
            for (int i = 0; i < count; i++) {
                columnIndices[i] = -1;
            }
        }
    }

    @Override
    public final void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);

        if (cursor != null) {
            try {
                indexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                        , " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            } catch (Throwable e){}
        }
        	
    	mapColumns(columnNames);
    }
    
    /**
     * Returns the starting position of the given section, or 0 if it cannot be determined.
     */
    @Override
    public final int getPositionForSection(int section) {
        int position = 0;
        try {
            position = indexer.getPositionForSection(section);
        } catch (Throwable e) {}
        return position;
    }

    /**
     * Returns the section within the section index given the position in the full list.
     */
    @Override
    public final int getSectionForPosition(int position) {
        int section = 0;
        try {
            section = indexer.getSectionForPosition(position);
        } catch (Throwable e) {}
        return section;
    }
    
    /**
     * Returns section headers as objects, or null if no indexer exists yet.
     */
    @Override
    public final Object[] getSections() {
        return indexer != null ? indexer.getSections() : null;
    }
}

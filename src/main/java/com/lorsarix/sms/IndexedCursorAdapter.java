/*
 * Binds cursor rows into an inflated row layout and provides alphabetical fast-scroll sections.
 * The column names given at construction are resolved to indices each time changeCursor installs a
 * cursor. bindView then copies each column's text into the view with the matching id, and loads a
 * contact photo from the second column. An AlphabetIndexer built on the display_name column
 * answers section queries, which return 0 or null until one exists.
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
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lorsarix.R;
import com.lorsarix.utilities.contacts.ContactUtils;

final class IndexedCursorAdapter extends ResourceCursorAdapter implements SectionIndexer {
   /**
    * Parallel to fromColumnNames and toViewIds: entry i is the cursor index of column i, or -1
    * while no cursor is set.
    */
   protected int[] columnIndices;
   private AlphabetIndexer indexer;
   private String[] fromColumnNames;
   protected int[] toViewIds;
   private int stringColumn = -1;
   private SimpleCursorAdapter.CursorToStringConverter cursorToString;
   private SimpleCursorAdapter.ViewBinder viewBinder;

   public IndexedCursorAdapter(Context context, int layout, String[] from, int[] to) {
      super(context, layout, null);
      this.toViewIds = to;
      this.fromColumnNames = from;
      this.computeColumnIndices(this.fromColumnNames);
   }

   @Override
   public final void bindView(View view, Context context, Cursor cursor) {
      for(int i = 0; i < this.toViewIds.length; ++i) {
         View v = view.findViewById(this.toViewIds[i]);
         // Looked up on every pass but used only on the second column's pass, where it is cast to
         // ImageView.
         View photoView = view.findViewById(R.id.contact_photo);
         if(v != null) {
            String text = cursor.getString(this.columnIndices[i]);
            if(text == null) {
               text = "";
            }

            // The second column holds the contact id used to load the photo
            if(i == 1) {
               // The text must parse as a long. A null column became "" above, and both that and
               // non-numeric text make Long.valueOf throw NumberFormatException.
               Bitmap bitmap = ContactUtils.loadContactPhoto(Long.valueOf(text), context);
               ImageView imageView = (ImageView)photoView;
               if(bitmap == null) {
                  imageView.setImageResource(R.drawable.default_contact_photo);
               } else {
                  imageView.setImageBitmap(bitmap);
               }

               imageView.setAdjustViewBounds(true);
               imageView.setMaxHeight(96);
               imageView.setMaxWidth(96);
               imageView.setMinimumHeight(70);
               imageView.setMinimumWidth(70);
            }

            boolean bound = false;
            // A binder that returns true has fully handled the view, so the default text or image
            // binding below is skipped.
            if(this.viewBinder != null) {
               bound = this.viewBinder.setViewValue(v, cursor, this.columnIndices[i]);
            }

            if(!bound) {
               if(v instanceof TextView) {
                  ((TextView)v).setText(text);
               } else {
                  if(!(v instanceof ImageView)) {
                     throw new IllegalStateException(v.getClass().getName() + " is not a  view that can be bounds by this SimpleCursorAdapter");
                  }

                  ImageView iv = (ImageView)v;

                  // Text such as "42" is treated as a drawable resource id; anything that does not
                  // parse as an int is set as an image URI instead.
                  try {
                     iv.setImageResource(Integer.parseInt(text));
                  } catch (NumberFormatException notResourceId) {
                     iv.setImageURI(Uri.parse(text));
                  }
               }
            }
         }
      }

   }

   @Override
   public final CharSequence convertToString(Cursor cursor) {
      if(this.cursorToString != null) {
         return this.cursorToString.convertToString(cursor);
      } else {
         return this.stringColumn >= 0?cursor.getString(this.stringColumn):super.convertToString(cursor);
      }
   }

   /**
    * The array is allocated only on the first call, so later calls reuse it at that length.
    * getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
    */
   private void computeColumnIndices(String[] fromColumns) {
      int count = fromColumns.length;
      if(this.columnIndices == null) {
         this.columnIndices = new int[count];
      }

      int i;
      if(this.getCursor() != null) {
         for(i = 0; i < count; ++i) {
            this.columnIndices[i] = this.getCursor().getColumnIndexOrThrow(fromColumns[i]);
         }
      } else {
         for(i = 0; i < count; ++i) {
            this.columnIndices[i] = -1;
         }
      }

   }

   @Override
   public final void changeCursor(Cursor cursor) {
      super.changeCursor(cursor);
      if(cursor != null) {
         try {
            // Sections are a space followed by A to Z. If building the indexer fails, or the
            // cursor is null, the previous indexer is kept.
            this.indexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("display_name"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
         } catch (Throwable ignored) {
         }
      }

      // Runs after super.changeCursor so getCursor() returns the new cursor. Called from the
      // constructor, no cursor is set yet and every index becomes -1.
      this.computeColumnIndices(this.fromColumnNames);
   }

   @Override
   public final int getPositionForSection(int section) {
      int out = 0;

      try {
         // With no indexer yet, the NullPointerException is swallowed and section lookups return
         // 0.
         out = this.indexer.getPositionForSection(section);
      } catch (Throwable ignored) {
      }

      return out;
   }

   @Override
   public final int getSectionForPosition(int position) {
      int out = 0;

      try {
         out = this.indexer.getSectionForPosition(position);
      } catch (Throwable ignored) {
      }

      return out;
   }

   @Override
   public final Object[] getSections() {
      return this.indexer != null?this.indexer.getSections():null;
   }
}

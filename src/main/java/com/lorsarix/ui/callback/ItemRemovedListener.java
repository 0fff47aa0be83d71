/*
 * Callback given the text of a list item that is being removed.
 */
package com.lorsarix.ui.callback;

public interface ItemRemovedListener {
    void onItemRemoved(String item);
}

package com.lorsarix.utilities;

import java.util.List;

/**
 * Lookup operations on a store of strings
 */
public interface StringStore {

	/**
	 * Nothing here fixes ordering, duplicates or null handling.
	 */
	public List<String> getItems();

	public boolean containsItem(String item);

	public void addItem(String item);

	public void removeItem(String item);

}

/*
 * Turns a list preference into a multi-choice one and stores the chosen entry values as one string
 * joined by a fixed separator. checkedState mirrors entries index for index. It is rebuilt from
 * the persisted string each time the dialog is prepared, MultiChoiceListener updates it on each
 * tick, and onDialogClosed joins the ticked values. The static parseValues and containsValue let
 * other code read that stored string.
 */
package com.lorsarix.ui.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ListPreferenceMultiSelect extends ListPreference {
	
	/**
	 * split treats this as a regular expression.
	 */
	private static String       separator = "OV=I=XseparatorX=I=VO" ;
    /**
     * Package-visible so MultiChoiceListener can write ticks into it; each slot matches the same
     * index in entries and entry values.
     */
    boolean[]                   checkedState ;

    public ListPreferenceMultiSelect(Context context,AttributeSet attrs) {
        super(context, attrs);
        separator = "OV=I=XseparatorX=I=VO" ;
        
        // Entries are null when none are set, which gives an empty array.
        checkedState = new boolean[(getEntries() == null)?0:getEntries().length];        
    }
    
	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		checkedState = new boolean[(getEntries() == null)?0:getEntries().length];
	}
	
	@Override
    protected void onBindView(View view)
    {
    	// let the summary TextView show up to 40 lines
    	super.onBindView(view);
    	TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
    	summaryView.setMaxLines(40);
    }

    public ListPreferenceMultiSelect(Context context) {
        this(context, null);
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        // without matching entries and values no choices are offered
        if (entries != null && entryValues != null && entries.length == entryValues.length ) {
            // Starts from all unticked, so ticks from a cancelled earlier dialog are dropped.
            checkedState = new boolean[(getEntries() == null)?0:getEntries().length];
            
            CharSequence[] entryValuesArray = getEntryValues();
            // Returns null when nothing has been stored yet, which leaves every box unticked.
            String        selectedValuesString = getPersistedString(null);
            
            String[] selectedValuesArray = null ;
            if (selectedValuesString != null)
            	selectedValuesArray = parseValues(selectedValuesString);
            
            if (selectedValuesArray != null) {
            	List<String> selectedValuesList = Arrays.asList(selectedValuesArray);
            	
            	for (int index=0, max=entryValuesArray.length; index<max; index++) {
            		CharSequence value = entryValuesArray[index];
            		// List.contains uses equals, so an entry value matches only if it is a String
            		// equal to a stored part. Example: stored "a<sep>c" with values [a,b,c] gives
            		// [true,false,true].
            		if (selectedValuesList.contains(value))
            			checkedState[index] = true ;
            	}
            }
            
            builder.setMultiChoiceItems(entries, checkedState, new MultiChoiceListener(this));
        }
    }
    
    public static String[] parseValues(CharSequence selectedValuesString) {
    	// An empty selection is stored as "" by join, so "" is read back as no selection instead
    	// of one empty value.
    	if ("".equals(selectedValuesString))
    		return null ;
    	else
    		return ((String) selectedValuesString).split(separator);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        ArrayList<String> selectedValues = new ArrayList<String>();
        
        CharSequence[] entryValues = getEntryValues();

        // A cancelled dialog leaves the stored value unchanged.
        if (positiveResult && entryValues != null) {
            for (int index = 0; index < entryValues.length; index++) {
                // Relies on checkedState having at least as many slots as there are entry values;
                // each value is cast to String.
                if (checkedState[index] == true) {
                	String entryValue = (String) entryValues[index];
                    selectedValues.add(entryValue);
                }
            }
            
            String selectedValuesString = join(selectedValues, separator);
            
            // The change listener can veto the new value; when it does, nothing is stored.
            if (callChangeListener(selectedValuesString)) {
                if (shouldPersist())
                    persistString(selectedValuesString);
            }
        }
    }

    private static String join(Iterable<? extends Object> pColl,String separator)
    {
        Iterator<? extends Object> oIter = pColl.iterator();
        if (!oIter.hasNext())
            return "";
        // Example: [a,b] gives "a", the separator, then "b". An empty list has already returned
        // "".
        StringBuilder oBuilder = new StringBuilder(String.valueOf(oIter.next()));
        while (oIter.hasNext())
            oBuilder.append(separator).append(oIter.next());
        return oBuilder.toString();
    }    
	
    public static boolean containsValue(String value, String selectedValues) {
        // selectedValues must not be null; the result is true only for an exact match with one
        // whole stored value.
        String[] parts = selectedValues.split(separator);
        for (int index = 0; index < parts.length; index++) {
            if (parts[index].equals(value)) {
            	return true ;
            }
        }
        
        return false ;
	}
}

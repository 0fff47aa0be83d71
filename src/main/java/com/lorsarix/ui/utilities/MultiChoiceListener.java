/*
 * Copies each tick or untick from the multi-choice dialog into the owner's checkedState, at the
 * index the dialog reports. onDialogClosed later reads it.
 */
package com.lorsarix.ui.utilities;

import android.content.DialogInterface;

final class MultiChoiceListener implements android.content.DialogInterface.OnMultiChoiceClickListener {
	
	final ListPreferenceMultiSelect owner ;

	MultiChoiceListener(ListPreferenceMultiSelect owner) {
		super() ;
		this.owner = owner ;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		owner.checkedState[which] = isChecked ;
	}
}

/*
 * Gives a view focus when a touch goes down or up on it and it lacks focus. Returning false leaves
 * the event unconsumed, so the view still handles the touch as usual.
 */
package com.lorsarix.ui;

import android.view.MotionEvent;
import android.view.View;

final class FocusOnTouchListener implements View.OnTouchListener {
	
	final android.app.Activity activity;
	
	FocusOnTouchListener(android.app.Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
                if (!v.hasFocus()) {
                   v.requestFocus();
                }
                break;
         default:
                break;
        }
		
		return false;
	}

}

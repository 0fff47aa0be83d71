/*
 * Single-method callback through which a loaded contact Bitmap is handed back.
 */
package com.lorsarix.sms;

import android.graphics.Bitmap;

public interface BitmapCallback 
{
	abstract void onBitmapLoaded( Bitmap bitmap );	
}

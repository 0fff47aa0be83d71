/*
 * Callback type that MessageImageClickListener invokes through the adapter's imageZoomLauncher
 * field.
 */
package com.lorsarix.sms;

import android.view.View;

/**
 * Called with the clicked view and the image's path, height and width.
 */
public interface ImageClickCallback 
{
	abstract void onImageClick( View view, String path, double height, double width );
}

/*
 * Implemented by ResendListener, which forwards the holder to the conversation fragment.
 */
package com.lorsarix.sms;

/**
 * Called with the row whose resend button was tapped.
 */
public interface ResendCallback
{
	abstract void onResend( PlayerViewHolder playerViewHolder );
}

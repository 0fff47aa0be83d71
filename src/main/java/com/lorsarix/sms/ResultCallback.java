package com.lorsarix.sms;

/**
 * Single-method callback that hands back a PlayerViewHolder once a result is ready.
 */
public interface ResultCallback
{
	abstract void onResult( PlayerViewHolder playerViewHolder );
}

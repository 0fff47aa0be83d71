/*
 * Chooses how register and invite build a request: fresh, with credentials, or as an unregister.
 */
package com.dalvinix.session;

public enum RegisterAction
{
	REGISTER,
	AUTHORIZATION,
	UNREGISTER,
	UNREGISTER_AUTHORIZATION
}

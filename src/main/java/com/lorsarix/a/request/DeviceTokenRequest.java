/*
 * Adds a device token field and getter for the requests that carry one. Subclasses set the field
 * in their constructors, and it stays null otherwise.
 */
package com.lorsarix.a.request;

/**
 * BaseRequest-extending abstract class which can be used as a basis for creating requests that need to have access to device token.
 */
public abstract class DeviceTokenRequest extends BaseRequest
{
    protected String deviceToken = null;
    
    /**
     * Obtains device token
     * 
     * @return Token associated with object, or null if none.
     */
    public final String getDeviceToken()
    {
        return this.deviceToken;
    }

    
}

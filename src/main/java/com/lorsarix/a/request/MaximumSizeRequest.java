/*
 * Builds a GET that asks the SMS API for the largest media size that may be sent to a destination
 * number. The user id, token and number are all URL path segments, and the tag is null.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;

/**
 * BaseRequest-extending object used for obtaining the maximum media size that can be sent to a given number.
 */
public final class MaximumSizeRequest extends BaseRequest
{
    private String phoneNumber = null;
    
    /**
     * Constructor to set up request that needs to be executed in order to obtain maximum size for sending media to given number.
     * 
     * @param userId
     * @param token
     * @param phoneNumber
     */
    public MaximumSizeRequest(final int userId, final String token, final String phoneNumber)
    {
        this.httpMethod = "GET";
        this.requestType = 1015;
        this.userId = userId;
        this.token = token.trim();
        
        // Only one leading "+" is removed. For example, "+123" becomes "123" and "++1" becomes
        // "+1". A null phoneNumber throws.
        if(phoneNumber.startsWith("+"))
        {
            this.phoneNumber = phoneNumber.substring(1);
        }
        else
        {
           this.phoneNumber = phoneNumber;
        }
        
        this.tag = null;
    }
    
    @Override
    public final String getUrl()
    {
        String url = ApiUrls.getSmsApiBase() + "maximumsize/";
        
        // For userId 7, token "t" and number "123", the result is base +
        // "maximumsize/7/token/t/dn/123".
        url += getUserId() + "/token/" + getToken() + "/dn/" + this.phoneNumber;
        
        return url;
    }
}

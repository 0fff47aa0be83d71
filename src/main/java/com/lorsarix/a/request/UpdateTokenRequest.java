/*
 * Builds a POST that replaces a user's old device token with a new one for a given service type.
 * The request is its own tag, so the handler can read both tokens back.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;
import com.lorsarix.api.HttpHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * DeviceTokenRequest-extending object used for updating device tokens.
 */
public final class UpdateTokenRequest extends DeviceTokenRequest
{
	/**
	 * Sent as "oldDeviceToken". The inherited deviceToken holds the new value.
	 */
	protected String oldDeviceToken = null;
	protected String serviceType = null;
	
	/**
     * Constructor to set up request that needs to be executed in order to update device token.
     * 
     * @param userId
     * @param token
     * @param oldDeviceToken
     * @param deviceToken
     * @param serviceType
     */
    public UpdateTokenRequest(final int userId, final String token, final String oldDeviceToken, final String deviceToken, final String serviceType)
    {
        // Every string argument is trimmed, so a null for any of them throws NullPointerException.
        this.httpMethod = "POST";
        this.requestType = 1008;
        // Self-tagging gives the handler access to getDeviceToken, which holds the new token.
        this.tag = this;
        this.userId = userId;
        this.token = token.trim();
        this.oldDeviceToken = oldDeviceToken.trim();
        this.deviceToken = deviceToken.trim();
        this.serviceType = serviceType.trim();
    }
    
    @Override
    public final String getUrl()
    {
        return ApiUrls.getSmsApiBase() + "updatetoken";
    }
    
    @Override
    public final List<HttpHeader> getParams()
    {
    	List<HttpHeader> reqParams = new ArrayList<HttpHeader>();
        
        HttpHeader userIdHeader = new HttpHeader("userId", Integer.toString(this.userId));
        HttpHeader tokenHeader = new HttpHeader("token", this.token != null ? this.token : "");
        // The inherited field is sent under the name "newDeviceToken", not "deviceToken".
        HttpHeader newDeviceTokenHeader = new HttpHeader("newDeviceToken", this.deviceToken != null ? this.deviceToken : "");
        HttpHeader oldDeviceTokenHeader = new HttpHeader("oldDeviceToken", this.oldDeviceToken != null ? this.oldDeviceToken : "");
        HttpHeader serviceTypeHeader = new HttpHeader("serviceType", this.serviceType != null ? this.serviceType : "");
        
        // Parameters are sent in this order: userId, token, newDeviceToken, oldDeviceToken,
        // serviceType.
        reqParams.add(userIdHeader);
        reqParams.add(tokenHeader);
        reqParams.add(newDeviceTokenHeader);
        reqParams.add(oldDeviceTokenHeader);
        reqParams.add(serviceTypeHeader);

        return reqParams;
    }
}

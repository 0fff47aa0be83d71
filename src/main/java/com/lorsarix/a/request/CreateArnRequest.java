/*
 * Builds a POST that registers a device token with the SMS API for a signed-in user. The user id,
 * session token, service type and device token are sent as body parameters. The request is its own
 * tag, so a handler can read these fields back from the result.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;
import com.lorsarix.api.HttpHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * DeviceTokenRequest-extending object used for creating an ARN for a device token.
 */
public final class CreateArnRequest extends DeviceTokenRequest
{
    protected String serviceType = null;
    
    /**
     * Constructor to set up request that needs to be executed in order to create matching device token.
     * 
     * @param userId
     * @param token
     * @param deviceToken
     * @param serviceType
     */
    public CreateArnRequest(final int userId, final String token, final String deviceToken, final String serviceType)
    {
        // trim is called on every string argument, so a null token, deviceToken or serviceType
        // throws NullPointerException here.
        this.httpMethod = "POST";
        this.requestType = 1007;
        // Using the request itself as the tag lets the response handler reach getDeviceToken and
        // the other fields.
        this.tag = this;
        this.userId = userId;
        this.token = token.trim();
        this.deviceToken = deviceToken.trim();
        this.serviceType = serviceType.trim();
    }
    
    @Override
    public final String getUrl()
    {
        return ApiUrls.getSmsApiBase() + "createarn";
    }
    
    @Override
    public final List<HttpHeader> getParams()
    {
        List<HttpHeader> reqParams = new ArrayList<HttpHeader>();

        // Parameters are sent in this order: userId, token, serviceType, deviceToken.
        reqParams.add(new HttpHeader("userId", Integer.toString(this.userId)));
        reqParams.add(new HttpHeader("token", this.token != null ? this.token : ""));
        reqParams.add(new HttpHeader("serviceType", this.serviceType != null ? this.serviceType : ""));
        reqParams.add(new HttpHeader("deviceToken", this.deviceToken != null ? this.deviceToken : ""));

        return reqParams;
    }
}

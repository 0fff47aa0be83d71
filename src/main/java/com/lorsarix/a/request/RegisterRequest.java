/*
 * Builds the POST that creates an account, sending profile and device fields plus a clientToken
 * derived from email and password. No user id or session exists yet, so userId stays -1, token
 * stays null and the tag is unset.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;
import com.lorsarix.api.HttpHeader;
import com.lorsarix.xmpp.StringDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseRequest-extending object used for registering users on servers.
 */
public final class RegisterRequest extends BaseRequest
{
	/**
	 * These fields belong to this class alone, because RegisterRequest extends BaseRequest rather
	 * than DeviceTokenRequest.
	 */
	protected String deviceId = null;
    protected String ageGroup = null;
    protected String gender = null;
    protected String deviceToken = null;
    protected String serviceType = null;
    
    /**
     * Constructor to set up request that needs to be executed in order to register user on server.
     * 
     * @param email
     * @param password
     * @param ageGroup
     * @param gender
     * @param deviceId
     * @param deviceToken
     * @param serviceType
     */
    public RegisterRequest(final String email, final String password, final String ageGroup, final String gender, final String deviceId, final String deviceToken, final String serviceType)
    {
        // Every argument is trimmed, so a null for any one of them throws NullPointerException.
        this.httpMethod = "POST";
        this.requestType = 1000;
        
        this.email = email.trim();
        this.password = password.trim();
        this.ageGroup = ageGroup.trim();
        this.gender = gender.trim();
        this.deviceId = deviceId.trim();
        this.deviceToken = deviceToken.trim();
        this.serviceType = serviceType.trim();
    }
    
    @Override
    public final String getUrl()
    {
        return ApiUrls.getAccountsApiBase() + "register";
    }
    
    @Override
    public final List<HttpHeader> getParams()
    {
        List<HttpHeader> reqParams = new ArrayList<HttpHeader>();
        
        HttpHeader emailHeader = new HttpHeader("email", this.email != null ? this.email : "");
        HttpHeader passwordHeader = new HttpHeader("password", this.password != null ? this.password : "");
        HttpHeader ageGroupHeader = new HttpHeader("ageGroup", this.ageGroup != null ? this.ageGroup : "");
        HttpHeader genderHeader = new HttpHeader("gender", this.gender != null ? this.gender : "");
        HttpHeader deviceIdHeader = new HttpHeader("deviceId", this.deviceId != null ? this.deviceId : "");
        HttpHeader serviceTypeHeader = new HttpHeader("serviceType", this.serviceType != null ? this.serviceType : "");
        HttpHeader deviceTokenHeader = new HttpHeader("deviceToken", this.deviceToken != null ? this.deviceToken : "");
        
        
        // clientToken is the MD5 hex of the trimmed email, the trimmed password and a decoded
        // constant, joined with no separators. For example, email "user" and password "pw" hash
        // "userpw" followed by the constant.
        StringBuilder builder = new StringBuilder();
        builder.append(this.email);
        builder.append(this.password);
        builder.append(new String(StringDecoder.decode("ZGdUVFprTXg2cGprZGp5dA==")));
        
        // md5Hex returns 32 lowercase hex characters. It would return null only if MD5 were
        // unavailable.
        HttpHeader clientTokenHeader = new HttpHeader("clientToken", BaseRequest.md5Hex(builder.toString()));
        
        // Parameter order is fixed, with clientToken last.
        reqParams.add(emailHeader);
        reqParams.add(passwordHeader);
        reqParams.add(ageGroupHeader);
        reqParams.add(genderHeader);
        reqParams.add(deviceIdHeader);
        reqParams.add(serviceTypeHeader);
        reqParams.add(deviceTokenHeader);
        reqParams.add(clientTokenHeader);
        
        return reqParams;
    }
}

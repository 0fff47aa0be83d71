/*
 * Builds the POST that authenticates a user against the accounts API. It sends only email and
 * password as body parameters and leaves the tag null.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;
import com.lorsarix.api.HttpHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs authentication of user on server.
 */
public final class LoginRequest extends BaseRequest
{
    private String deviceId;
    private String deviceToken;
    
    /**
     * Constructor to set up request that needs to be executed in order to authenticate user on server.
     * 
     * @param email
     * @param password
     * @param deviceId
     * @param deviceToken
     */
    public LoginRequest(String email, String password, String deviceId, String deviceToken)
    {
        this.httpMethod = "POST";
        this.requestType = 1001;
        
        // A null email or password is swallowed here. A null email throws before password is
        // assigned, so both fields stay null and getParams sends empty strings.
        try
        {
            this.email = email.trim();
            this.password = password.trim();
        }
        catch(Exception ex)
        {
           
        }
        
        // These calls are outside the try, so a null deviceId or deviceToken does throw
        // NullPointerException from the constructor.
        this.deviceId = deviceId.trim();
        this.deviceToken = deviceToken.trim();
    }
    
    @Override
    public final String getUrl()
    {
        return ApiUrls.getAccountsApiBase() + "login/auth";
    }
    
    @Override
    public final List<HttpHeader> getParams()
    {
        List<HttpHeader> reqParams = new ArrayList<HttpHeader>();
    
        // Sends email first, then password.
        reqParams.add(new HttpHeader("email", this.email != null ? this.email : ""));
        reqParams.add(new HttpHeader("password", this.password != null ? this.password : ""));

        return reqParams;
    }
 }

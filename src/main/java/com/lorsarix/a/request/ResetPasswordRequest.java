/*
 * Builds a POST to the accounts API that starts a password reset. The email is the only body
 * parameter, and no user id, token or tag is set.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;
import com.lorsarix.api.HttpHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseRequest-extending object used for resetting user's password.
 */
public final class ResetPasswordRequest extends BaseRequest
{
	/**
	 * Constructor that sets up request that needs to be executed in order to reset user's password.
	 * 
	 * @param email
	 */
    public ResetPasswordRequest(String email)
    {
        this.httpMethod = "POST";
        this.requestType = 1004;
        // A null email throws here, which is why getParams can pass this.email without a fallback.
        this.email = email.trim();
    }
    
    @Override
    public final String getUrl()
    {
        StringBuilder url = new StringBuilder();
        
        url.append(ApiUrls.getAccountsApiBase());
        // The URL ends in "?" with no query, and the email travels in the body.
        url.append("password/reset?");
        
        return url.toString();
    }
    
    @Override
    public final List<HttpHeader> getParams()
    {
        List<HttpHeader> reqParams = new ArrayList<HttpHeader>();
        
        reqParams.add(new HttpHeader("email", this.email));
        
        return reqParams;
    }
}

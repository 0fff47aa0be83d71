package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;

/**
 * BaseRequest-extending object used for obtaining more detailed information about remaining credits.
 */
public final class RemainingCreditsRequest extends BaseRequest
{
	/**
     * Constructor to set up request that needs to be executed in order to obtain information about remaining credit.
     * 
     * @param userId
     * @param token
     */
    public RemainingCreditsRequest(int userId, String token)
    {
        this.httpMethod = "GET";
        this.requestType = 1009;
        this.userId = userId;
        this.token = token.trim();
    }
    
    @Override
    public final String getUrl()
    {
        String url = ApiUrls.getAccountsApiBase() + "credits/remaining/";
        
        url += getUserId() + "/token/" + getToken();
        
        return url;
    }
}

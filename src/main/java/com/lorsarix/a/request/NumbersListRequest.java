/*
 * Builds a GET for unregistered numbers in an area code, with user id, token and area code as URL
 * path segments. No body or tag is set.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;

/**
 * BaseRequest-extending object used for obtaining list of unregistered numbers based on user's area code.
 */
public final class NumbersListRequest extends BaseRequest
{
	/**
	 * The constructor always overwrites the default of -1.
	 */
	protected int areaCode = -1;
	
	/**
     * Constructor to set up request that needs to be executed in order to obtain list of unregistered numbers based on given area code.
     * 
     * @param userId
     * @param token
     * @param areaCode
     */
    public NumbersListRequest(int userId, String token, int areaCode)
    {
        this.httpMethod = "GET";
        this.requestType = 1002;
        this.userId = userId;
        this.token = token.trim();
        this.areaCode = areaCode;
    }
    
    @Override
    public final String getUrl()
    {
        String url = ApiUrls.getAccountsApiBase() + "numbers/list/";
        
        // For userId 7, token "t" and areaCode 212, the result is base +
        // "numbers/list/7/token/t/areaCode/212".
        url += getUserId() + "/token/" + getToken() + "/areaCode/" + this.areaCode;
        
        return url;
    }
}

package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;

/**
 * BaseRequest-extending object used for removing users.
 */
public final class RemoveUserRequest extends BaseRequest
{
    /**
     * Constructor to set up request that needs to be executed in order to remove user from server.
     * 
     * @param userId
     * @param token
     */
    public RemoveUserRequest(int userId, String token)
    {
        this.httpMethod = "DELETE";
        this.requestType = 1005;
        this.userId = userId;
        this.token = token.trim();
    }
    
    @Override
    public final String getUrl()
    {
        StringBuilder url = new StringBuilder();
        
        url.append(ApiUrls.getAccountsApiBase());
        url.append("user/remove?userId=");
        url.append(Integer.toString(this.userId));
        url.append("&token=");
        url.append(this.token != null ? this.token : "");
        
        return url.toString();
    }
}

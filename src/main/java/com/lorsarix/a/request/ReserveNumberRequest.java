/*
 * Builds a POST that reserves a number and assigns it to a user. The body carries the user id,
 * token and number, plus a clientToken whose input depends on whether a reservation id was given.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;
import com.lorsarix.api.HttpHeader;
import com.lorsarix.xmpp.StringDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseRequest-extending object which is used for reservation and assignment of numbers to users.
 */
public final class ReserveNumberRequest extends BaseRequest
{
	/**
	 * A value of -1 means no reservation, and it selects the shorter clientToken input in
	 * getParams.
	 */
	private int reservationId = -1;
	
	 /**
     * Constructor to set up request that needs to be executed in order to reserve and assign number to user.
     * 
     * @param userId
     * @param token
     * @param number
     * @param reservationId
     */
    public ReserveNumberRequest(int userId, String token, String number, int reservationId)
    {
        // token and number are trimmed, so a null for either throws NullPointerException.
        this.httpMethod = "POST";
        this.requestType = 1003;
        this.userId = userId;
        this.token = token.trim();
        this.number = number.trim();
        this.reservationId = reservationId;
    }
    
    @Override
    public final String getUrl()
    {
        return ApiUrls.getAccountsApiBase() + "numbers/reserve";
    }
	
    @Override
    public final List<HttpHeader> getParams()
    {
        List<HttpHeader> reqParams = new ArrayList<HttpHeader>();
        HttpHeader userIdHeader = new HttpHeader("userId", Integer.toString(this.userId));
        HttpHeader tokenHeader = new HttpHeader("token", this.token != null ? this.token : "");
        HttpHeader numberHeader = new HttpHeader("number", this.number != null ? this.number : "");
        HttpHeader clientTokenHeader;
		
        // Without a reservation, the hash covers userId + number + the constant. With one,
        // reservationId is inserted before the constant, all with no separators. For example,
        // userId 3, number "555" and reservationId 8 hash "35558" followed by the constant.
        if(this.reservationId==-1)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(this.userId);
            builder.append(this.number);
            builder.append(new String(StringDecoder.decode("ZGdUVFprTXg2cGprZGp5dA==")));
            
        	clientTokenHeader = new HttpHeader("clientToken", BaseRequest.md5Hex(builder.toString()));
        }
        else
        {
        	StringBuilder builder = new StringBuilder();
            builder.append(this.userId);
            builder.append(this.number);
            builder.append(this.reservationId);
            builder.append(new String(StringDecoder.decode("ZGdUVFprTXg2cGprZGp5dA==")));
            
        	clientTokenHeader = new HttpHeader("clientToken", BaseRequest.md5Hex(builder.toString()));
        }


        // reservationId is not a parameter of its own. It reaches the server only through
        // clientToken.
        reqParams.add(userIdHeader);
        reqParams.add(tokenHeader);
        reqParams.add(numberHeader);
        reqParams.add(clientTokenHeader);
                
        return reqParams;
    }
}

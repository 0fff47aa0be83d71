/*
 * Builds a POST that sends a text message through the SMS API. The body carries the user id,
 * token, destination, sender and text. The caller-supplied tag lets the handler match the response
 * to its message.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;
import com.lorsarix.api.HttpHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseRequest-extending object used for sending messages.
 */
public final class SendMessageRequest extends BaseRequest
{
	/**
	 * to and from are trimmed; text is kept as given.
	 */
	private String to = null;
	private String from = null;
	private String text = null;
	
	/**
     * Constructor to set up request that needs to be executed in order to send SMS to server.
     * 
     * @param userId
     * @param token
     * @param to
     * @param from
     * @param text
     * @param tag
     */
    public SendMessageRequest(int userId, final String token, final String to, final String from, final String text, Object tag)
    {
        // The tag may be any object, including null.
        this.httpMethod = "POST";
        this.requestType = 1006;
        this.tag = tag;
        this.userId = userId;
        // A null token, to or from throws NullPointerException. A null text is accepted and sent
        // as an empty string.
        this.token = token.trim();
        this.from = from.trim();
        this.to = to.trim();
        // Not trimmed, so leading and trailing whitespace in the message survives.
        this.text = text;
    }
    
    @Override
    public final String getUrl()
    {
        return ApiUrls.getSmsApiBase() + "messages";
    }
    
    @Override
    public final List<HttpHeader> getParams()
    {
        List<HttpHeader> reqParams = new ArrayList<HttpHeader>();
        
        HttpHeader userIdHeader = new HttpHeader("userId", Integer.toString(this.userId));
        HttpHeader tokenHeader = new HttpHeader("token", this.token != null ? this.token : "");
        HttpHeader toHeader = new HttpHeader("to", this.to != null ? this.to : "");
        HttpHeader fromHeader = new HttpHeader("from", this.from != null ? this.from : "");
        HttpHeader textHeader = new HttpHeader("text", this.text != null ? this.text : "");
        
        // Parameters are sent in this order: userId, token, to, from, text.
        reqParams.add(userIdHeader);
        reqParams.add(tokenHeader);
        reqParams.add(toHeader);
        reqParams.add(fromHeader);
        reqParams.add(textHeader);
        
        return reqParams;
    }
}

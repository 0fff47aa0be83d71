/*
 * Builds a POST that sends an MMS. Every body value is read from the SmsRequest given as the tag
 * at the moment getParams runs, so the parameters reflect that object's state then, not at
 * construction. No user id or token is stored on this request itself.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;
import com.lorsarix.api.HttpHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseRequest-extending class used for sending MMSs.
 */
public final class SendMmsRequest extends BaseRequest
{
	/**
     * Constructor to set up request that needs to be executed in order to send MMS to server. 
     * The message data is read from the tag, which must be an SmsRequest.
     * 
     * @param tag SmsRequest object implementation
     */
    public SendMmsRequest(Object tag)
    {
        this.httpMethod = "POST";
        this.requestType = 1013;
        // The tag is stored as an Object without a type check. A tag that is not an SmsRequest
        // fails only later in getParams, with ClassCastException, and a null tag fails there with
        // NullPointerException.
        this.tag = tag;
    }
    
    @Override
    public final String getUrl()
    {
        return ApiUrls.getSmsApiBase() + "sendmms";
    }
    
    @Override
    public final List<HttpHeader> getParams()
    {
        // This cast is what ties the request to its SmsRequest.
        SmsRequest object = (SmsRequest)getTag();
        List<HttpHeader> reqParams = new ArrayList<HttpHeader>();
        
        HttpHeader userIdHeader = new HttpHeader("userId", Integer.toString(object.getUserId()));
        // Unlike the other requests, values are passed as returned, with no trim and no
        // empty-string fallback for null.
        HttpHeader tokenHeader = new HttpHeader("token", object.getToken());
        HttpHeader toHeader = new HttpHeader("to", object.getTo());
        HttpHeader fromHeader = new HttpHeader("from", object.getFrom());
        HttpHeader textHeader = new HttpHeader("text", object.getText());
        HttpHeader fileNameHeader = new HttpHeader("fileName", object.getFileName());

        reqParams.add(userIdHeader);
        reqParams.add(tokenHeader);
        reqParams.add(toHeader);
        reqParams.add(fromHeader);
        reqParams.add(textHeader);
        reqParams.add(fileNameHeader);
        
        return reqParams;
    }
}

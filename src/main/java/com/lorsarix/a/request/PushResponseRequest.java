/*
 * Answers a call push by POSTing the call id to a fixed endpoint outside ApiUrls. The request
 * carries a Date header and an Authorization header whose digest covers the request values and the
 * same timestamp. getHeaders recomputes both on every call, so each call can produce different
 * values.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.HttpHeader;
import com.lorsarix.xmpp.StringDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseRequest-extending object used for sending push-response call request.
 */
public final class PushResponseRequest extends BaseRequest
{
    /**
     * This method-and-path string is only part of the signed text. It is not used to build the
     * URL.
     */
    private final String pushEndpoint = "POST/api/v2/pushresponse";
    private String callId;
    
    
    /**
     * Constructor to set up request that needs to be executed in order to respond to a call push.
     * 
     * @param userId
     * @param token
     * @param callId
     */
    public PushResponseRequest(int userId, String token, String callId)
    {
        this.httpMethod = "POST";
        this.requestType = 1016;
        this.userId = userId;
        this.token = token.trim();
        this.callId = callId.trim();
    }
    
    @Override
    public final List<HttpHeader> getParams()
    {
        List<HttpHeader> reqParams = new ArrayList<HttpHeader>();
        
        reqParams.add(new HttpHeader("callId", this.callId != null ? this.callId : ""));
        
        return reqParams;
    }

    @Override
    public final List<HttpHeader> getHeaders()
    {
        // A single timestamp in whole seconds feeds both the Date header and the signed text, so
        // the server can rebuild the same string.
        long epochSeconds = System.currentTimeMillis() / 1000L;
        List<HttpHeader> reqHeaders = new ArrayList<HttpHeader>();
        HttpHeader dateHeader = new HttpHeader("Date", Long.toString(epochSeconds));
        
        // The signed text joins, with no separators and in this order: the endpoint string,
        // userId, token, callId, epochSeconds and a decoded constant. Changing the order or any
        // value changes the digest.
        StringBuilder builder = new StringBuilder();
        builder.append(this.pushEndpoint);
        builder.append(this.userId);
        builder.append(this.token);
        builder.append(this.callId);
        builder.append(epochSeconds);
        builder.append(new String(StringDecoder.decode("Y3tZelc0eHpDcVVlbjgqPT00ZkVFUkshM1F6OSpOeSQ=")));
        
        // The header value has the form "HMAC <userId>:<token>:<digest>". The digest is the
        // uppercase SHA-256 hex from sha256Hex, a plain hash of the text rather than a keyed
        // javax.crypto Mac.
        HttpHeader authorizationHeader = new HttpHeader("Authorization", "HMAC " +        
                this.userId + ":" +
                this.token + ":" +
                BaseRequest.sha256Hex(builder.toString()));
        
        reqHeaders.add(dateHeader);
        reqHeaders.add(authorizationHeader);
        
        return reqHeaders;
    }
    
    @Override
    public final String getUrl()
    {
        // The URL is fixed and does not depend on ApiUrls.
        return "https://callcontrol.provider.example/api/v2/pushresponse";
    }
}

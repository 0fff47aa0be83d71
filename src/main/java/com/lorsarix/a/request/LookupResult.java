/*
 * A result bean with one backing field per value. Several getters are aliases of the same field:
 * the four status getters always agree, as do the five text getters, getRequestType with
 * getRequestCode, and getTag with getRequest.
 */
package com.lorsarix.a.request;

/**
 * Result of one request sent by HttpClient: the request's type and tag, the HTTP status code, the
 * reply read as text or as bytes, and the error message of a request that failed. The status stays
 * 0 when no reply arrived, so it never reads as 200.
 */
public class LookupResult
{
    private int requestType;
    private Object tag;
    /**
     * Starts at 0 and keeps that value until setResponseCode runs.
     */
    private int responseCode;
    private String responseData;
    /**
     * Kept separate from responseData, and either one may be null, so callers check the one they
     * read; downloadMedia checks for null before writing.
     */
    private byte[] responseBytes;
    private String responseErrorMsg;

    public void setRequestType(int requestType) { this.requestType = requestType; }
    public int getRequestType() { return requestType; }
    public int getRequestCode() { return requestType; }

    public void setTag(Object tag) { this.tag = tag; }
    public Object getTag() { return tag; }
    public Object getRequest() { return tag; }

    public void setResponseCode(int responseCode) { this.responseCode = responseCode; }
    public int getResponseCode() { return responseCode; }
    public int getStatusCode() { return responseCode; }
    public int getResultCode() { return responseCode; }
    public int getCode() { return responseCode; }

    public void setResponseData(String responseData) { this.responseData = responseData; }
    public String getResponseData() { return responseData; }
    public String getResponse() { return responseData; }
    public String getBody() { return responseData; }
    public String getContent() { return responseData; }
    public String getMessage() { return responseData; }

    public void setResponseBytes(byte[] responseBytes) { this.responseBytes = responseBytes; }
    public byte[] getResponseBytes() { return responseBytes; }

    public void setResponseErrorMsg(String responseErrorMsg) { this.responseErrorMsg = responseErrorMsg; }
    public String getResponseErrorMsg() { return responseErrorMsg; }
}

package com.lorsarix.a.request;

import com.lorsarix.api.HttpHeader;

import java.io.File;
import java.util.List;

/**
 * Interface defining methods needed for a request to be executed.
 */
public interface HttpRequest
{
    /**
     * Returns the URL to which the request should be sent 
     */
    public String getUrl();
    
    /**
     * Returns the request method by which the request is sent to the server
     */
    public String getHttpMethod();
    
    /**
     * Returns the request type associated with this request
     */
    public int getRequestType();
    
    /**
     * Returns the tag that identifies this request
     */
    public Object getTag();
    
    /**
     * Returns the body parameters of the request, or null if none 
     */
    public List<HttpHeader> getParams();
    
    /**
     * Returns additional header values of the request, or null if none 
     */
    public List<HttpHeader> getHeaders();
    
    /**
     * Returns the file to be included in this request, or null if none 
     */
    public File getAttachment();
}

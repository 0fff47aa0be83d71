/*
 * Builds a GET that downloads a stored media file. The user id, session token and file name all go
 * into the URL path, and no body is sent.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;

/**
 * BaseRequest-extending object used for downloading media. The file name is also used as the request's tag.
 */
public final class GetMediaRequest extends BaseRequest
{
    private String fileName;
    
    /**
     * Constructor to set up request that needs to be executed in order to download media from server.
     * 
     * @param userId
     * @param token
     * @param fileName
     */
    public GetMediaRequest(int userId, String token, String fileName)
    {
        this.httpMethod = "GET";
        this.requestType = 1012;
        this.userId = userId;
        this.token = token.trim();
        this.fileName = fileName;
        // The file name doubles as the tag, so the handler can tell which download finished.
        this.tag = fileName;
    }
    
    @Override
    public final String getUrl()
    {
        String url = ApiUrls.getSmsApiBase() + "getmedia/";
        
        // For userId 42, token "abc" and fileName "x.jpg", the result is base +
        // "getmedia/42/token/abc/file/x.jpg". Values are inserted as they are.
        url += getUserId() + "/token/" + getToken() + "/file/" + this.fileName;
        
        return url;
    }
}

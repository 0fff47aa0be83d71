/*
 * Uploads a media file with POST. The user id, token, destination number and file name are copied
 * from an SmsRequest into the URL path, and the file goes out as the attachment. getParams keeps
 * BaseRequest's null, so no body parameters are sent. The SmsRequest becomes the tag, so the
 * handler receives the same object.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.ApiUrls;

import java.io.File;

/**
 * BaseRequest-extending object used for uploading media. It simply appends additional data to URL and sends the file to server.
 */
public final class UploadMediaRequest extends BaseRequest
{
    private String phoneNumber = null;
    private String fileId = null;
    private String fileName = null;
    private File mediaFile = null;
    
    /**
     * Constructor to set up request that needs to be executed in order to upload media to server.
     * 
     * @param smsRequest
     * @param mediaFile
     */
    public UploadMediaRequest(SmsRequest smsRequest, File mediaFile)
    {
        this.httpMethod = "POST";
        this.requestType = 1014;
        
        // A null destination or token from the SmsRequest throws NullPointerException.
        String destinationNumber = smsRequest.getTo();
        this.userId = smsRequest.getUserId();
        this.token = smsRequest.getToken().trim();
        this.mediaFile = mediaFile;
        
        // As in MaximumSizeRequest, one leading "+" is stripped. For example, "+123" becomes
        // "123".
        if(destinationNumber.startsWith("+"))
        {
            this.phoneNumber = destinationNumber.substring(1);
        }
        else
        {
            this.phoneNumber = destinationNumber;
        }
        
        this.fileId = smsRequest.getFileId();
        this.fileName = smsRequest.getFileName();
        // The handler gets back the SmsRequest that supplied these values.
        this.tag = smsRequest;
    }
    
    @Override
    public final File getAttachment()
    {
        // A null mediaFile makes toString report hasFileAttachment>>false.
        return this.mediaFile;
    }
    
    @Override
    public final String getUrl()
    {
        String url = ApiUrls.getSmsApiBase() + "putmedia/";
        
        // For userId 4, token "t", number "123" and fileName "a.png", the result is base +
        // "putmedia/4/token/t/dn/123/file/a.png".
        url += getUserId() + "/token/" + getToken() + "/dn/" + this.phoneNumber + "/file/" + this.fileName;
        
        return url;
    }
}

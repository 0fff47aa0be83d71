/*
 * Holds the state every concrete request sets in its constructor: method, type, tag, user id,
 * session token and optional credentials. Final getters return this state, so a subclass only has
 * to supply a URL and, where needed, body parameters, headers or an attachment. getParams,
 * getHeaders and getAttachment return null by default, which the HttpRequest contract reads as
 * "none". Two static helpers turn a string into a hex digest, and subclasses use them to build
 * signature and client-token values.
 */
package com.lorsarix.a.request;

import com.lorsarix.api.HttpHeader;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Abstract request, used as a basis to creating concrete request objects. 
 */
public abstract class BaseRequest implements HttpRequest
{
    protected String httpMethod;
    protected int requestType;
    protected Object tag;
    /**
     * Unset values are null for the strings and -1 for userId. Subclass getParams methods send an
     * empty string in place of a null.
     */
    protected String email = null;
    protected int userId = -1;
    protected String token = null;
    protected String number = null;
    protected String password = null;
    
    /**
     * Returns the HTTP method used for this request, e.g. POST or GET.
     */
    @Override
    public final String getHttpMethod()
    {
        return this.httpMethod;
    }
    
    /**
     * Returns the type of this request.
     */
    @Override
    public final int getRequestType()
    {
        return this.requestType;
    }
    
    /**
     * Returns the tag assigned to this request, which allows easier identification of the response. 
     */
    @Override
    public final Object getTag()
    {
        return this.tag;
    }
    
    /**
     * Returns the user id associated with this request.
     * 
     * @return User's ID that is associated with this request, or -1 if none. 
     *         A user registration request has no user yet, so it returns -1.
     */
    public final int getUserId()
    {
        return this.userId;
    }
    
    /**
     * Returns the user's session token associated with this request.
     * 
     * @return Session token associated with this request, or null if none. 
     *         A user registration request has no session yet, so it returns null.
     */
    public final String getToken()
    {
        return this.token;
    }
    
    /**
     * Hashes the UTF-8 bytes of base with SHA-256 and returns uppercase hex. Any exception,
     * including the NullPointerException from a null base, is caught and yields null.
     */
    protected static String sha256Hex(String base)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            
            // The width is hash.length*2, which is 64 for SHA-256, so BigInteger is zero-padded to
            // 64 characters. A digest starting with byte 0x00 would otherwise lose two leading
            // characters. Signum 1 makes the bytes read as a positive number.
            String encodedHashedStr = String.format("%0" + (hash.length*2) + "X", new BigInteger(1, hash));
            
            return encodedHashedStr;
        }
        catch(Exception ex)
        {
           return null;
        }
    }
    
    /**
     * Hashes the bytes of message in the platform default charset, not the fixed UTF-8 used by
     * sha256Hex, and returns lowercase hex of 32 characters. Only NoSuchAlgorithmException is
     * caught, so a null message throws.
     */
    protected static String md5Hex(String message)
    {
        try
        {
        	MessageDigest md = MessageDigest.getInstance("MD5");
        	
        	// Reset the digest
        	md.reset();
        	md.update(message.getBytes());
        	byte[] digest = md.digest();
        	
	        /**
	        * Format the digest data as hex
	        */
	        int len = digest.length;
	        StringBuilder buf = new StringBuilder(len << 1);
	        int b;
	        
	        for(int n=0; n<len; n++)
	        {
	           // Masking before the shift keeps a negative byte from sign-extending. For example,
	           // byte 0xA7 gives the high nibble 0xA, which becomes 'a'.
	           b = digest[n] & 0xf0;
	           b >>= 4;
	           buf.append(Character.forDigit(b, 16));
	           // The low nibble follows, so 0xA7 becomes "a7". Character.forDigit writes lowercase
	           // letters.
	           b = digest[n] & 0x0f;
	           buf.append(Character.forDigit(b, 16));
	        }
        
            return buf.toString();
        } 
        catch (NoSuchAlgorithmException ex)
        {
        }
        
        return null;
    }
    
    @Override
	public abstract String getUrl();

	@Override
	public List<HttpHeader> getParams()
	{
		return null;
	}

	@Override
	public List<HttpHeader> getHeaders()
	{
		return null;
	}

	@Override
	public File getAttachment()
	{
		return null;
	}
	
	/**
	 * Calls the overridable getUrl, getParams and getAttachment, so the dump shows each subclass's
	 * own values. A null parameter list prints as "null".
	 */
	@Override
	public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("**********REQUEST-START**********\n");
        builder.append("url>>" + getUrl() + "\n");
        builder.append("requestBody>>" + getParams() + "\n");
        builder.append("requestType>>" + requestType + "\n");
        builder.append("hasFileAttachment>>" + (getAttachment() != null) + "\n");
        builder.append("**********REQUEST-END**********");
        
        return builder.toString();
    }

}

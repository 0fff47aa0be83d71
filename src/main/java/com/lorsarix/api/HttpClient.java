/*
 * Sends one HTTP request described by an HttpRequest and turns the outcome into a LookupResult.
 * sendRequest picks how the connection is built by SDK level: Gingerbread and later use
 * makeClientAuthHttpConnection, and older devices use makeTrustedHttpConnection, which trusts the
 * bundled R.raw.certificate. For POST and DELETE it sets 45-second timeouts, the method and the
 * headers, and for POST it also writes either the URL-encoded params or the raw attachment file.
 * The reply is read as text unless its content type is application/octet-stream, in which case
 * bytes are collected. Exceptions thrown during the exchange end up as the result's error message
 * instead of reaching the caller.
 */
package com.lorsarix.api;

import android.content.Context;
import android.os.Build;

import com.lorsarix.R;
import com.lorsarix.a.request.HttpRequest;
import com.lorsarix.a.request.LookupResult;
import com.lorsarix.utilities.DeviceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

public final class HttpClient {

	/**
	 * Opens a connection whose TLS trusts only the certificate in R.raw.certificate. Returns
	 * null if any step fails.
	 */
	private static HttpURLConnection makeTrustedHttpConnection( String theUrl, Context context ) {

		HttpURLConnection myConn = null;
		// setup ssl keys	
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate ca;
			// The raw resource is parsed as a single X.509 certificate, and the stream is closed
			// in finally even when parsing fails.
			InputStream cert = context.getResources().openRawResource( R.raw.certificate );
			try {
				ca = cf.generateCertificate(cert);
				System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
			} finally {
				cert.close();
			}

			String keyStoreType = KeyStore.getDefaultType();
			KeyStore trustStore = KeyStore.getInstance( keyStoreType );
			// Loading with null creates an empty store, so the only trusted entry is the
			// certificate added next under the alias ca.
			trustStore.load(null, null);
			trustStore.setCertificateEntry("ca", ca);

			URL objUrl = new URL(theUrl);
			String tmfAlg = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance( tmfAlg );
			tmf.init(trustStore);

			String algorithm = "TLS";
			SSLContext sslContext = SSLContext.getInstance( algorithm );
			// No key managers are given, so this context presents no client certificate; only its
			// trust side is customized.
			sslContext.init(null, tmf.getTrustManagers(), null);

			myConn = (HttpURLConnection) objUrl.openConnection();
			// The custom socket factory is installed only on HTTPS connections; a plain http URL
			// is returned as opened.
			if(myConn instanceof HttpsURLConnection) {
				((HttpsURLConnection)myConn).setSSLSocketFactory( sslContext.getSocketFactory() );
			}
			
		} catch (Exception e1) {
			// Any failure in certificate, keystore or URL setup gives the caller null.
			myConn = null;
		}
		
		return myConn;		
	}

    private static HttpURLConnection makeClientAuthHttpConnection( String theUrl ) {

        HttpURLConnection myConn = null;
        // setup ssl keys
        try {
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore trustStore = KeyStore.getInstance( keyStoreType );
            // This store is empty, so the key manager built from it has no client keys to offer.
            trustStore.load(null, null);

            String kmfAlg = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance( kmfAlg );
            kmf.init( trustStore, null );

            String algorithm = "TLS";
            SSLContext sslContext = SSLContext.getInstance( algorithm );
            // Null trust managers make SSLContext fall back to the platform's default trust,
            // unlike makeTrustedHttpConnection.
            sslContext.init( kmf.getKeyManagers(), null, null );

            URL objUrl = new URL(theUrl);

            myConn = (HttpURLConnection) objUrl.openConnection();
            if(myConn instanceof HttpsURLConnection) {
                ((HttpsURLConnection)myConn).setSSLSocketFactory( sslContext.getSocketFactory() );
            }

        } catch (Exception e1) {
            myConn = null;
        }

        return myConn;
    }

    /**
     * Joins pairs as key=value separated by &, with each side URL-encoded as UTF-8. For example,
     * (a,1),(b,x y) gives a=1&b=x+y, and an empty list gives an empty string.
     */
    private static String encodeParams(List<HttpHeader> params)
            throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (HttpHeader pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }

	public static LookupResult sendRequest( HttpRequest request, Context context ) {

		HttpURLConnection myConn = null;
		BufferedInputStream bis = null;
		LookupResult responseObj = null;
		BufferedReader rSt = null;

		// A null request is the one case that returns null instead of a LookupResult.
		if( request == null ) {
			return null;
		}

		// Type and tag are copied first, so even a failed exchange returns a result the caller can
		// match to its request.
		responseObj = new LookupResult();
		responseObj.setRequestType( request.getRequestType() );
		responseObj.setTag( request.getTag() );

		try
		{
			WeakReference<StringBuffer> responseBuffer = null;
			StringBuilder log = new StringBuilder( "Request URL>>" );
			log.append( request.getUrl() );			
			if(request.getUrl() != null && !request.getUrl().trim().equals("") && request.getHttpMethod()!=null) {

                // SDK level alone chooses the builder: from Gingerbread on, the platform default
                // trust applies; below it, only the bundled certificate is trusted.
                if( DeviceUtils.isSdkAtLeast( Build.VERSION_CODES.GINGERBREAD ) ) {
                    myConn = makeClientAuthHttpConnection( request.getUrl() );
                } else {
                    myConn = makeTrustedHttpConnection( request.getUrl(), context );
                }

				String httpMethod = request.getHttpMethod().trim();
				// Only POST and DELETE get timeouts, an explicit method and headers; other methods
				// keep the connection's defaults, which for HttpURLConnection means GET.
				if( httpMethod.equalsIgnoreCase( "POST" ) || 
					httpMethod.equalsIgnoreCase( "DELETE" ) ) {
					
					myConn.setReadTimeout( 45000 );
					myConn.setConnectTimeout( 45000 );
							
					myConn.setRequestMethod( httpMethod );

					if(request.getHeaders() != null)
					{						
						List<HttpHeader> headers = request.getHeaders();
						StringBuilder headersStr = new StringBuilder("Request headers>>");
				        headersStr.append( headers.toString() );
						// Each header pair becomes a request property, and a later pair with the
						// same key replaces the earlier one.
						for(HttpHeader head : headers)
							myConn.setRequestProperty(head.first, head.second);
					}
					
					// Params take precedence: a POST with both params and an attachment sends only
					// the form-encoded params.
					if( httpMethod.equalsIgnoreCase( "POST" ) &&
						request.getParams() != null ) {
						
						StringBuilder parms = new StringBuilder("Request body>>");
				        parms.append( request.getParams().toString() );

						myConn.setDoInput(true);
					    myConn.setDoOutput(true);

					    OutputStream os = myConn.getOutputStream();
					    BufferedWriter writer = new BufferedWriter(
					            new OutputStreamWriter(os, "UTF-8"));
					    // The body has to be fully written and closed before getResponseCode is
					    // read below.
					    writer.write(encodeParams( request.getParams() ) );
					    writer.flush();
					    writer.close();
					    os.close();

					} else if( httpMethod.equalsIgnoreCase( "POST" ) &&
					           request.getAttachment() != null ) {
						
						myConn.setRequestProperty( "Content-Type", "application/octet-stream" );
						myConn.setDoOutput(true);

						File file = request.getAttachment();					
						// The whole file is read into one array sized by its length, so the entire
						// upload is held in memory at once.
						byte[] buffer = new byte[(int) file.length()];
						BufferedInputStream input = new BufferedInputStream(
								                            new FileInputStream( file ) );
						DataInputStream dis = new DataInputStream( input );
						try {
							dis.readFully( buffer );
						} finally {
							dis.close();
						}
						
						OutputStream out = myConn.getOutputStream();
						DataOutputStream stream = new DataOutputStream( out );
						stream.write( buffer );
						stream.flush();
						stream.close();										
					}										
				} 											
			} 
			// getResponseCode completes the exchange, and from here on the reply is handled the
			// same way for every method.
			int rc = myConn.getResponseCode();
			responseObj.setResponseCode( rc );
			String responseType = myConn.getContentType();
			// Any content type other than exactly application/octet-stream (case ignored) is read
			// as text, including a type with a charset suffix.
			if( !responseType.equalsIgnoreCase( "application/octet-stream" ) )
			{
				try {
					rSt= new BufferedReader( new InputStreamReader( myConn.getInputStream() ) );
				} catch( Exception e ) {
					// HttpURLConnection throws from getInputStream for error statuses such as 404,
					// so the body is read from the error stream instead.
					rSt = new BufferedReader( new InputStreamReader( myConn.getErrorStream() ) );					    
				}
				StringBuffer responceFromServer = new StringBuffer();
				responseBuffer = new WeakReference<StringBuffer>( responceFromServer );
				String line = null;
				// readLine drops line terminators, so the lines of a multi-line reply are stored
				// joined with no separator.
				while((line=rSt.readLine())!=null)
				{
					WeakReference<String> lineData = new WeakReference<String>( line );
					responceFromServer.append(line);
					lineData.clear();
				}

				log = new StringBuilder("RESPONSE DATA>>");
		        log.append( responceFromServer.toString() );
					
				responseObj.setResponseData( responceFromServer.toString() );
				responseBuffer.clear();
				
				try
				{
					System.gc();
				}
				catch(Exception ex)
				{   							
					ex.printStackTrace();
				} 						
			}
			else
			{
				// getContentLength returns -1 when the length is unknown, and the loop below then
				// reads until the end of the stream.
				int contentLen = myConn.getContentLength();
				int tryToRead  = 0;
				int bytesReadSoFar = 0;
				responseBuffer = null;
							
				log = new StringBuilder( "Response Code " );
				log.append( rc );
				log.append( " Content Length " );
				log.append( contentLen );
				log.append( " Type " );
				log.append( responseType );
   			 
   				try
   				{  
   					bis = new BufferedInputStream( myConn.getInputStream() );  
   					ByteArrayOutputStream fromServer = new ByteArrayOutputStream();
   					byte []chunk = new byte[1024];
					while( contentLen < 0 || contentLen > bytesReadSoFar )
					{								
						// Reads are capped at the bytes still expected; for example, a length of
						// 2500 is asked for as 1024, 1024 and then 452.
						if( contentLen >= 0 && ( contentLen - bytesReadSoFar ) < 1024 )
							tryToRead = contentLen - bytesReadSoFar;
						else
							tryToRead = 1024;

						// read may return fewer bytes than asked for, so progress is tracked by
						// the actual count in rc1.
						int rc1= bis.read(chunk, 0, tryToRead);
						if(-1 != rc1 )
						{
							fromServer.write( chunk, 0, rc1 );
							bytesReadSoFar += rc1;
						}
						else
						{
							log = new StringBuilder( "Inside while: rc = -1: bytesReadSoFar = " );
							log.append( bytesReadSoFar );
							log.append( " tryToRead " );
							log.append( tryToRead );								
							// An end of stream before the expected length, or the normal end when
							// the length is unknown, returns whatever was read so far.
							responseObj.setResponseBytes( fromServer.toByteArray() );
							//Code for 0 length media
							log = new StringBuilder("RESPONSE DATA>> Read binary data - ");
					        log.append( bytesReadSoFar );
                            log.append(" bytes");
							
							System.gc();
							return responseObj;						
						}
					} 
							   		    							
					// Reached when exactly contentLen bytes have been read; a length of 0 skips
					// the loop and stores an empty array.
					responseObj.setResponseBytes( fromServer.toByteArray() );
					//Code for 0 length media
					log = new StringBuilder("RESPONSE DATA>> Read binary data - ");
			        log.append( bytesReadSoFar );
                    log.append(" bytes");
					System.gc();							
				}
				catch(Exception e)
				{   							
					// A failure while reading binary data is only printed, so the result keeps its
					// response code but has no bytes and no error message.
					e.printStackTrace();
				}						
			}			
		}									
		catch(MalformedURLException me)
		{				
			// Each catch records only the exception message on the result, so callers check the
			// error message instead of catching.
			StringBuilder log = new StringBuilder( "sendHttpRequest::" );
			log.append( me.getMessage() );
			responseObj.setResponseErrorMsg( me.getMessage() );				
		}
		catch(SSLException e)
		{
			StringBuilder log = new StringBuilder( "sendHttpRequest::" );
			log.append( e.getMessage() );
			responseObj.setResponseErrorMsg( e.getMessage() );
		}
		catch(IOException e)
		{			
			StringBuilder log = new StringBuilder( "sendHttpRequest::" );
			log.append( e.getMessage() );
			responseObj.setResponseErrorMsg( e.getMessage() );				
		}
		catch(Exception e)
		{				
			StringBuilder log = new StringBuilder( "sendHttpRequest::" );
			log.append( e.getMessage() );
			responseObj.setResponseErrorMsg( e.getMessage() );
		}
		finally
		{    		
			// Only the text reader is closed here, and a failure to close it overwrites any
			// earlier error message.
			if(rSt!=null)
			{
				try {
					rSt.close();
					
				} catch ( IOException e ) {
					responseObj.setResponseErrorMsg( e.getMessage() );
					StringBuilder log = new StringBuilder( "responseObj.responseErrorMsg>>" );
					log.append( responseObj.getResponseErrorMsg() );
				}
			}
		}
		return responseObj;		
	}
}

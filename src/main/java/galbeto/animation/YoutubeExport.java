/*
 * Signs in to a YouTube account and uploads an exported video file. Both steps run on worker
 * threads. login posts the credentials as a form, takes the token that follows "Auth=" in a 200
 * response, and stores it in CredentialRepository; any other outcome stores an empty string.
 * publish starts only when CredentialRepository reports a valid token. It posts the waiting state
 * to the main-thread handler, calls upload, then sends a status message through the same handler.
 * upload sends one multipart body with Atom metadata and the file bytes, deletes the file, and
 * clears the token on any response code of 400 or above.
 */
package galbeto.animation;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.util.ByteArrayBuffer;

import galbeto.FlipBoomToshiba.R;

public class YoutubeExport {
	/**
	 * Endpoint for the form POST in login.
	 */
	public final static String kLoginURL = "https://www.google.com/accounts/ClientLogin";
	/**
	 * Endpoint for the multipart POST in upload.
	 */
	public final static String kUploadURL = "https://uploads.gdata.youtube.com/feeds/api/users/default/uploads";
	public final static String kClientId = "CLIENT_ID_PLACEHOLDER";
	public final static String kDevKey = "DEV_KEY_PLACEHOLDER";

	public static boolean trustAll = false;

	// accepts any host name without checking it
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};


	/**
	 * Runs on a new thread, so both callbacks run on that thread. A network error prints a stack
	 * trace and runs failedCallback; an encoding or URL error only prints it.
	 */
	public static void login(final String username, final String password, final Runnable callback, final Runnable failedCallback) {

		Thread nthread = new Thread() {
			public void run() {
				try {
					// Each value is URL-encoded so that an '&' or '=' in a password cannot split
					// the form fields: "a&b" is sent as "a%26b".
					String encodedUser = URLEncoder.encode(username, "utf-8");
					String encodedPassword = URLEncoder.encode(password, "utf-8");
					String urlParameters = "Email=" + encodedUser + "&Passwd=" + encodedPassword + "&service=youtube&source=BoomGoggles";
					HttpsURLConnection connection = (HttpsURLConnection) new URL( kLoginURL ).openConnection();
				
					connection.setDoOutput( true );
	                connection.setDoInput( true );
	                connection.setRequestProperty("Accept-Charset", "utf-8");
	                connection.setInstanceFollowRedirects( true );
	                connection.setRequestMethod( "POST" );
	                connection.setRequestProperty( "Content-Type", 
	                        "application/x-www-form-urlencoded");		
	                connection.setRequestProperty( "charset", "utf-8");	                
	                connection.setRequestProperty( "Content-Length",
	                         Integer.toString(urlParameters.getBytes().length));
	                connection.setUseCaches( false );
	
	                DataOutputStream wr = new DataOutputStream (
	                        connection.getOutputStream ());
	                wr.writeBytes (urlParameters);
	                wr.flush ();
	                wr.close ();
	                
	                int ret = connection.getResponseCode();
	                // Only 200 counts as a sign-in; every other code clears the stored token and
	                // runs failedCallback.
	                if (ret == 200) 
	                {
	                	//Translate result
		        		InputStream is = connection.getInputStream();	

						BufferedInputStream bis = new BufferedInputStream(is);
		 
		                /* Now read the retrieved document from the stream into a byte array */
		                ByteArrayBuffer baf = new ByteArrayBuffer(500);
		                int current = 0;
		                // Reads one byte at a time until read returns -1 at end of stream, growing
		                // the buffer as needed.
		                while((current=bis.read()) != -1){
		                   baf.append((byte)current);
		                }
		           			 
		                /* Close the connection */
		                connection.disconnect();         
		                
		                //Assemble result
		        		String str = new String(baf.toByteArray());
		        		// The token is everything after "Auth=" to the end of the body, with the
		        		// line breaks removed. For "SID=x\nAuth=abc\n", index+5 skips the five
		        		// characters of "Auth=", which gives "abc\n" and then "abc".
		        		int index = str.indexOf("Auth=");
		        		if (index < 0)
		        		{
							// An empty string replaces any earlier token, so a failed sign-in does
							// not leave an old token in place.
							CredentialRepository.setYoutubeAuth("");
							failedCallback.run();
		        		}
		        		else
		        		{
		        			String auth = str.substring(index+5);
		        			auth = auth.replaceAll("\n", "");
		        			CredentialRepository.setYoutubeAuth(auth.replaceAll("\r",""));
		        			callback.run();
		        		}
	                }
	                else
	                {
						CredentialRepository.setYoutubeAuth("");
	        			failedCallback.run();
					} 
				} 
				catch (UnsupportedEncodingException error)
				{
					error.printStackTrace();
				} 
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					failedCallback.run();
				} 
			}
		};
		nthread.start();		
	}

	
	/**
	 * Does nothing when there is no valid token, so the handler receives neither the waiting-state
	 * call nor a status message.
	 */
	public static void publish(final File exportPath, final Handler mainThreadHandler) {
		
		if (CredentialRepository.youtubeAuthIsValid()) 
		{
			Thread nthread = new Thread() {
				public void run() {
			    
					mainThreadHandler.post(new Runnable() {
						public void run() {
							AnimationishActivity.sActivity.enableExportWaitingState();
						}
					});
					
				    boolean success = upload(exportPath);
					if (!success) 
						Log.i("ToonGoggles", "Cannot create episode.");
					    
				    // Sent on success and on failure alike, carrying the success flag and the
				    // YouTube icon.
				    mainThreadHandler.sendMessage(AnimationishActivity.createStatusMessage(success, R.drawable.youtube, ""));
				}
			};
			
			nthread.start();
		}
	}
	
	
	/**
	 * Returns true only when no exception occurs and the response code is below 400. The whole
	 * file is read into memory, and the file is deleted once the body has been written.
	 */
	private static boolean upload(File exportPath) {
		boolean operationSucceded = false;
	    try 
	    {
		    HttpsURLConnection connection = (HttpsURLConnection) new URL( kUploadURL ).openConnection();
		    
		    connection.setDoOutput( true );
            connection.setDoInput( true );
            
			String kBoundary = "faf2f3faf4f5623624ffaaf6f2bacbac";
			String kLineSep = "\r\n";
			String kTwoHyphens = "--";
			// Closing delimiter: CRLF, "--", the boundary, then "--". That is 2 + 2 + 32 + 2 = 38
			// bytes.
			String donePart = kLineSep + kTwoHyphens + 
								kBoundary +
								kTwoHyphens;
	
			// First delimiter, the Atom metadata part with a fixed title, description, category
			// and keyword, and then the second delimiter with the binary part's headers. It ends
			// with a blank line, so the file bytes follow directly.
			String firstPart = kTwoHyphens + kBoundary + kLineSep +
					   "Content-Type: application/atom+xml; charset=UTF-8" + kLineSep +
					   kLineSep +
					   "<?xml version=\"1.0\"?>" + kLineSep +
					   "<entry xmlns=\"http://www.w3.org/2005/Atom\" " + "xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">"+
					   " <media:group>"+
					   " <media:title type=\"plain\">" + "An animation"+ "</media:title>"+
					   " <media:description type=\"plain\"> " +"This is an animation"+ "</media:description>"+
					   " <media:category scheme=\"http://gdata.youtube.com/schemas/2007/categories.cat\">"+
					   "People"+ "</media:category> <media:keywords>animation</media:keywords> </media:group> </entry>"+ kLineSep +
					   kTwoHyphens + kBoundary + kLineSep +
					   "Content-Type: application/octet-stream" + kLineSep + 
					   "Content-Transfer-Encoding: binary" + kLineSep +
					   kLineSep;		
			
			byte[] first = firstPart.getBytes();
			byte[] done = donePart.getBytes();
			long computedLength = first.length + exportPath.length() + done.length;
	
			// Connect
		    connection.setRequestMethod( "POST" );
		    
	        // Construct and send the request
			connection.setRequestProperty( "Authorization", "GoogleLogin Auth=" + CredentialRepository.youtubeAuth); 
			connection.setRequestProperty( "GData-Version", "2");
			connection.setRequestProperty( "X-GData-Key", "key=" + "API_KEY_PLACEHOLDER");
			connection.setRequestProperty( "Slug", exportPath.getName());
			connection.setRequestProperty( "Content-Type", "multipart/related; boundary=\"" + kBoundary + "\"");
			connection.setRequestProperty( "Content-Length", Integer.toString((int)computedLength));
			connection.setRequestProperty("Connection", "close");
			connection.setUseCaches( false );
			
			DataOutputStream wr = new DataOutputStream (
			       connection.getOutputStream ());
			
			FileInputStream inputStream = new FileInputStream(exportPath);  
			// The file length is narrowed to int to size the array that holds the whole file.
			byte[] avidata = new byte[(int) exportPath.length()];
			// readFully fills the whole array, or throws EOFException if the file is shorter than
			// its reported length.
			new DataInputStream(inputStream).readFully(avidata);
			inputStream.close();
			
			// Generate the whole body
			wr.write(first);
			wr.write(avidata);
			wr.write(done);
			
			// Send it to server
			wr.flush ();
			wr.close ();
			
			try {
				inputStream.close();
				// The file is deleted before the response code is read, so it is removed whether
				// or not the server accepts the upload.
				exportPath.delete();
			} catch (IOException e) {
				Log.i("Publish", "Cannot delete file");
			}
			
			int ret = connection.getResponseCode();
			Log.i("Publish", "response code: " + ret);
			
			// An error response clears the stored token, so the next publish depends on a new
			// login.
			if (ret >= 400) {
				CredentialRepository.setYoutubeAuth("");
			}
			
        	//Translate result
    		InputStream is;
    		// For error codes HttpURLConnection.getInputStream throws, so the error stream is read
    		// instead.
    		if (ret >= 400) {
    			is = connection.getErrorStream();
    		} else {
    			is = connection.getInputStream();
    		}
		
			BufferedInputStream bis = new BufferedInputStream(is);
	 
            /* Now read the retrieved document from the stream into a byte array */
            ByteArrayBuffer baf = new ByteArrayBuffer(500);
            int current = 0;
            while((current=bis.read()) != -1){
               baf.append((byte)current);
            }
       			 
            /* Close the connection */
            connection.disconnect();
            
            // Codes below 400, including 3xx, count as success.
            operationSucceded = (ret < 400);
    		
            //Assemble result
    		String str = new String(baf.toByteArray());
    		
    		// The response body is only logged; it does not affect the result.
    		Log.i("Publish", str);
		} 
	    catch (Exception error) 
	    {
	    	Log.i("Publish", "EXCEPTION CATCHED :-(");
			error.printStackTrace();
		} 
	    
	    return operationSucceded;
	}
}

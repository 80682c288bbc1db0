/*
 * Runs on a background thread that POSTs a chat message, with its timestamp and user id, as a form
 * to a URI and reports through the caller's Handler. Unlike the fetch threads, it signals the
 * outcome in Message.what. run calls useHttpPost and checks the raw reply text. A reply other than
 * a single "0" line gives what SCRIVI_CHAT and arg1 1. A "0" reply, a non-200 status or a
 * transport error gives what -1.
 */
package it.android.dev.thevampirediaries;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class pubblicaChat extends Thread{
	private String messaggio;
	private long data;
	private int id_user;
	/**
	 * The value of what on success, visible in the package so handlers can match it.
	 */
	protected static final int SCRIVI_CHAT=1;
	private Message message = new Message();
	private URI url; 
	private Handler handler;
	public pubblicaChat(Handler handler, long data, String messaggio, int id_user, String url){
		try {
			this.handler=handler;
			this.data=data;
			this.messaggio=messaggio;
			this.id_user=id_user;
			this.url = new URI(url);
		} catch (URISyntaxException e) {
			// A malformed URL sends what -1 straight from the constructor, and url stays null.
			message.what=-1;
			e.printStackTrace();
			handler.sendMessage(message);			
		}
	}
	public void run(){
		try {
			String read = useHttpPost(this.url); 
			Log.d("TVD MORE_NEWS0","Feeds ottenuti dalla stringa JSON");
			// convertStreamToString appends "\n" to each line, so a body of "0" or "0\n" becomes
			// "0\n" and counts as failure. A body of "1" counts as success.
			if(!read.equals("0\n")){
				message.what=SCRIVI_CHAT;
				message.arg1=1;
			}else{
				message.what=-1;
			}			
		} catch (NoHttpResponseException e) {
			// A non-200 status and a transport error both arrive here as NoHttpResponseException.
			message.what=-1;			
		} 
		handler.sendMessage(message);		 				
	}
	
	private String convertStreamToString(InputStream is) {
	       
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // A newline is appended because readLine drops the terminator, and the check in
	            // run depends on that trailing "\n".
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }	   
	    return sb.toString();
	}

	private String useHttpPost(URI path) throws NoHttpResponseException {
		InputStream ins;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpclient; 
		HttpPost httppost;
		HttpResponse response;
		
		nameValuePairs.add(new BasicNameValuePair("messaggio",this.messaggio));
		// The timestamp is sent as the decimal text of the long value.
		nameValuePairs.add(new BasicNameValuePair("data",String.valueOf(this.data)));	 	
		nameValuePairs.add(new BasicNameValuePair("id_user",String.valueOf(this.id_user)));	  
		
	 	try {
	        httpclient = new DefaultHttpClient();
	        httppost = new HttpPost(path);		        
	        // All three pairs are sent as one URL-encoded form body.
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));		        
	        response = httpclient.execute(httppost);
	        
	        // Any status other than 200 is reported as NoHttpResponseException, which run maps to
	        // what -1.
	        if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	        	throw new NoHttpResponseException("Response was not ok"); 	
	        }	        		        
	        
	        ins = response.getEntity().getContent();
	        // The whole body is read into a string, and convertStreamToString closes the stream.
	        return convertStreamToString(ins);
	    } catch (ClientProtocolException ex) {	    	
	        Log.e("TVD MORE_NEWS2","ClientProtocolException:"+ex.getLocalizedMessage());
	        throw new NoHttpResponseException("Connection Error, No acceptable response");
	    } catch (IOException ex) {
	    	Log.e("TVD MORE_NEWS3","IOException:"+ex.getLocalizedMessage());
	        throw new NoHttpResponseException("Connection Error, No acceptable response");
	    }
	}	
}

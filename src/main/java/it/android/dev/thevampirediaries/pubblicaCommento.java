/*
 * Runs on a background thread that POSTs a comment, with user id, news id and date text, as a form
 * to a URI and reports the result in Message.arg1 to the caller's Handler. run calls useHttpPost
 * and compares the raw reply text: any reply other than a single "0" line gives arg1 4, while a
 * "0" reply, a non-200 status or a transport error gives -4. A malformed URL is reported from the
 * constructor with arg1 -1.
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

public class pubblicaCommento extends Thread{
	private Handler handler;
	private String commento;
	private int id_news;
	private int id_user;
	private String data;
	private URI url; 
	/**
	 * This single instance is used by both the constructor's error path and run.
	 */
	private Message message = new Message();
	public pubblicaCommento(Handler handler, String commento, int id_news, int id_user, String data, String url){
		try {
			this.handler=handler;
			this.commento=commento;
			this.id_news=id_news;
			this.id_user=id_user;
			this.data=data;
			this.url = new URI(url);
		} catch (URISyntaxException e) {
			// The constructor's error code is -1, which differs from the -4 that run uses for
			// failures.
			message.arg1=-1;
			e.printStackTrace();
			handler.sendMessage(message);			
		}
	}
	public void run(){
		try {
			String read = useHttpPost(this.url); 
			Log.d("TVD MORE_NEWS0","Feeds ottenuti dalla stringa JSON");
			// The reply text ends in "\n" from convertStreamToString. So a body "0" becomes "0\n"
			// and gives -4, and a body "1" gives 4.
			if(!read.equals("0\n")){
				message.arg1=4;
			}else{
				message.arg1=-4;
			}			
		} catch (NoHttpResponseException e) {
			// A transport failure produces the same code as a "0" reply, so the handler sees one
			// value for both.
			message.arg1=-4;			
		}
		handler.sendMessage(message);		 				
	}
	
	private String convertStreamToString(InputStream is) {
	       
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // Each line is followed by "\n", which the comparison in run relies on.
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
		
		nameValuePairs.add(new BasicNameValuePair("commento",this.commento));
		nameValuePairs.add(new BasicNameValuePair("id_user",String.valueOf(this.id_user)));	  
		nameValuePairs.add(new BasicNameValuePair("id_news",String.valueOf(this.id_news)));	  
		// The date is passed in as text and sent as given, without formatting here.
		nameValuePairs.add(new BasicNameValuePair("data",this.data));	        
	 	try {
	        httpclient = new DefaultHttpClient();
	        httppost = new HttpPost(path);		        
	        // All four pairs go out as one application/x-www-form-urlencoded body.
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));		        
	        response = httpclient.execute(httppost);
	        
	        // Any status other than 200 becomes NoHttpResponseException, and run reports -4.
	        if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	        	throw new NoHttpResponseException("Response was not ok"); 	
	        }	        		        
	        
	        ins = response.getEntity().getContent();
	        // The reply is read in full and its stream is closed by convertStreamToString.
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

/*
 * Runs on a background thread that POSTs to a set URI, reads the reply as text, turns the entries
 * of the JSON object's "array" into Dati3Serie records and reports back through the caller's
 * Handler. run drives the chain: useHttpPost reads the body through convertStreamToString, then
 * parseFeeds builds the records through loadFeed. parseFeeds stores its list in the feeds field,
 * and run reads that field into the single Message the object holds. arg1 carries the outcome: 2
 * with the list in obj on success, and -1 with obj null after a network, status or top-level JSON
 * failure.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class prelevaSetupPuntate extends Thread{
	private Handler handler;
	private URI url;
	private ArrayList<Dati3Serie> feeds;
	/**
	 * One Message per object. The constructor's error path and run both write into this same
	 * instance and send it.
	 */
	private Message message = new Message();
	public prelevaSetupPuntate(Handler handler, String url){
		try {
			this.handler=handler;
			// If the URL is malformed, the constructor sends the message with arg1 -1 at once and
			// url stays null.
			this.url = new URI(url);
		} catch (URISyntaxException e) {
			message.arg1=-1;
			e.printStackTrace();
			handler.sendMessage(message);			
		}
	}
	public void run(){
		try {
			String read = useHttpPost(this.url); 
			// The return value is not used, because parseFeeds assigns the feeds field itself and
			// the next lines read that field.
			parseFeeds(read);
			Log.d("TVD MORE_NEWS0","Feeds ottenuti dalla stringa JSON");
			message.obj = feeds;
			message.arg1=2;		
		} catch (NoHttpResponseException e) {
			message.obj=null;
			message.arg1=-1;			
		} catch (JSONException e){
			feeds=null;
	        Log.e("TVD MORE_NEWS1","Errore durante il parsing JSON:"+e.getLocalizedMessage());
	        message.obj=null;
			message.arg1=-1;						
		}
		// Reached after success and after either caught failure, so each run ends with one send to
		// the handler.
		handler.sendMessage(message);		 				
	}
	
	private String convertStreamToString(InputStream is) {
	       
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // readLine strips line terminators, so a newline is appended after every line. A
	            // body "x" with no trailing newline comes back as "x\n".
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
		nameValuePairs.add(new BasicNameValuePair("num_puntate","0"));	
	 	try {
	        httpclient = new DefaultHttpClient();
	        httppost = new HttpPost(path);		        
	        response = httpclient.execute(httppost);
	        
	        // Any status other than 200 becomes NoHttpResponseException, which run turns into arg1
	        // -1.
	        if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	        	httpclient.getConnectionManager().shutdown();
	        	throw new NoHttpResponseException("Response was not ok"); 	
	        }	        		        
	        
	        ins = response.getEntity().getContent();
	        String read = convertStreamToString(ins);
	        httpclient.getConnectionManager().shutdown();
	        return read;
	    } catch (ClientProtocolException ex) {	    	
	        Log.e("TVD MORE_NEWS2","ClientProtocolException:"+ex.getLocalizedMessage());
	        throw new NoHttpResponseException("Connection Error, No acceptable response");
	    } catch (IOException ex) {
	    	Log.e("TVD MORE_NEWS3","IOException:"+ex.getLocalizedMessage());
	        throw new NoHttpResponseException("Connection Error, No acceptable response");
	    }
	}	
	private ArrayList<Dati3Serie> parseFeeds (String jsonString) throws JSONException{		
	    JSONObject jsono = new JSONObject(jsonString);
	    // A body that is not a JSON object, or one without an "array" key, throws out of
	    // parseFeeds, and run then reports -1.
	    JSONArray jso = jsono.getJSONArray("array");	    
	    	    
	    feeds = new ArrayList<Dati3Serie>();	       
	    
	    for(int i=0;i<jso.length();i++){	     
	    	// A bad entry is logged and skipped instead of failing the whole parse. With three
	    	// entries where the second lacks "titolo_3serie", the list holds two records.
	    	try{
				feeds.add (loadFeed (jso.getJSONObject (i)));
			}catch(JSONException ex){
				Log.e("TVD MORE_NEWS4","Errore nel parsing del feed "+i+","+ex.getMessage());
			}	
	    }
	    return feeds;		
	}
	private Dati3Serie loadFeed (JSONObject json_data) throws JSONException {
		Dati3Serie classPuntate;
		classPuntate= new Dati3Serie();
		// getInt and getString throw JSONException when a key is missing or cannot be converted,
		// and the loop in parseFeeds catches that for each entry.
		classPuntate.setDati(json_data.getInt("id_3serie"), 
				json_data.getString("titolo_3serie"),
				json_data.getString("testo_3serie"),
				json_data.getString("video_3serie"));
	    return classPuntate;
	} 
}

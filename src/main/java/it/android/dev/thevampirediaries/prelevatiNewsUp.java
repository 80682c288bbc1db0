/*
 * Runs on a background thread that POSTs an id_ultima_news form field to a URI, parses the "array"
 * of the JSON reply into DatiNews records and reports one Message to the caller's Handler. The
 * path is run, then useHttpPost and convertStreamToString for the reply text, then parseFeeds and
 * loadFeed for the records. The records are stored in the feeds field and then put into the held
 * Message. arg1 codes the outcome: 4 with the list on success, 5 when the JSON error text contains
 * "no_news", and -1 for transport, status or other JSON failures.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class prelevatiNewsUp extends Thread{
	private Handler handler;
	private URI url;
	/**
	 * Kept as text and sent unchanged as the id_ultima_news form field.
	 */
	private String id_ultima_news;
	private ArrayList<DatiNews> feeds;
	private Message message = new Message();	
	public prelevatiNewsUp(Handler handler, String id_ultima_news,String url){
		try {
			this.handler=handler;
			this.id_ultima_news=id_ultima_news;
			this.url = new URI(url);
		} catch (URISyntaxException e) {
			// The constructor's error path sends arg1 -1 at once, leaving url null.
			message.arg1=-1;
			e.printStackTrace();
			handler.sendMessage(message);			
		}
	}
	public void run(){
		try {
			String read = useHttpPost(this.url); 
			parseFeeds(read);		
			Log.d("TVD MORE_NEWS0","Feeds ottenuti dalla stringa JSON");
			message.obj = feeds;
			// No size threshold applies here: any parsed list, even an empty one, gives arg1 4.
			message.arg1=4;
		} catch (NoHttpResponseException e) {
			message.obj=null;
			message.arg1=-1;			
		} catch (JSONException e){
			// An error message containing "no_news" is reported as arg1 5 with no log entry. Every
			// other JSON failure gives -1.
			if(e.getMessage().contains("no_news")){
				message.obj=null;
				message.arg1=5;
	        }else{
	        	feeds=null;
		        Log.e("TVD MORE_NEWS1","Errore durante il parsing JSON:"+e.getLocalizedMessage());
		        message.obj=null;
				message.arg1=-1;		
	        }			
		}
		handler.sendMessage(message);		 				
	}
	
	private String convertStreamToString(InputStream is) {
	       
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // A newline is re-added after each line that readLine returns.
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
		nameValuePairs.add(new BasicNameValuePair("id_ultima_news",this.id_ultima_news));	        
	 	try {
	        httpclient = new DefaultHttpClient();
	        httppost = new HttpPost(path);		        
	        // The single pair is sent as a URL-encoded form body.
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));		        
	        response = httpclient.execute(httppost);
	        
	        // Any status other than 200 is turned into NoHttpResponseException, so run reports -1.
	        if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	        	httpclient.getConnectionManager().shutdown();
	        	throw new NoHttpResponseException("Response was not ok"); 	
	        }	        		        
	        
	        ins = response.getEntity().getContent();
	        String read = convertStreamToString(ins);
	        // The connection manager is shut down only after the body string has been fully read.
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
	private ArrayList<DatiNews> parseFeeds (String jsonString) throws JSONException{		
	    JSONObject jsono = new JSONObject(jsonString);
	    JSONArray jso = jsono.getJSONArray("array");	    
	    	    
	    feeds = new ArrayList<DatiNews>();	       
	    
	    for(int i=0;i<jso.length();i++){	     
	    	try{
				// A failing entry is logged by index and skipped, while the remaining entries are
				// still parsed.
				feeds.add (loadFeed (jso.getJSONObject (i)));
			}catch(JSONException ex){
				Log.e("TVD MORE_NEWS4","Errore nel parsing del feed "+i+","+ex.getMessage());
			}	
	    }
	    return feeds;		
	}
	private DatiNews loadFeed (JSONObject json_data) throws JSONException {
		DatiNews classNews;
	    classNews= new DatiNews();
		// Each field is read in the order setDati expects. A missing or unconvertible value
		// throws, and parseFeeds catches that for the entry.
		classNews.setDati(json_data.getInt("id_news"), 
				json_data.getString("titolo_news"),
				json_data.getString("testo_news"),
				json_data.getString("img_news"),
				json_data.getString("video_news"),
				json_data.getString("data_news"));
	    return classNews;
	} 
}

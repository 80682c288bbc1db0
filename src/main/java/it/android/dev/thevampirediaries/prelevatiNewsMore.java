/*
 * Runs on a background thread that POSTs a num_news form field to a URI, parses the "array" of the
 * JSON reply into DatiNews records and sends one Message to the caller's Handler. run calls
 * useHttpPost, which sends the form body and reads the reply through convertStreamToString. It
 * then calls parseFeeds, which fills the feeds field entry by entry through loadFeed. arg1 in the
 * single held Message codes the outcome: 1 when at least ten records parsed, 2 when fewer did, 3
 * when the JSON error text contains "no_news", and -1 for transport, status or other JSON
 * failures.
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

public class prelevatiNewsMore extends Thread{
	private Handler handler;
	private URI url;
	/**
	 * Sent to the server as the num_news form field, written as decimal text.
	 */
	private int num_news;
	private ArrayList<DatiNews> feeds;
	private Message message = new Message();
	public prelevatiNewsMore(Handler handler, int num_news,String url){
		try {
			this.handler=handler;
			this.num_news=num_news;
			this.url = new URI(url);
		} catch (URISyntaxException e) {
			// The constructor's error path sends the shared message at once, with arg1 -1 and url
			// left null.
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
			// Ten is the threshold, counted over records that parsed rather than raw array
			// entries. Twelve parsed records give arg1 1, seven give arg1 2, and obj holds the
			// list in both cases.
			if(feeds.size()>=10){
				message.obj = feeds;
				message.arg1=1;
			}else{
				message.obj = feeds;
				message.arg1=2;
			}
		} catch (NoHttpResponseException e) {
			message.obj=null;
			message.arg1=-1;			
		} catch (JSONException e){
			// A JSONException whose message contains "no_news" counts as a separate empty result
			// (arg1 3), not an error, and it is not logged.
			if(e.getMessage().contains("no_news")){
				message.obj=null;
				message.arg1=3;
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
	            // Each line gets a newline back, because readLine removes the terminator.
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
		// This pair is the only field in the form body.
		nameValuePairs.add(new BasicNameValuePair("num_news",String.valueOf(num_news)));	        
	 	try {
	        httpclient = new DefaultHttpClient();
	        httppost = new HttpPost(path);		        
	        // UrlEncodedFormEntity sends the pairs as an application/x-www-form-urlencoded request
	        // body.
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));		        
	        response = httpclient.execute(httppost);
	        
	        // Any status other than 200 is reported as NoHttpResponseException, and run maps that
	        // to -1.
	        if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	        	httpclient.getConnectionManager().shutdown();
	        	throw new NoHttpResponseException("Response was not ok"); 	
	        }	        		        
	        
	        ins = response.getEntity().getContent();
	        String read = convertStreamToString(ins);
	        // The shutdown happens only after the whole body has been read into the string, since
	        // the stream is consumed and closed in convertStreamToString.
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
				// A malformed entry is logged with its index and skipped, so the list can be
				// shorter than the array.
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
		// The six values are read in the order setDati takes them. A missing key throws
		// JSONException, and parseFeeds catches that for the entry.
		classNews.setDati(json_data.getInt("id_news"), 
				json_data.getString("titolo_news"),
				json_data.getString("testo_news"),
				json_data.getString("img_news"),
				json_data.getString("video_news"),
				json_data.getString("data_news"));
	    return classNews;
	} 
}

/*
 * Downloads the news list on its own thread and sends one Message to the handler. run POSTs to the
 * URL with no body and parses the reply's array into DatiNews objects. On success arg1 = 1 and the
 * list is in obj, even when the list is empty. A failed request, a status other than 200, or a
 * reply that is not a JSON object with an array field gives arg1 = -1 with obj null. A malformed
 * URL is reported from the constructor, also with arg1 = -1.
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread che scarica l'elenco delle news.
 */
public class prelevaSetupNews extends Thread
{
	private Handler handler;
	private Message message = new Message();
	private URI url;
	
	/**
	 * ArrayList di DatiNews
	 */
	private ArrayList<DatiNews> feeds;
	
	public prelevaSetupNews(Handler handler, String url)
	{
		try
		{
			this.handler	= handler;
			this.url		= new URI(url);
		}
		catch (URISyntaxException e)
		{
			message.arg1 = -1;
			e.printStackTrace();
			handler.sendMessage(message);
		}
		
	}
	
	public void run()
	{
		try
		{
			String read = useHttpPost(url);
			parseFeeds(read);
			Log.d("TVD MORE_NEWS0", "Feeds ottenuti dalla stringa JSON");
			message.obj = feeds;
			message.arg1 = 1;
		}
		catch (NoHttpResponseException e)
		{
			message.obj = null;
			message.arg1 = -1;
		}
		catch (JSONException e) 
		{
			// parseFeeds assigns feeds only after the array is found. Setting it to null here
			// keeps the field empty after a failed parse rather than holding any earlier list.
			feeds = null;
			Log.e("TVD MORE_NEWS1", "Errore durante il parsing JSON:"+e.getLocalizedMessage());
			message.obj = null;
			message.arg1 = -1;
		} 
		handler.sendMessage(message);
		
	}
	
	/**
	 * Appends \n after every line, so the text handed to the JSON parser always ends with a
	 * newline, which it skips as whitespace. A read error is only printed, and the partial text is
	 * returned; that text then reaches the parser.
	 */
	private String convertStreamToString(InputStream is)
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try
	    {
	        while ((line = reader.readLine()) != null)
	        {
	            sb.append(line + "\n");
	        }
	    } 
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	    finally
	    {
	        try 
	        {
	            is.close();
	        } 
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	/**
	 * No form entity is set, so the POST has no body. Any failure, including a non-200 status,
	 * leaves this method as NoHttpResponseException.
	 */
	private String useHttpPost(URI url) throws NoHttpResponseException
	{
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			
			// Controllo della risposta!
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				httpclient.getConnectionManager().shutdown();
				throw new NoHttpResponseException("Response was not ok");
			}
			InputStream ins = response.getEntity().getContent();
			String read = convertStreamToString(ins);
			httpclient.getConnectionManager().shutdown();
			return read;
			
		} 
		catch (ClientProtocolException ex)
		{
			// ClientProtocolException extends IOException, so its clause must come before the
			// IOException one.
			Log.e("TVD MORE_NEWS2","ClientProtocolException:"+ex.getLocalizedMessage());
			throw new NoHttpResponseException("Connection Error, No acceptable response");
			
		}
		catch (IOException ex)
		{
			Log.e("TVD MORE_NEWS3","IOException:"+ex.getLocalizedMessage());
			throw new NoHttpResponseException("Connection Error, No acceptable response");
		}
		
	}
	/**
	 * Each array element is converted on its own. One with a missing key or a non-integer id_news
	 * is logged and skipped, so a reply of five news items where one lacks img_news yields four.
	 */
	private ArrayList<DatiNews> parseFeeds(String jsonString) throws JSONException
	{
			JSONObject jsn = new JSONObject(jsonString);
			JSONArray jso = jsn.getJSONArray("array");
			feeds = new ArrayList<DatiNews>();
			for(int i=0;i<jso.length();i++)
			{
				try
				{
					feeds.add(loadFeed(jso.getJSONObject(i)));
					
				}
				catch(JSONException ex)
				{
					Log.e("TVD MORE_NEWS4", "Errore nel parsing del feed " + i + "," +
							ex.getMessage());

				}
			}
			return feeds;
	}
	
	private DatiNews loadFeed(JSONObject json_data) throws JSONException
	{
			DatiNews classNews = new DatiNews();
			classNews.setDati(
					json_data.getInt("id_news"), 
					json_data.getString("titolo_news"), 
					json_data.getString("testo_news"), 
					json_data.getString("img_news"), 
					json_data.getString("video_news"), 
					json_data.getString("data_news"));
			return classNews;
	}
}

/*
 * Downloads the list of episode titles on its own thread and hands it to the handler in one
 * Message. run POSTs an empty form to the URL. If the reply is the text no_streaming, it reports
 * arg1 = 2 with no list. Otherwise it reads each titolo_s from the reply's array into a list of
 * strings, which is sent with arg1 = 1. Network failures, non-200 statuses and an unparsable reply
 * all give arg1 = -1 with obj null.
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
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread che scarica l'elenco dei titoli delle puntate.
 */
public class prelevaPuntata extends Thread
{
	private Handler handler;
	private Message message = new Message();
	private URI url;
	
	/**
	 * Titoli scaricati
	 */
	private ArrayList<String> feeds;
	
	/**
	 * 
	 * @param handler Handler da avvertire a fine procedura
	 */
	public prelevaPuntata(Handler handler, String url)
	{
		// If the URL is malformed, the failure is sent at once from the constructor, before start,
		// with arg1 = -1.
		try
		{
			this.handler	= handler;
			this.url		= new URI(url);
		}
		catch (URISyntaxException e)
		{
			message.obj = null;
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
			// The reader appends \n to each line. So a body of no_streaming with no line break, or
			// ending in \n or \r\n, becomes exactly "no_streaming\n". Any extra text or spaces on
			// that line send the reply to the JSON parser instead.
			if (!read.equals("no_streaming\n"))
			{
				parseFeeds(read);
				Log.d("TVD MORE_NEWS0", "Feeds ottenuti dalla stringa JSON");
				message.obj = feeds;
				message.arg1 = 1;
			}
			else
			{
				message.obj = null;
				message.arg1 = 2;
			}
				
		}
		catch (JSONException e)
		{
			message.obj = null;
			message.arg1 = -1;
		}
		catch (NoHttpResponseException e) 
		{
			message.obj = null;
			message.arg1 = -1;
		}
		handler.sendMessage(message);
		
	}
	
	/**
	 * The no_streaming check in run relies on the \n appended to each line. An IOException during
	 * the read is only printed, and the partial text is returned.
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
	
	private String useHttpPost(URI url) throws NoHttpResponseException
	{
		// The list stays empty, so the request carries an empty url-encoded form body.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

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
	 * Only titolo_s is read from each element. Elements that are not objects or lack that key are
	 * logged and left out, so the list can be shorter than the array.
	 */
	private ArrayList<String> parseFeeds(String jsonString) throws JSONException
	{
			JSONObject jsn = new JSONObject(jsonString);
			JSONArray jso = jsn.getJSONArray("array");
			feeds = new ArrayList<String>();
			for(int i=0;i<jso.length();i++)
			{
				try
				{
					feeds.add(jso.getJSONObject(i).getString("titolo_s"));
					
				}
				catch(JSONException ex)
				{
					Log.e("TVD MORE_NEWS4", "Errore nel parsing del feed " + i + "," +
							ex.getMessage());

				}
			}
			return feeds;
	}
}

/*
 * Fetches the comments of one news item on its own thread and hands the result to the handler in
 * one Message. run POSTs the news id as the form field id_news to the URL given to the
 * constructor, reads the whole reply as text, and turns each element of its "array" field into a
 * DatiCommenti. The outcome is carried in arg1: 1 with the list in obj, -1 for a network, status
 * or parse failure, and -2 when the parser error mentions no_comm. A malformed URL is reported
 * from the constructor itself, on the caller's thread, with arg1 = -1.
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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread che scarica tutti i commenti di una determinata news.
 */
public class prelevaCommenti extends Thread
{
	private Handler handler;
	/**
	 * Created once and filled in either by the constructor's URI failure or by whichever path ends
	 * run, so the handler receives this same instance.
	 */
	private Message message = new Message();
	private URI url;
	
	/**
	 * ID della news 
	 */
	private int id_news;
	
	/**
	 * ArrayList di DatiCommenti
	 */
	private ArrayList<DatiCommenti> feeds;
	
	/**
	 * 
	 * @param handler Handler da avvertire a fine procedura
	 * @param id_news ID della news
	 */
	public prelevaCommenti(Handler handler, int id_news, String url)
	{
		try
		{
			this.handler	= handler;
			this.id_news 	= id_news;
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
			// arg1 stays 1 even when the list is empty, for example when the reply holds an empty
			// array or every element was skipped.
			message.arg1 = 1;
		}
		catch (NoHttpResponseException e)
		{
			message.obj = null;
			message.arg1 = -1;
		}
		catch (JSONException e) 
		{
			// Parse errors whose text contains "no_comm" become arg1 = -2. Other parse errors are
			// reported as a failed fetch, arg1 = -1.
			if (e.getMessage().contains("no_comm"))
			{
				message.obj = null;
				message.arg1 = -2;
			}
			else message.arg1 = -1;
			Log.e("TVD MORE_NEWS1", "Errore durante il parsing JSON:"+e.getLocalizedMessage());
		} 
		handler.sendMessage(message);
		
	}
	
	/**
	 * Adds a newline after each line read, so every line ends with \n whatever separator the
	 * server used. A read error is only printed, and the text gathered so far is returned.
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
	 * Every failure here leaves this method as NoHttpResponseException, whether it is a transport
	 * error, a protocol error or a status other than 200. That is why run needs only that one
	 * catch for the network side.
	 */
	private String useHttpPost(URI url) throws NoHttpResponseException
	{
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id_news", String.valueOf(id_news)));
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
			// ClientProtocolException is a subclass of IOException, so its clause has to come
			// before the IOException one.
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
	 * If the reply is not a JSON object or has no array, the exception goes up to run. A bad
	 * element is only logged and skipped, so an array of three where one element lacks nickname
	 * yields a list of two.
	 */
	private ArrayList<DatiCommenti> parseFeeds(String jsonString) throws JSONException
	{
			JSONObject jsn = new JSONObject(jsonString);
			JSONArray jso = jsn.getJSONArray("array");
			feeds = new ArrayList<DatiCommenti>();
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
	
	/**
	 * Throws JSONException if any of the four keys is missing or id_comm is not an integer;
	 * parseFeeds catches this for each element.
	 */
	private DatiCommenti loadFeed(JSONObject json_data) throws JSONException
	{
			DatiCommenti classCommenti = new DatiCommenti();
			classCommenti.setDati(
					json_data.getInt("id_comm"), 
					json_data.getString("testo_comm"), 
					json_data.getString("data_comm"), 
					json_data.getString("nickname"));
			return classCommenti;
	}
}

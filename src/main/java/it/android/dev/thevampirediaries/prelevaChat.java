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
 * Thread che scarica la lista dei messaggi della chat.
 */
public class prelevaChat extends Thread
{
	/**
	 * Receives one message per run: what = PRELEVA_CHAT on success or on a "no_comm" reply, and
	 * what = -1 on a network failure, an unreadable reply or a bad URL.
	 */
	private Handler handler;
	private Message message;
	/**
	 * Sent to the server as the form field "data"; it is 0 while unset.
	 */
	private long data;
	private ArrayList<DatiChat> feeds;
	private URI url;
	/**
	 * run checks this once, before the request. start() always sets it back to true, so stopThread
	 * only has an effect between start and that check.
	 */
	private boolean running = true;
	
	protected static final int PRELEVA_CHAT = 0;
	
	/**
	 * Costruttore della classe. Setta handler e URL.
	 * @param handler Handler da avvertire quando il thread ha finito
	 * @param url URL da contattare
	 */
	public prelevaChat(Handler handler, String url)
	{
		try
		{
			this.handler	= handler;
			this.url		= new URI(url);
		}
		catch (URISyntaxException e)
		{
			// A bad URL is reported at once with what = -1, and url stays null.
			message = handler.obtainMessage();
			message.what = -1;
			e.printStackTrace();
			handler.sendMessage(message);
		}
	}
	
	public void run()
	{
		// Obtained from the handler so that sendMessage delivers it there. Its what starts at 0,
		// the same value as PRELEVA_CHAT.
		message = handler.obtainMessage();
		if (running)
		{
			try 
			{
				String read = useHttpPost(url);
				parseFeeds(read);
				Log.d("TVD MORE_NEWS0", "Feeds ottenuti dalla stringa JSON");
				// Success: obj holds the list built by parseFeeds and arg1 = 1. An empty "array"
				// (or one with no valid message) gives arg1 = -2, as "no_comm" does.
				message.what 	= PRELEVA_CHAT;
				message.obj 	= feeds;
				message.arg1 	= feeds.isEmpty() ? -2 : 1;
				
			} 
			catch (NoHttpResponseException e)
			{
				message.obj = null;
				message.what = -1;
			}
			catch (JSONException e) 
			{
				// A parser error whose text contains "no_comm" is reported as arg1 = -2 with no
				// list. Other parse errors are reported as a failed read (what = -1).
				if (e.getMessage().contains("no_comm"))
				{
					message.what = PRELEVA_CHAT;
					message.obj = null;
					message.arg1 = -2;
				}
				else message.what = -1;
				Log.e("TVD MORE_NEWS1", "Errore durante il parsing JSON:"+e.getLocalizedMessage());
			}
			handler.sendMessage(message);
		}
	}
	
	@Override
    public void start()
	{
		if (!running)
			running = true;
		super.start();
	}
	
	public void stopThread()
	{
		if (running)
			running = false;
		
	}
	
	
	
	/**
	 * Appends "\n" after every line, so a body of "a" becomes "a\n". A read error is only logged,
	 * and the text read so far is returned.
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
	 * Every failure, including any status other than 200, becomes NoHttpResponseException, so run
	 * has one network case to handle.
	 */
	private String useHttpPost(URI url) throws NoHttpResponseException
	{
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("data", String.valueOf(data)));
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
			// ClientProtocolException is a subclass of IOException, so this catch must stay before
			// the IOException one.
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
	 * The top level must be an object with the key "array", or the whole parse fails. A bad
	 * element is logged and skipped, so the list can be shorter than the array. run reads the
	 * result through the feeds field.
	 */
	private ArrayList<DatiChat> parseFeeds(String jsonString) throws JSONException
	{
			JSONObject jsn = new JSONObject(jsonString);
			JSONArray jso = jsn.getJSONArray("array");
			feeds = new ArrayList<DatiChat>();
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
	 * Every key is required. A missing one throws and drops only this entry.
	 */
	private DatiChat loadFeed(JSONObject json_data) throws JSONException
	{
			DatiChat classChat = new DatiChat();
			classChat.setDati(
					json_data.getInt("id_chat"), 
					json_data.getString("testo_chat"), 
					json_data.getString("data_chat"), 
					json_data.getString("nickname"),
					json_data.getString("current_time"));
			return classChat;
	}
}

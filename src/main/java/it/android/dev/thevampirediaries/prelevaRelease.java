/*
 * Sends an empty POST to the given URL on its own thread and passes the raw reply text to the
 * handler. On success the Message carries arg1 = 3 and the text in obj. A bad URL, a status other
 * than 200 or any read failure gives arg1 = -2 with obj unset. No parsing is done here, so the
 * receiver interprets the text.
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

/**
 * Thread che esegue una query al server e ne restituisce la risposta come stringa.
 */
public class prelevaRelease extends Thread
{
	private Handler handler;
	private Message message = new Message();
	private URI url;
	
	public prelevaRelease(Handler handler, String url)
	{
		try
		{
			this.handler	= handler;
			this.url		= new URI(url);
		}
		catch (URISyntaxException e)
		{
			// Reported from the constructor, on the thread that creates the object, with the same
			// -2 code run uses for network failures.
			message.arg1 = -2;
			e.printStackTrace();
			handler.sendMessage(message);
		}
		
	}
	
	public void run()
	{
		try 
		{
			String read = useHttpPost(url);
			Log.d("TVD MORE_NEWS0", "Feeds ottenuti dalla stringa JSON");
			message.arg1 = 3;
			message.obj = read;
		} 
		catch (NoHttpResponseException e)
		{
			// A read error rethrown by convertStreamToString also lands here, wrapped by
			// useHttpPost, so a partly read reply is never sent.
			message.arg1 = -2;
		}
		handler.sendMessage(message);
		
	}
	
	/**
	 * Lines are joined with no separator. A body "1.2\n" gives "1.2", and a two-line body "a\nb"
	 * gives "ab". Unlike the other fetch threads, no trailing newline is added.
	 */
	private String convertStreamToString(InputStream is) throws IOException
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try
	    {
	        while ((line = reader.readLine()) != null)
	        {
	            sb.append(line);
	        }
	    } 
	    catch (IOException e)
	    {
	        e.printStackTrace();
	        throw e; // una versione letta a meta' non vale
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
		// Left empty, so the POST body is an empty form.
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
}

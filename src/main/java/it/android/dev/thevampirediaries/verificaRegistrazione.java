/*
 * Sends a nickname, password and IMEI to a URL on a separate thread and reports the server's reply
 * to a Handler as one Message. The constructor parses the URL and sends the message only if
 * parsing fails. run calls useHttpPost, which POSTs the three fields and reads the body through
 * convertStreamToString, then turns the text into a result code and user id. Every failure inside
 * useHttpPost surfaces as NoHttpResponseException, so run catches only that and the number-parse
 * error.
 */
package it.android.dev.thevampirediaries;

import android.os.Bundle;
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

/**
 * Reports the outcome through handler with arg1: -1 for a bad URL, 2 with id_user and nickname, 3
 * when the reply is "0", and -3 on a connection failure, non-200 status or a reply that is no id.
 */
public class verificaRegistrazione extends Thread
{
	private Handler handler;
	private Message message;
	private String nickname;
	private String password;
	private String imei;
	private URI url;

	public verificaRegistrazione(Handler handler, String nickname, String password, String imei, String url)
	{
		// Created before the try so the URL catch can send it. Otherwise run fills it in and sends
		// it once at its end.
		this.message = new Message();
		
		try
		{
			this.handler = handler;
			this.nickname = nickname;
			this.password = password;
			this.imei = imei;
			this.url = new URI(url);
		}
		catch (URISyntaxException e)
		{
			this.message.arg1 = -1;
			e.printStackTrace();
			handler.sendMessage(message);
		}
	}

	public void run()
	{
		try
		{
			String s = null;
			s = useHttpPost(url);
			Log.d("TVD MORE_NEWS0", "Feeds ottenuti dalla stringa JSON");
			
			if(s.equals("0\n")==false)
			{	
				Bundle dati_nickname = new Bundle();
				// Keeps only digits and dots, so "id=42\n" becomes 42. Input with a dot or no
				// digits makes parseInt throw NumberFormatException, reported as -3.
				int id = Integer.parseInt(s.replaceAll("[^0-9.]", ""));
				dati_nickname.putInt("id_user", id);
				dati_nickname.putString("nickname", nickname);
				
				message.setData(dati_nickname);
				message.arg1 = 2;
			}
			else message.arg1 = 3;
		} 
		catch(NoHttpResponseException e)
		{
			message.arg1 = -3;
		}
		catch(NumberFormatException e)
		{
			message.arg1 = -3;
		}
		handler.sendMessage(message);
	}

	/**
	 * Reads with the platform default charset and closes the stream in every case. A read error is
	 * rethrown, so useHttpPost reports it as a connection failure.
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
				sb.append(line + "\n");
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			throw e; // una risposta letta a meta' non e' un id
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
	
	private String useHttpPost(URI uri) throws NoHttpResponseException
	{
		// invia in POST nickname, password e imei
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// All three values are upper-cased before sending, so abc and ABC reach the server
		// identically.
		nameValuePairs.add(new BasicNameValuePair("nickname",nickname.toUpperCase()));
		nameValuePairs.add(new BasicNameValuePair("password",password.toUpperCase()));
		nameValuePairs.add(new BasicNameValuePair("imei",imei.toUpperCase()));
		
		try
		{		
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(uri);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);

			// Any status other than 200 is treated like no response: the client is shut down and
			// run maps the exception to -3.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				httpclient.getConnectionManager().shutdown();
				throw new NoHttpResponseException("Response was not ok");
			} 
			else
			{
				InputStream ins = response.getEntity().getContent();
				String s = convertStreamToString(ins);
				httpclient.getConnectionManager().shutdown();
				return s;
			}
		}
		catch (ClientProtocolException ex)
		{
			// Protocol and I/O errors, including those rethrown by convertStreamToString, are
			// logged and turned into NoHttpResponseException.
			Log.e("TVD MORE_NEWS2", "ClientProtocolException:" + ex.getLocalizedMessage());
			throw new NoHttpResponseException("Connection Error, No acceptable response");
		} 
		catch (IOException ex)
		{
			Log.e("TVD MORE_NEWS3", "IOException:" + ex.getLocalizedMessage());
			throw new NoHttpResponseException("Connection Error, No acceptable response");
		}
	}
}

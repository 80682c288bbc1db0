/*
 * Enum singleton that creates one HttpClient lazily and hands the same instance to every caller.
 */
package it.welbevex.andlib.net;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * Fornisce un unico HttpClient che può essere condiviso tra più Thread
 */
public enum ThreadSafeHttpClientFactory {

	INSTANCE;

	/** Il client condiviso, con un gestore di connessioni thread safe */
	private HttpClient httpClient;

	/**
	 * Synchronized so that two threads calling at once cannot both see null and build separate
	 * clients. The thread-safe connection manager lets the shared client serve requests from
	 * several threads.
	 */
	public synchronized HttpClient getThreadSafeHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager());
		}
		return httpClient;
	}
}

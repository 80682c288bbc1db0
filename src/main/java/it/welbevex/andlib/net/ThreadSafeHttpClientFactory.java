package it.welbevex.andlib.net;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Fornisce un unico HttpClient che può essere condiviso tra più Thread
 */
public enum ThreadSafeHttpClientFactory {

	INSTANCE;

	/** Il client condiviso, con un pool di connessioni */
	private HttpClient httpClient;

	public synchronized HttpClient getThreadSafeHttpClient() {
		if (httpClient == null) {
			httpClient = HttpClients.custom()
					.setConnectionManager(new PoolingHttpClientConnectionManager()).build();
		}
		return httpClient;
	}
}

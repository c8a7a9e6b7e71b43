/*
 * Builds one DefaultHttpClient lazily on first use and hands the same one to every caller. Its
 * ThreadSafeClientConnManager pools connections for the http and https schemes, and TIME_OUT sets
 * both the connect and read timeouts.
 */
package com.dorrevik.sharesdk.http;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One HttpClient, safe to share between the share threads, for http and https.
 */
public class HttpClientManager {

	/**
	 * 30 × 1000 = 30000 ms, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIME_OUT = 30 * 1000;
	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		// getHttpClient is synchronized, so two threads can't both see null here and build two
		// clients.
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
			HttpConnectionParams.setSoTimeout(params, TIME_OUT);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		return httpClient;
	}
}

/*
 * An Apache DefaultHttpClient built from caller-supplied HttpParams. getNewHttpClient hands out a
 * fresh client with the same params and ignores its uri argument.
 */
package com.pribevia.qspider.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The HttpClient of the requests: a DefaultHttpClient with the caller's parameters.
 */
public class AdvancedHttpClient extends DefaultHttpClient {

	public AdvancedHttpClient(HttpParams params) {
		super(params);
	}

	/**
	 * A new client with this client's parameters, for one request to uri.
	 */
	public HttpClient getNewHttpClient(String uri) {
		return new AdvancedHttpClient(getParams());
	}
}

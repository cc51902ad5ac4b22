/*
 * Base class for the HTTP calls here: each subclass stores a Handler and parameters in request,
 * runs itself on a thread as a Runnable, and uses these helpers for a client, an XML parser and a
 * stream that starts at the XML. SERVER can be replaced through the qspider.server system
 * property, and subclasses append their page paths to it.
 */
package com.pribevia.qspider.http;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class HttpRequest implements Runnable {
	/**
	 * HTTP 프로토콜을 사용한다.
	 */
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";

	/**
	 * 서버 주소
	 */
	public static final String SERVER = System.getProperty("qspider.server", "https://203.0.113.10:9001/");
	public static final String GOOGLE_SERVER = "http://maps.google.co.kr/maps";

	/**
	 * 파라미터
	 */
	protected List<?> mParameters;
	
	protected Handler mHandler;
	
	public abstract void request(Handler handler, List<?> parameters);
	
	/**
	 * Builds a new client for each call, using HTTP/1.1 with 30-second connect and read timeouts.
	 */
	protected HttpClient getHttpClient() {
    	HttpParams params = new BasicHttpParams();
    	params.setParameter( CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1 );
		
		// Set timeout
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);

		return new AdvancedHttpClient(params);   
	}
	
	protected XmlPullParser getXmlPullParser() throws XmlPullParserException {

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace-aware, so getName returns the local element name.
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			return parser;
		} catch (XmlPullParserException e) {
			throw e;
		}
	}
	
	/**
	 * 응답에서 첫 '<' 이전의 문자를 건너뛴 스트림을 돌려준다.
	 * 
	 * @return inputStream
	 * @throws IOException 
	 */
	protected InputStream getInputStream(InputStream in) throws IOException { 
		
		BufferedInputStream buff = new BufferedInputStream(in);
		try {
			int count = 0;
			int ch;
			// This first mark keeps the start reachable when the very first byte is already '<'.
			buff.mark(16 * 1024 * 1024);
			while ((ch = buff.read()) != '<') {
				if (ch == -1) {
					// '<' 없는 경우
					break;
				}
				// Re-marks just past each skipped byte so that reset lands on the '<'; e.g. for
				// "\r\n<?xml" the stream resumes at "<?xml". With no '<' the loop stops at end of
				// stream.
				buff.mark(count++);
			}
			buff.reset();
		} catch (IOException e) {
			throw e;
		}
		return buff;
	}
	

}

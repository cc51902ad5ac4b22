/*
 * Fetches FTP account settings from the server on a background thread and reports them to the
 * caller's Handler. request stores the Handler and form parameters and starts run, which POSTs
 * them. handleResponse parses the XML reply into a fresh ContentValues and sends it as message
 * what 0. A non-200 status, a network error or a parse error sends an empty what -1. parse writes
 * into mValues, so it only works after handleResponse has created that object.
 */
package com.pribevia.qspider.http;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pribevia.app.Logger;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * FTP 사용자 계정을 가져온다.
 */
public class HttpGetFtpAccount extends HttpRequest {
	/**
	 * METHOD 가 사용하는 parameter이름
	 */
	public static final String[] PARAMS = { 
		"package_name"	// 패키지이름
	};

	/**
	 * HTTP 작업명
	 */
	public static final String METHOD = "POST";
	
	/**
	 * URL 경로
	 */
	public static final String PAGE_URI = SERVER + "common/get_ftp_account.jsp";
	
	/**
	 * XML parsing 정보
	 */
	public static final String XML_TAG_FTP_HOST = "ip";
	public static final String XML_TAG_FTP_PORT = "port";
	public static final String XML_TAG_FTP_ID = "user_id";
	public static final String XML_TAG_FTP_PW = "user_pw";

	/**
	 * 서버로 부터 FTP 사용자 계정을 받는다.
	 * 파라메터는 다음 순서대로 추가되어야 한다.
	 * @param package_name String : 패키지명
	 */
	@Override
	public void request(Handler handler, List<?> parameters) {
	    this.mHandler = handler;
	    this.mParameters = parameters;	    
	    new Thread(this).start();
	}

	/*
	 * Thread 실행한다.
	 */
	@SuppressWarnings("unchecked")
	public void run() {
		try {
			HttpClient httpClient = getHttpClient();
			HttpPost httpPost = new HttpPost(PAGE_URI);
			// With null parameters the POST goes out with no body.
			if (mParameters != null) {
				// POST 방식의 Paramter 설정
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity((List<? extends NameValuePair>) mParameters, HTTP.UTF_8);
				httpPost.setEntity(entity);
			}
			// handleResponse runs on this worker thread, so the Handler message is posted from
			// here and not from the UI thread.
			httpClient.execute(httpPost, handleResponse);
		} catch (Exception e) {
			Logger.log(Log.ERROR, "HttpGetFtpAccount:" + e.toString());
	    	mHandler.sendEmptyMessage(-1);
		}
	}

	private ContentValues mValues;
	
	/* ResponseHandler Class */
	private final ResponseHandler<Void> handleResponse = new ResponseHandler<Void>() {
		public Void handleResponse(HttpResponse response) {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		    	mHandler.sendEmptyMessage(-1);
				return null;
			}

			try {
				HttpEntity httpEntity = response.getEntity();

				mValues = new ContentValues();
				parse(httpEntity.getContent());

		    	Message message;
		    	message = mHandler.obtainMessage(0);
		    	message.obj = mValues;
		    	message.sendToTarget();
			} catch (Exception e) {
		    	Logger.log(Log.ERROR, "ResponseHandler:" + e.toString());
				// 실패 시 처리
		    	mHandler.sendEmptyMessage(-1);
			}
			
			return null;
		}

	};
	/**
	 * XML Parsing
	 * @param in InputStream
	 * @throws Exception
	 */
	public void parse(InputStream in) throws Exception {
		if (in == null) {
			throw (new NullPointerException());
		}
	    try {
	    	XmlPullParser parser = getXmlPullParser();
	        parser.setInput(getInputStream(in), "euc-kr");
	        int eventType = parser.getEventType();

	        // Indexed by parser depth, so tagName[depth] names the innermost open element; nesting
	        // deeper than nine levels overflows the arrays and throws, which handleResponse
	        // reports as -1.
	        int[] tagDepth = new int[10];
	        String[] tagName = new String[10];
	        
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					int depth = parser.getDepth();
					tagDepth[depth] = 1;
					tagName[depth] = parser.getName();
					break;
				case XmlPullParser.END_TAG:
					depth = parser.getDepth();
					tagDepth[depth] = 0;
					tagName[depth] = null;
					break;
				case XmlPullParser.TEXT:
					// For TEXT, getDepth gives the depth of the enclosing element, which is the
					// index set at its START_TAG; whitespace between tags is matched against the
					// parent's name and ignored.
					depth = parser.getDepth();
					String text = parser.getText();
					
					if (tagName[depth].equals(XML_TAG_FTP_HOST)) {
						mValues.put("ip", text);
					} else if (tagName[depth].equals(XML_TAG_FTP_PORT)) {
						try {
							// Stored as an Integer, e.g. "2121" gives 2121 and "abc" gives 21.
							mValues.put("port", Integer.parseInt(text));
						} catch (NumberFormatException e) {
							// 실패 시 default port(21)을 사용한다.
							mValues.put("port", 21);
						}
					} else if (tagName[depth].equals(XML_TAG_FTP_ID)) {
						mValues.put("user_id", text);
					} else if (tagName[depth].equals(XML_TAG_FTP_PW)) {
						mValues.put("user_pw", text);
					}
				}
	        	eventType = parser.next();
	        }
	    } catch (XmlPullParserException e) {
	    	throw e;
	    } 
	}

}

/*
 * Uploads a file together with an mdn and a work number as a multipart POST on a background
 * thread, then reports the server's XML result to the caller's Handler. request stores the Handler
 * and the ContentBody list and starts run. run names each part from PARAMS by position and
 * executes the request with mResponseHandler. That handler parses the reply into a fresh
 * ContentValues and sends it as what 0. Non-200 responses, network errors and parse errors send an
 * empty what -1.
 */
package com.pribevia.qspider.http;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pribevia.app.Logger;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpUploadFile extends HttpRequest {
	/**
	 * METHOD 가 사용하는 parameter이름
	 */
	public static final String[] PARAMS = { 
		"file",			// 업로드할 file
		"mdn",			// 전화번호
		"work_num"		// 작업지시번호
	};
	
	/**
	 * HTTP 작업명
	 */
	public static final String METHOD = "POST";
	
	/**
	 * URL 경로
	 */
	public static final String PAGE_URI = SERVER + "pribevia/file_upload.jsp";
	
	/**
	 * XML parsing 정보
	 */
	public static final String XML_TAG_RESULT = "result";
	public static final String XML_TAG_RESULT_DESCRIPTION = "result_desc";

	/**
	 * 파일을 서버로 업로드한다.
	 * 파라메터는 PARAMS 순서대로 추가되어야 한다.
	 * @param parameters List : ContentBody 목록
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
	public void run() {
		try {
			int idx = 0;

			//멀티 파트 엔티티 생성.
			MultipartEntity reqEntity = new MultipartEntity();
			// Parts are named by position: the first body becomes "file", the second "mdn" and the
			// third "work_num". A shorter list sends fewer parts. A fourth item overflows PARAMS,
			// and a null list or a non-ContentBody item throws; each of these ends as a -1
			// message.
			for (Iterator<?> it = mParameters.iterator(); it.hasNext(); ) {
				ContentBody body = (ContentBody) it.next();
				reqEntity.addPart(PARAMS[idx++], body );
			}
			
			HttpClient httpClient = getHttpClient();
			HttpPost httpPost = new HttpPost(PAGE_URI);
			// A plain request header; the multipart Content-Type, with its boundary, comes from
			// the entity itself.
			httpPost.setHeader("enctype", "multipart/form-data");
			httpPost.setEntity(reqEntity);

			httpClient.execute(httpPost, mResponseHandler);
		} catch (Exception e) {
			Logger.log(Log.ERROR, "HttpUploadFile:" + e.toString());
	    	mHandler.sendEmptyMessage(-1);
		} 
	}

	private ContentValues mValues;
	

	/* ResponseHandler Class */
	private final ResponseHandler<Void> mResponseHandler = new ResponseHandler<Void>() {
		public Void handleResponse(HttpResponse response) {
			// Logged for every response, before the status check.
			Logger.log(Log.INFO, "getStatusCode = " + response.getStatusLine().getStatusCode() );
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		    	mHandler.sendEmptyMessage(-1);
				return null;
			}

			try {
				HttpEntity httpEntity = response.getEntity();
				// A new object for each response, so no earlier result carries over into this one.
				mValues = new ContentValues();

				parse(httpEntity.getContent());
				HttpUtil.debugContentValues(mValues);
				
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
	private void parse(InputStream in) throws Exception {
		if (in == null) {
			throw (new NullPointerException());
		}
		XmlPullParser parser;
		try {
			parser = getXmlPullParser();
			parser.setInput(getInputStream(in), "euc-kr");
			int eventType = parser.getEventType();
			
			// Tracks elements by depth as HttpGetFtpAccount does: tagName[depth] is the innermost
			// open element, and nesting deeper than nine levels throws.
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
					depth = parser.getDepth();
					String text = parser.getText();
					
					// Stored as an Integer, e.g. "0" gives 0; a non-numeric value leaves the key
					// out entirely, so readers must check that it is present.
					if (tagName[depth].equals(XML_TAG_RESULT)) {
						try {
							mValues.put(XML_TAG_RESULT, Integer.parseInt(text));
						} catch (NumberFormatException e) {
							// 서버 결과 코드가 숫자형이 아닌 경우
						}
					} else if (tagName[depth].equals(XML_TAG_RESULT_DESCRIPTION)) {
						mValues.put(XML_TAG_RESULT_DESCRIPTION, text);
					} 
				}
				eventType = parser.next();
			}
			
		} catch (XmlPullParserException e) {
			throw e;
		} 
	}
}

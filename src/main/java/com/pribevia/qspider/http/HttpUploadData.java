/*
 * Sends one JSON measurement record to the server on a background thread. request(Handler,
 * JSONObject) stores both and starts run. run turns the JSON into text, passes it through
 * AES256Cipher.AES_Encode, POSTs the result and reports to the Handler. The List overload that
 * HttpRequest requires does nothing and starts no thread.
 */
package com.pribevia.qspider.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pribevia.app.log;
import com.pribevia.qspider.util.AES256Cipher;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class HttpUploadData extends HttpRequest {
	/**
	 * HTTP 작업명
	 */
	public static final String METHOD = "POST";
	
	/**
	 * URL 경로
	 */
	public static final String PAGE_URI = SERVER + "app/SkbqSpider/if/data_upload.jsp";

	/**
	 * Set by request before the thread starts; if it is null, run throws and reports -1.
	 */
	JSONObject uploadObj;
	
	/**
	 * 측정 데이터를 암호화하여 서버로 전송한다.
	 * @param obj JSONObject : 업로드할 데이터
	 */
	public void request(Handler handler, JSONObject obj) {
	    this.mHandler = handler;
	    uploadObj = obj;
	    new Thread(this).start();
	}

	/**
	 * Empty, so calling it sends no request and no message.
	 */
	@Override
	public void request(Handler resultHandler, List<?> parameters) {
		
	}
	
	/*
	 * Thread 실행한다.
	 */
	public void run() {
		try {
			// HTTP POST 전송.
			
			// Instantiates a new HttpParams object
	        // to contain the  execution parameters used
	        // by the HTTP Client.
	        HttpParams myParams = new BasicHttpParams();

	        HttpProtocolParams.setVersion(myParams, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(myParams, HTTP.UTF_8);
	        // These 15-second timeouts are shorter than the 30 seconds in getHttpClient, which
	        // this class does not call.
	        HttpConnectionParams.setConnectionTimeout(myParams, 15000);
	        HttpConnectionParams.setSoTimeout(myParams, 15000);
			
	        HttpContext httpContext = new BasicHttpContext();
	        
	        HttpClient httpClient = new AdvancedHttpClient(myParams).getNewHttpClient(PAGE_URI);
			
			HttpPost httpPost = new HttpPost(PAGE_URI);
			
			httpPost.setHeader("Content-type","application/json");
			httpPost.setHeader("Accept","application/json");
			String securityString = AES256Cipher.AES_Encode(uploadObj.toString(), AES256Cipher.SECURITY_KEYCODE );
			AES256Cipher.AES_Decode(securityString, AES256Cipher.SECURITY_KEYCODE);
			
			StringEntity reqEntity = new StringEntity(securityString,HTTP.UTF_8);
			httpPost.setEntity(reqEntity);
			
			HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
			log.info(httpResponse.getStatusLine().toString());
		    
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			
			Log.d("uploader", "status : " + statusCode);
			
			String res = null;
	        
		    if (statusCode == HttpStatus.SC_OK) {

		    	ByteArrayOutputStream out = new ByteArrayOutputStream();
		        // Buffers the whole body in memory and decodes it with the platform default
		        // charset; trim removes surrounding whitespace and newlines.
		        httpResponse.getEntity().writeTo(out);
		        out.close();
		        
		        res = out.toString().trim();
		    }
		    // Releases the client's connections before the Handler is notified; every run builds a
		    // new client.
		    httpClient.getConnectionManager().shutdown();
		    
	    	Message message;
	    	// what 4 is sent for a 200 response. Other statuses, with obj null, and exceptions send
	    	// -1.
	    	message = mHandler.obtainMessage(statusCode == HttpStatus.SC_OK ? 4 : -1);
	    	message.obj = res;
	    	message.sendToTarget();
	    	
		} catch (Exception e) {
	    	mHandler.sendEmptyMessage(-1);
	    	log.err(".run " + e);
		} 
	}
}

/*
 * Collects one measurement record (sender identity, location, throughput results and signal
 * samples) and turns it into either a JSON object or an XML document. setValuesFromBundle fills
 * the fields. A Wi-Fi scan started in the constructor later delivers its result through mHandler
 * into mWifiArray. getJSON reads mWifiArray and rawRadioJArray, while getXml and toString read
 * rawList, so the two formats do not carry the same signal data.
 */
package com.pribevia.qspider.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.pribevia.app.Logger;
import com.pribevia.app.log;
import com.pribevia.qspider.util.WifiScanManager;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class UploadValues {
	private static String TAG = UploadValues.class.getSimpleName();

	public static final String ENCODING = "euc-kr";
	
	// 작업지시번호
	public static final String KEY_WORK_NUM = "work_num";
	public String work_num = new String(""); 
	
	// 계측 단말 MDN
	public static final String KEY_MDN = "mdn";
	public String mdn = new String("");
	
	// 계측 단말 모델명
	public static final String KEY_MODEL = "model";
	public String model = new String("");
	
	// 계측 단말 사업자 이름
	public static final String KEY_NETWORK_OPERATOR = "network_operator";
	public String network_operator = new String("");
	
	// App type
	public static final String KEY_APP_TYPE = "app_type";
	
	// App Version
	public static final String KEY_APP_VER = "app_ver";
	public String app_ver = new String("");
	
	// 계측단말 고유정보
	public static final String KEY_FINGERPRINT = "fingerprint";
	public String fingerprint = new String("");
	
	// 계측시간
	public static final String KEY_MEASURE_TIME = "measure_time";
	public long measure_time;
	
	// 계측 시 네트워크
	public static final String KEY_MEASURE_NETWORK = "measure_network";
	public String measure_network = new String("");
	
	// 위도
	public static final String KEY_LATITUDE = "latitude";
	public double latitude;
	
	// 경도
	public static final String KEY_LONGITUDE = "longitude";
	public double longitude;
	
	// 단말에서 계산한 오차범위
	public static final String KEY_ACCURACY = "accuracy";
	public double accuracy;
	
	// 연동된 AP 이름/주소
	public static final String KEY_ADDRESS = "address";
	public String address = new String("");

	// 연동된 AP mac
	public static final String KEY_MAC = "mac";
	public String mac = new String("");
	
	// 연동된 AP 상세위치 정보
	public static final String KEY_DETAIL_ADDRESS = "detail_address";
	public String detail_address = new String("");
	
	// 건물여부
	public static final String KEY_INBUILD_FLAG = "inbuild_flag";
	public int inbuild_flag;
	
	// Latency Time
	public static final String KEY_LATENCY_TIME = "latency_time";
	public float latency_time;
	
	// Download speed
	public static final String KEY_DOWNLOAD_SPEED = "download_speed";
	public float download_speed;
	
	// Upload Speed
	public static final String KEY_UPLOAD_SPEED = "upload_speed";
	public float upload_speed;
	
	
	// 이동통신신호
	public static final String KEY_RAW_LIST = "raw_list";
	/**
	 * Serialized by getXml as raw elements; setValuesFromBundle replaces it outright and leaves it
	 * null when the Bundle has no raw_list.
	 */
	public List<RawValues> rawList = new ArrayList<RawValues>();
	/**
	 * Read only by getJSON; it starts empty and nothing in this class adds to it, so "msignals"
	 * holds only what callers put here.
	 */
	public JSONArray rawRadioJArray = new JSONArray(); 
	
	/**
	 * Latest scan result, written by mHandler and read by getJSON; null until the first what == 1
	 * message arrives.
	 */
	private JSONArray mWifiArray;
	
    /**
     * mHandler is already built here because field initializers run before the constructor body;
     * the Handler binds to the calling thread's Looper, so this object must be constructed on a
     * thread that has one.
     */
    public UploadValues (Context context) {
		WifiScanManager wifiScanManager = new WifiScanManager(context, mHandler);
		wifiScanManager.start();
	}
    /**
     * Only what == 1 is handled, and its obj must be a JSONArray or the cast throws.
     */
    Handler mHandler = new Handler() {
    	@Override    	
    	public void handleMessage(Message msg) {
    		if (msg.what == 1) {
    			mWifiArray = (JSONArray) msg.obj;
    		}
    	}
    };
	
    
	@Override
	public String toString() {
		return getXml();
	}
	
	/**
	 * A null bundle leaves every field unchanged. Otherwise missing string keys become null in
	 * place of the "" defaults, and missing numbers become 0. The app_type key is never read.
	 */
	public void setValuesFromBundle(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		
		work_num = bundle.getString(KEY_WORK_NUM);
		 mdn = bundle.getString(KEY_MDN);
		 model = bundle.getString(KEY_MODEL);
		 network_operator = bundle.getString(KEY_NETWORK_OPERATOR);
		 app_ver = bundle.getString(KEY_APP_VER);
		 fingerprint = bundle.getString(KEY_FINGERPRINT);
		 measure_time = bundle.getLong(KEY_MEASURE_TIME, 0);
		 measure_network = bundle.getString(KEY_MEASURE_NETWORK);
		 latitude = bundle.getDouble(KEY_LATITUDE, 0.0);
		 longitude = bundle.getDouble(KEY_LONGITUDE, 0.0);
		 accuracy = bundle.getDouble(KEY_ACCURACY, 0.0);
		 address = bundle.getString(KEY_ADDRESS);
		 mac = bundle.getString(KEY_MAC);
		 detail_address = bundle.getString(KEY_DETAIL_ADDRESS);
		 inbuild_flag = bundle.getInt(KEY_INBUILD_FLAG, 0);
		 latency_time = bundle.getFloat(KEY_LATENCY_TIME, 0);
		 download_speed = bundle.getFloat(KEY_DOWNLOAD_SPEED, 0);
		 upload_speed = bundle.getFloat(KEY_UPLOAD_SPEED, 0);
		 rawList = bundle.getParcelableArrayList(KEY_RAW_LIST);
	}
	
	/**
	 * Builds {"sender":{...},"minfo":{...},"wifi":[...],"msignals":[...]}, with minfo numbers as
	 * strings and the time as yyyyMMddHHmmss. Any exception, such as URLEncoder.encode on a null
	 * address, mac or detail_address, is logged and the partly built object is returned.
	 */
	public JSONObject getJSON() {
		JSONObject obj = new JSONObject();
		try {

		JSONObject sender = new JSONObject();
		sender.put("work_num", work_num);
		sender.put("mdn", mdn);
		sender.put("model", model);
		sender.put("network_operator", network_operator);
		sender.put("app_ver", app_ver);
		sender.put("fingerprint", fingerprint);

		obj.put("sender", sender);

		JSONObject minfo = new JSONObject();
		minfo.put("measure_time", getDateFormatFromLong(measure_time));
		minfo.put("measure_network", measure_network);
		minfo.put("latitude", String.valueOf(latitude));
		minfo.put("longitude", String.valueOf(longitude));
		minfo.put("accuracy", String.valueOf(accuracy));
		// Spaces and non-ASCII text become escapes, e.g. "A B" becomes "A+B".
		minfo.put("address", URLEncoder.encode(address));
		minfo.put("mac", URLEncoder.encode(mac));
		minfo.put("detail_address", URLEncoder.encode(detail_address));
		minfo.put("accuracy", String.valueOf(accuracy));

		obj.put("minfo", minfo);
		
		// A null mWifiArray removes the key rather than storing null, so "wifi" is absent until
		// the scan has reported.
		obj.put("wifi", mWifiArray);
		
		// RawValues
		if ( rawRadioJArray != null ) obj.put("msignals", rawRadioJArray);
		 
		} catch (Exception e) {
			log.err(".getJSON " + e);
		}
		
		return obj;
	}
	
	/**
	 * Puts location under measure_info and speeds plus samples under measure_data, with a newline
	 * after each element; any exception is logged and null is returned, which toString then
	 * returns too.
	 */
	public String getXml() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			serializer.startDocument(ENCODING, Boolean.TRUE);
			serializer.text("\n");
			serializer.startTag("", "pribevia_throughput");
			serializer.attribute("", "version", "1.0");
			serializer.text("\n");
			writeTag(serializer, KEY_WORK_NUM, work_num, false);
			writeTag(serializer, KEY_MDN, mdn, false);
			writeTag(serializer, KEY_MODEL, model, true);
			writeTag(serializer, KEY_NETWORK_OPERATOR, network_operator, true);
			writeTag(serializer, KEY_APP_VER, app_ver, false);
			writeTag(serializer, KEY_FINGERPRINT, fingerprint, true);
			serializer.startTag("", "measure_info");
			serializer.text("\n");
			writeTag(serializer, KEY_MEASURE_TIME, getDateFormatFromLong(measure_time), false);
			writeTag(serializer, KEY_MEASURE_NETWORK, measure_network, false);
			writeTag(serializer, KEY_LATITUDE, String.valueOf(latitude), false);
			writeTag(serializer, KEY_LONGITUDE, String.valueOf(longitude), false);
			writeTag(serializer, KEY_ACCURACY, String.valueOf(accuracy), false);
			// Only address is guarded; a null in any other string field makes writeTag throw, and
			// the whole result becomes null.
			if ( address == null ) writeTag(serializer, KEY_ADDRESS, "", true);
			else writeTag(serializer, KEY_ADDRESS, address, true);
			writeTag(serializer, KEY_DETAIL_ADDRESS, detail_address, true);
			serializer.endTag("", "measure_info");
			serializer.text("\n");
			serializer.startTag("", "measure_data");
			serializer.text("\n");
			writeTag(serializer, KEY_LATENCY_TIME, String.valueOf(latency_time), false);
			writeTag(serializer, KEY_DOWNLOAD_SPEED, String.valueOf(download_speed), false);
			writeTag(serializer, KEY_UPLOAD_SPEED, String.valueOf(upload_speed), false);
			String tagName = "raw";
			// A null rawList throws here, so getXml returns null.
			for (RawValues value : rawList) {
				serializer.startTag("", tagName);
				// Each sample becomes <raw state=".." index=".." cid="..">text</raw>; its time is
				// not written.
				serializer.attribute("", "state", value.state);
				serializer.attribute("", "index", String.valueOf(value.index));
				serializer.attribute("", "cid", String.valueOf(value.cid));
				serializer.text(value.raw);
				serializer.endTag("", tagName);
				serializer.text("\n");
			}
			serializer.endTag("", "measure_data");
			serializer.text("\n");
			serializer.endTag("", "pribevia_throughput");
			serializer.text("\n");
			serializer.endDocument();
			
			return writer.toString();
		} catch (Exception e) {
			Logger.log(Log.ERROR, "> " + TAG + " " + e.toString());
		}
		return null;
	}
	
	/**
	 * CDATA keeps characters such as < and & as written, while text() escapes them. value must not
	 * be null, since toString is called on it.
	 */
	private void writeTag(XmlSerializer serializer, String key, Object value, boolean isCdata) throws Exception {
		serializer.startTag("", key);
		if (isCdata) {
			serializer.cdsect(value.toString());
		} else {
			serializer.text(value.toString());
		}
		serializer.endTag("", key);
		serializer.text("\n");		
	}
	
	/**
	 * Formats epoch milliseconds in the default time zone on a 24-hour clock, e.g. 0 read in UTC
	 * gives 19700101000000; each call makes its own formatter.
	 */
	private String getDateFormatFromLong(long date) {
		SimpleDateFormat sdf= new SimpleDateFormat("yyyyMMddHHmmss");
		Date msd = new Date(date);
		return sdf.format( msd );
	}
}

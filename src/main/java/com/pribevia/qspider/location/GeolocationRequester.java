package com.pribevia.qspider.location;

import android.content.Context;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;

import com.pribevia.app.Logger;
import com.pribevia.qspider.mobile.PhoneUtil;
import com.pribevia.qspider.util.AES256Cipher;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeolocationRequester extends Thread {

	Context mContext; 	
	Geolocation mLocation;
	private TelephonyManager mTM;
	private Handler mHandler;
	
	private JSONArray[] mJsonArray;
	
	String plainAddress = "";
	String macAddress = "";
		
	public GeolocationRequester(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		
		mTM = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	// cell, wifi, location
	public void setJsonArray(JSONArray ... arrays){
		if(arrays == null || arrays.length == 0) {
			return;
		}
		
		mJsonArray = new JSONArray[arrays.length];
		
		for(int i = 0; i < arrays.length; i++){
			mJsonArray[i] = arrays[i];
		}
	}
	
	public void setLocation(Geolocation location) {
		mLocation = location;
	}
	
	public void setPlainAddress(String address){
		plainAddress = address;
	}
	
	public void setMacAddress(String mac){
		macAddress = mac;
	}
	
	public String getNetworkName(){
		String network = "";
		return network;
	}
	
	@Override
	public void run() {
		HttpURLConnection urlConn = null;

		try {
			CellLocation cellLocation = mTM.getCellLocation();

			JSONObject inJsonObject = new JSONObject();
			inJsonObject.put("version", "1.1.0");
			// fixed value
			inJsonObject.put("host", "maps.google.com");
			inJsonObject.put("address_language", "co_KR");
			inJsonObject.put("request_address", true); 
			
			// MCC 450, MNC 05
			inJsonObject.put("home_mobile_country_code", 450);
			inJsonObject.put("home_mobile_network_code", 5);
			

			if (cellLocation instanceof CdmaCellLocation) {
				inJsonObject.put("radio_type", "cdma");
			} else {
				inJsonObject.put("radio_type", "gsm");
			}
			
			inJsonObject.put("carrier", mTM.getNetworkOperatorName());
			
			if(mJsonArray[0] != null) inJsonObject.put("cell_towers", mJsonArray[0]);
			if(mJsonArray[1] != null) inJsonObject.put("wifi_towers", mJsonArray[1]);
			if(mJsonArray.length > 2 && mJsonArray[2] != null) inJsonObject.put("locations", mJsonArray[2]);

			// Network type (2g, 3g)
			inJsonObject.put("network_type", PhoneUtil.getNetworkTypeString(mTM));
			
			Logger.log(Log.ERROR, ">1 " + plainAddress);
			
			String encryptAddress = "";
			try{
				encryptAddress = AES256Cipher.AES_Encode(plainAddress, AES256Cipher.SECURITY_KEYCODE);
				String decryptedAddress = AES256Cipher.AES_Decode(encryptAddress, AES256Cipher.SECURITY_KEYCODE);
				Logger.log(Log.ERROR, "AES256Cipher decryptedAddress:"+decryptedAddress);
			}catch(Exception err){
				Logger.log(Log.ERROR, "AES256Cipher encryption error");
			}
			
			inJsonObject.put("address", encryptAddress);				
			inJsonObject.put("mac", macAddress);
			inJsonObject.put("package_name", mContext.getPackageName());
			inJsonObject.put("format_version", "1.0.0");
						
			Logger.log(Log.DEBUG, inJsonObject.toString());

			URL url = new URL(System.getProperty("qspider.relay", "http://203.0.113.10:9000/") + "relay/relay_location_info.jsp");

			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setDoOutput(true);
			
			String param = "param=" + URLEncoder.encode(inJsonObject.toString());

			OutputStream post = urlConn.getOutputStream();
			post.write(param.getBytes());
			post.flush();
			post.close();

			InputStream in = urlConn.getInputStream();
			byte[] buf = new byte[8192];

			int readByte;
			int cnt = 0;
			
			while ((readByte = in.read()) != -1 ) {
				buf[cnt++] = (byte)readByte;
				
				if(cnt >= buf.length){
					break;
				}
			}
			
			in.close();
			Logger.log(Log.DEBUG, new String(buf).trim());
		} catch (Exception e) {
			Logger.log(Log.ERROR, "GeolocationRequester :" + e.toString());
		} finally {
			if (urlConn != null) {
				urlConn.disconnect() ;
			}
		}
		
		if( mHandler == null ) return;
	}
}

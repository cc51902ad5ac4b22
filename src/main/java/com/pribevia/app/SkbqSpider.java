/*
 * Collects about ten seconds of radio-quality samples, together with device, network and location
 * details, and uploads them as one JSON object, reporting the result through Callback.
 * uploadWithAddressPlus starts a daemon thread that only runs a looper. startMeasurement then
 * fills mUploadValues and posts mMeasurementCallback on a Handler bound to the caller's thread,
 * which samples once per second into rawRadioJArray. A cell-location listener keeps mCurrentCid
 * current for each sample. After ten samples, an MSG_UPLOAD_JOB message on handleMeasure sends the
 * JSON, stops sampling, unregisters the listener and quits the thread's looper.
 */
package com.pribevia.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.pribevia.qspider.data.UploadValues;
import com.pribevia.qspider.http.HttpUploadData;
import com.pribevia.qspider.location.LocationUtil;
import com.pribevia.qspider.mobile.PhoneUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class SkbqSpider extends Thread {
	
	/*
	 * Callback class to receive the result after QSpider is done.
	 * To receive the result, it relies on the Handler's message of QSpider. 
	*/
	
	public interface Callback {
		/**
		 * event is 0 for upload success and MSG_UPLOAD_FAIL (-1) for failure; msg is
		 * String.valueOf of the message object, so a null object arrives as "null".
		 */
		public void onEvent(int event, String msg);
	}
	
	
	private Context mContext;
	private Callback mParamCallback;
	/**
	 * Used as the subscriber number whenever TelephonyManager reports no line-1 number, so mdn and
	 * work_num are not built from null.
	 */
	final String DUMMY_MDN = "01099999999";
	private String mParamAddress;
	private String mParamMac;
	
	private static String TAG = SkbqSpider.class.getSimpleName();

	private TelephonyManager mTM;
	/**
	 * Updated by every cell-location callback and stays 0 until the first one arrives; each raw
	 * sample records the value it has at sampling time.
	 */
	private int mCurrentCid;
	// work_num,mdn,model,app_ver,device_id,measure_time,measure_network,latitude,longitude,address,mac
	private UploadValues mUploadValues;
	/**
	 * Samples taken so far; it is both each sample's "index" field and the stop condition in
	 * mMeasurementCallback.
	 */
	private int mRawCount;
	Location mLocation = null;	
    private LocationManager mLM;
	/**
	 * Bound to the looper of the thread that calls startMeasurement, so sampling runs there and
	 * not on this thread.
	 */
	private Handler  mGatherRadioHandler;
	
    /**
     * Set only once run() has prepared the looper; finish() quits it only if it is non-null.
     */
    private Looper mLooper;
	/*
	 * Constructor for starting QSpider
	 */
    
	public SkbqSpider(Context context, SkbqSpider.Callback callback){
		mContext = context;
		mParamCallback = callback;
		mTM = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  
        mLM = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);		
	}

	/*
	 * To make QSpider work as a Handler,
	 * SkbqSpider needs to be a thread.
	 */
	@Override
	public void run() {
		// The thread does no measuring itself; it prepares a looper and blocks in loop() until
		// finish() quits mLooper.
		Looper.prepare();
		
		mLooper = Looper.myLooper();

		Looper.loop();
	}
	
	/**
	 * MSG_UPLOAD_FAIL is also the failure event code and the return value of a rejected
	 * uploadWithAddressPlus; success reaches the callback as 0, not as MSG_UPLOAD_SUCC.
	 */
	private final int MSG_UPLOAD_FAIL = -1;
	private final int MSG_GOT_ADDRESS = 0;
	private final int MSG_START_JOB = 1;
	private final int MSG_UPLOAD_JOB = 2;
	private final int MSG_FINISH_JOB = 3;
	private final int MSG_UPLOAD_SUCC = 4;	
	

	/*
	 * <public> 
	 * Starts this thread and the radio data measurement,
	 * then uploads the result with the given address and MAC.
	 * Returns 0 on start, -1 if address or MAC is empty.
	*/
	
	public int uploadWithAddressPlus(String address, String mac){
		// Both arguments must be non-null and non-empty; an empty MAC, for example, returns -1
		// without starting anything.
		if((address != null && address.length() != 0) && (mac != null && mac.length() != 0)){
			mParamAddress = address;
			mParamMac = mac;
			// The listener is registered before sampling starts, so cell changes during the job
			// update mCurrentCid.
			mTM.listen(listenCellLocationChanged, PhoneStateListener.LISTEN_CELL_LOCATION);
			// setDaemon must come before start(), which can also succeed only once per Thread
			// object; a second call on the same instance throws IllegalThreadStateException, so
			// each job needs a new SkbqSpider.
			setDaemon(true);
			start();
			startMeasurement();
			
			return 0;
		}
		return MSG_UPLOAD_FAIL;	
	}
	
	/**
	 * Built with the no-argument Handler constructor during field initialisation, so it handles
	 * messages, and calls the callback, on the looper of the thread that constructed this object.
	 */
	private final Handler handleMeasure = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
       
            switch(msg.what) {
          
            case MSG_UPLOAD_FAIL:
            	if(mParamCallback != null){
		    		mParamCallback.onEvent(MSG_UPLOAD_FAIL, String.valueOf(msg.obj));
            	}
     		break;
            case MSG_UPLOAD_JOB:
	            // Hands handleMeasure to the upload, then stops sampling and releases the listener
	            // and the looper; the callback fires only when an MSG_UPLOAD_SUCC or
	            // MSG_UPLOAD_FAIL message reaches this handler.
	            JSONObject obj = mUploadValues.getJSON();
	
	            HttpUploadData upload = new HttpUploadData();
	            upload.request(handleMeasure, obj);
	            stopMeasurement();
                finish();
            break;
            case MSG_UPLOAD_SUCC:
		    	if(mParamCallback != null){
		    		mParamCallback.onEvent(0, String.valueOf(msg.obj));
		    	}
		    	break;
            }
        }
	};
	
	private void initMeasurementValue()
	{
		// Gives a 14-digit local timestamp; with the 11-digit DUMMY_MDN appended, work_num is a
		// 25-character id.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");		
		String strCurrentTime;

		strCurrentTime  = dateFormat.format(new Date(System.currentTimeMillis()));	
		
		String strSubscriberNumber=null;
		if( mTM.getLine1Number() == null ){
			strSubscriberNumber = DUMMY_MDN;
		}else{
			strSubscriberNumber = mTM.getLine1Number();
		}

		// initialize values
		mUploadValues = new UploadValues(mContext);

		mUploadValues.work_num		    = strCurrentTime + strSubscriberNumber;
		
		mUploadValues.mdn				= strSubscriberNumber;	
		mUploadValues.model				= android.os.Build.MODEL;
		
		mUploadValues.network_operator  = getOperatorName(mContext);
		mUploadValues.app_ver			= getPackageVersion(mContext);
		mUploadValues.fingerprint		= android.os.Build.FINGERPRINT;
		// Read from a separate clock call, so it can differ by a few milliseconds from the
		// timestamp inside work_num.
		mUploadValues.measure_time		= System.currentTimeMillis();
		mUploadValues.measure_network   = getCurrentNetwork(mContext);
		mUploadValues.address			= mParamAddress;
		mUploadValues.mac				= mParamMac;
					
		// With no last known fix, latitude, longitude and accuracy keep whatever defaults
		// UploadValues gives them.
		if( mLocation != null )
		{
			mUploadValues.latitude	= mLocation.getLatitude();
			mUploadValues.longitude	= mLocation.getLongitude();
			mUploadValues.accuracy  = mLocation.getAccuracy();
		}
	}
	
	private void startMeasurement() 
	{
		// The location is read once from the last known fix, not refreshed per sample, and must be
		// set before initMeasurementValue reads it.
		mLocation = LocationUtil.getLastKnownLocation(mLM);
		initMeasurementValue();

		mGatherRadioHandler = new Handler();
		// post rather than postDelayed, so the first sample is taken at once and later ones follow
		// at one-second intervals.
		mGatherRadioHandler.post(mMeasurementCallback);
	}

	private void stopMeasurement() 
	{
		// Removes any pending sample run; the handler is then dropped, so startMeasurement must
		// run again before any further sampling.
		mGatherRadioHandler.removeCallbacks(mMeasurementCallback);
		mGatherRadioHandler = null;
	}

	
	void requestMeasureData(){
	}

	/*
	 * Get Information through PackageManager.
	 * @param context
	 * return String 
	 */
	private String getPackageVersion(Context context) { 
		try { 
			// Any failure, such as the package not being found, yields "" instead of an exception.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES); 
			return pi.versionName; 
			} catch (Exception e) { 
				return new String(""); 
			} 
	}
	
	
	/*
	 * Get Information through TelpephonyManager.
	 * @param context
	 * return String 
	 */
	private String getOperatorName(Context context) { 
		String strOper = "";
		TelephonyManager telephonyManager = (TelephonyManager) 
		context.getSystemService(Context.TELEPHONY_SERVICE); 
		// falls back to the SIM operator name if the network operator name is empty
		strOper = telephonyManager.getNetworkOperatorName(); 
		if (strOper ==null || strOper.length() == 0)        
			strOper = telephonyManager.getSimOperatorName(); 
		return strOper; 
	}
	
	/* Android.NET  measure Current Network Method */
    private String getCurrentNetwork(Context context) {
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo nInfo = cm.getActiveNetworkInfo();
    	// No active network gives ""; Wi-Fi and LTE are named directly, every other mobile subtype
    	// is reported as "WCDMA", and other network types fall through to "".
    	if( nInfo == null )	return "";
	    if (nInfo.getType() == ConnectivityManager.TYPE_WIFI)
	    	return "Wi-Fi";
	    else if (nInfo.getType() == ConnectivityManager.TYPE_MOBILE)
	    {
	    	// 3G(HSDPA, HSUPA) or 4G(LTE)
	    	if( nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE )
	    		return "LTE";
	    	else	return "WCDMA";
	    }
	
    	return "";
    }
    
    
	@SuppressWarnings("unchecked")
	private Map<?, ?> getMobileQualityInformation(){
		
		// Each sample performs one full start, read and stop cycle on PhoneUtil.
		PhoneUtil.startMobileQualityInformation(mTM);
		
		Map<String, Object> qi = PhoneUtil.getMapFromMobileQualityInformation(mTM);
		
		PhoneUtil.stopMobileQualityInformation(mTM);

		final String _ACTIVESET_RSCP = "activeset_rscp";
		final String _ACTIVESET_ECIO = "activeset_ecio";
		final String _NEIGHBORSET_RSCP = "neighborset_rscp";
		final String _NEIGHBORSET_ECIO = "neighborset_ecio";
		final String _RSSI = "rssi";
		final String _TX_POWER = "tx_power";
		// Positive readings for these five fields are negated, so an rssi of 85 becomes -85, while
		// zero and negative values stay as they are. Values are parsed from their string form, so
		// a non-numeric entry throws NumberFormatException out of this method.
		if(qi.containsKey(_ACTIVESET_RSCP) && Integer.parseInt(qi.get(_ACTIVESET_RSCP).toString()) > 0)
		{
			qi.put(_ACTIVESET_RSCP, -Integer.parseInt(qi.get(_ACTIVESET_RSCP).toString()));
		}
		if(qi.containsKey(_ACTIVESET_ECIO) && Integer.parseInt(qi.get(_ACTIVESET_ECIO).toString()) > 0)
		{
			qi.put(_ACTIVESET_ECIO, -Integer.parseInt(qi.get(_ACTIVESET_ECIO).toString()));
		}
		if(qi.containsKey(_NEIGHBORSET_RSCP) && Integer.parseInt(qi.get(_NEIGHBORSET_RSCP).toString()) > 0)
		{
			qi.put(_NEIGHBORSET_RSCP, -Integer.parseInt(qi.get(_NEIGHBORSET_RSCP).toString()));
		}
		if(qi.containsKey(_NEIGHBORSET_ECIO) && Integer.parseInt(qi.get(_NEIGHBORSET_ECIO).toString()) > 0)
		{
			qi.put(_NEIGHBORSET_ECIO, -Integer.parseInt(qi.get(_NEIGHBORSET_ECIO).toString()));
		}
		if(qi.containsKey(_RSSI) && Integer.parseInt(qi.get(_RSSI).toString()) > 0)
		{
			qi.put(_RSSI, -Integer.parseInt(qi.get(_RSSI).toString()));
		}
		
		if(qi.containsKey(_TX_POWER))
		{
			// For this one model, tx power is parsed from the text returned by the
			// getMobileDebugScreen method, called by reflection; if that method is not declared,
			// the map's value is left unchanged.
			if( getPhoneModel().equals("LG-F500S") )
			{
				String line="-999";
				int idx=0;
				Object display = null;
				try
				{
					if(isDeclared(mTM,"getMobileDebugScreen")){
						Method method = mTM.getClass().getDeclaredMethod("getMobileDebugScreen" );
						method.setAccessible(true);
						display = method.invoke(mTM);
						
						idx = display.toString().indexOf("RSRP / Tx");
						// Takes the four characters at a fixed offset after the "RSRP / Tx" label
						// and trims them; if they don't start with a minus sign, a three-character
						// slice is used instead, so "12 x" becomes "12".
						line = display.toString().substring(idx+20,idx+24).trim();
						if(!line.startsWith("-"))
							line = display.toString().substring(idx+20,idx+23).trim();
						int txpw = Integer.parseInt(line);
						// Values outside -55..23 inclusive are stored as -999, the invalid-reading
						// marker used throughout this method.
						if(txpw>=-55 && txpw <= 23){
							qi.put(_TX_POWER, txpw);
						}else{  qi.put(_TX_POWER, -999); };
					}
				}
				catch(Exception e){
					// Any failure above, such as a non-numeric slice, retries with a two-character
					// slice; if that fails too, including when no debug text was obtained, -999 is
					// stored.
					try{
						line = display.toString().substring(idx+20,idx+22).trim();
						int txpw = Integer.parseInt(line);
						if(txpw>=-55 && txpw <= 23){
							qi.put(_TX_POWER, txpw);
						}else{  qi.put(_TX_POWER, -999); };
					}catch(Exception e1){
						qi.put(_TX_POWER, -999);
					}
				}
			}
			
			else
			{	//TX POWER 데이터 유효성 체크
				// The cast expects PhoneUtil to have stored an Integer; a null becomes -999, and
				// so does a value out of range, so 30 gives -999 while 10 is kept.
				Integer txpw = (Integer) qi.get(_TX_POWER);
				if(txpw != null){
					if(txpw >= -55 && txpw <= 23){
						
					}else{ qi.put(_TX_POWER, -999); };
				}else
				{
					qi.put(_TX_POWER, -999);
				}
			}
		}
		
		return qi;
	}
	
	/**
	 * This code will check whether a api is enable or not
	 * 
	 * @param tm
	 * 
	 * @param methodName
	 * 
	 * @return boolean
	 */
	private static boolean isDeclared(TelephonyManager tm, String methodName) {
		try {
			// getDeclaredMethod finds only no-argument methods declared on the runtime class
			// itself, not inherited ones; any exception gives false.
			tm.getClass().getDeclaredMethod(methodName);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}
	
	private void addRawRadioData(Map<?,?> qualityInfo)
	{
		JSONObject	jsonObj;
		
		jsonObj = new JSONObject();
		try
		{
			// Every value is stored as a string: the index, the current cell id, then each
			// quality-map entry; a map key named "index" or "tm_cid" would overwrite those.
			jsonObj.put("index", String.valueOf(mRawCount));
			jsonObj.put("tm_cid", String.valueOf(mCurrentCid));
			if(qualityInfo != null ){
				 for(Map.Entry<?, ?> elem : qualityInfo.entrySet()){
					 String key = String.valueOf( elem.getKey() );
					 String value = String.valueOf( elem.getValue() );
					 jsonObj.put(key,  value);
				 }
			}
		}
		catch ( Exception e ){}
		
		// A JSONException leaves the object partly filled, but it is still appended.
		mUploadValues.rawRadioJArray.put(jsonObj);
	}
	
	
	private void finish() {
		// LISTEN_NONE unregisters this listener; the looper is quit only if run() has already
		// stored it.
		mTM.listen(listenCellLocationChanged, PhoneStateListener.LISTEN_NONE);
		
		if ( mLooper != null )
			mLooper.quit();
	}
	
	private final PhoneStateListener listenCellLocationChanged = new PhoneStateListener()
	{
        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            // CDMA locations give the base station id; any other location is read as GSM and gives
            // its cid.
            if (location instanceof CdmaCellLocation)
            {
            	mCurrentCid = ((CdmaCellLocation) location).getBaseStationId();
            }
            else
            {
            	mCurrentCid = ((GsmCellLocation) location).getCid();
            }
        }
	};

	private Runnable mMeasurementCallback = new Runnable()
	{
		public void run()
		{
		    final int COUNT_ALLOWED = 10;
			if ( mRawCount < COUNT_ALLOWED )
			{
				// The next run is queued before sampling, so runs start one second apart. At
				// mRawCount 10 no repost happens and the chain ends: ten samples (index 0–9) are
				// taken, and the upload message goes out on the eleventh run, about ten seconds
				// after the start.
				mGatherRadioHandler.postDelayed(this, 1000);
	
				Map<?, ?> qualityInfo = getMobileQualityInformation();
				addRawRadioData(qualityInfo);
		
				mRawCount++;
			}
			else
			{
				Message message = handleMeasure.obtainMessage(MSG_UPLOAD_JOB );
		    	message.sendToTarget();

			}
		}
	};
}

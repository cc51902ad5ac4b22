package com.pribevia.qspider.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.pribevia.app.Logger;
import com.pribevia.qspider.mobile.PhoneUtil;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects cell tower and wifi information for a geolocation request.
 */
public class GeolocationManager {

	private Context mContext;
	private TelephonyManager mTM;
	private WifiManager mWM;

	private int mSignalStrength;
	private boolean isWifiEnabled;
	private int mScanCount;

	// result
	private JSONArray mCellTowers;
	private JSONArray mWifiTowers;
	
	private Handler mHandler;

	public GeolocationManager(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mTM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mWM = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		isWifiEnabled = mWM.isWifiEnabled();
	}

	public void start() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mWifiStateReceiver = new WifiStateReceiver();
		mContext.registerReceiver(mWifiStateReceiver, intentFilter);
		
		// 1. register phone state listener
		mSignalStrength = 0;
		mTM.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		// 2. active wifi
		if (isWifiEnabled) {
			// startScan
			mWM.startScan();
		} else {
			// on() and startScan
			mWM.setWifiEnabled(true);
		}
	}

	private WifiStateReceiver mWifiStateReceiver;
	class WifiStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				List<ScanResult> results = mWM.getScanResults();

				if (mScanCount > 2) {
					mCellTowers = getCellTowers();
					mHandler.sendEmptyMessage(0);
				} else if (results == null || results.size() == 0) {
					mScanCount++;
					mWM.startScan();
				} else {
					mCellTowers = getCellTowers();
					mWifiTowers = getWifiTowers(results);
					mHandler.sendEmptyMessage(1);
				}
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)) {
				case WifiManager.WIFI_STATE_ENABLED:
					mScanCount = 1;
					mWM.startScan();
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					if (!isWifiEnabled) {
						setSupplicantAutoScan(false);
						setSupplicantAutoConn(false);
					}
					break;
				}
			}
		}
	}

	private void stop() {
		if (!isWifiEnabled) {
			mWM.setWifiEnabled(false);
		}
		
		mTM.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		if ( mWifiStateReceiver != null ) {
			mContext.unregisterReceiver(mWifiStateReceiver);
			mWifiStateReceiver = null;
		}
	}

	/**
	 * Sends the collected towers together with the given location and address.
	 * @param location
	 * @param addr
	 */
	public void request(Geolocation location, String addr) {
		stop();

		JSONArray locations = getLocations(location);

		GeolocationRequester client = new GeolocationRequester(mContext, mHandler);
		
		if(mWifiTowers == null) {
			mWifiTowers = getConnectedWifiInfo();
		}
		client.setJsonArray(mCellTowers, mWifiTowers, locations);
		client.setPlainAddress(addr);
		client.start();
	}

	private void request(JSONArray cellTowers, JSONArray wifiTowers) {
		stop();
		GeolocationRequester client = new GeolocationRequester(mContext, mHandler);
		client.setJsonArray(mCellTowers, mWifiTowers);
		client.start();
	}

	private boolean setSupplicantAutoConn(boolean autoConn) {
		try {
			Method func = mWM.getClass().getDeclaredMethod("setSupplicantAutoConn", Boolean.TYPE);
			func.setAccessible(true);
			return (Boolean) func.invoke(mWM, autoConn);
		} catch (Exception e) {
			Logger.log(Log.ERROR, "setSupplicantAutoConn:" + e.toString());
		}
		return false;
	}

	private boolean setSupplicantAutoScan(boolean autoScan) {
		try {
			Method func = mWM.getClass().getDeclaredMethod("setSupplicantAutoScan", Boolean.TYPE);
			func.setAccessible(true);
			return (Boolean) func.invoke(mWM, autoScan);
		} catch (Exception e) {
		}
		return false;
	}

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			Logger.log(Log.DEBUG, String.valueOf(signalStrength));
			if (signalStrength.isGsm()) {
				// -113 + 2*(rssi) dBm.
				mSignalStrength = -113 + 2 * signalStrength.getGsmSignalStrength();
			} else {
				mSignalStrength = signalStrength.getCdmaDbm();
			}
		}
	};

	private JSONArray getCellTowers() {
		try {
			CellLocation cellLocation = mTM.getCellLocation();
			// network operator is the 3-digit MCC followed by the MNC
			String networkOperator = mTM.getNetworkOperator();
			String mcc = networkOperator.substring(0, 3);
			String mnc = networkOperator.substring(3);

			JSONArray cellTowers = new JSONArray();
			JSONObject ctObj = new JSONObject();

			if (cellLocation instanceof CdmaCellLocation) {
				CdmaCellLocation sc = (CdmaCellLocation) cellLocation;
				int baseStationId = sc.getBaseStationId();
				ctObj.put("cell_id", baseStationId);
			} else {
				GsmCellLocation sc = (GsmCellLocation) cellLocation;
				int cid = sc.getCid();
				int lac = sc.getLac();
				ctObj.put("cell_id", cid);
				ctObj.put("location_area_code", lac);
			}
			ctObj.put("mobile_country_code", Integer.parseInt(mcc));
			ctObj.put("mobile_network_code", Integer.parseInt(mnc));
			ctObj.put("signal_strength", mSignalStrength);

			ctObj.put("age", 0);

			ctObj.put("mobile_network_type", PhoneUtil.getNetworkTypeString(mTM));

			cellTowers.put(ctObj);
			return cellTowers;
		} catch (Exception e) {
			Logger.log(Log.ERROR, "getCellTowers " + e.toString());
		}
		return null;
	}

	private JSONArray getWifiTowers(List<ScanResult> list) {
		JSONArray wifiTowers = new JSONArray();

		for (ScanResult scanresult : list) {
			try {
				JSONObject wtObj = new JSONObject();
				String macAddress = scanresult.BSSID;
				wtObj.put("mac_address", macAddress.replace(':', '-'));
				wtObj.put("signal_strength", scanresult.level);

				wtObj.put("age", 0);
				wtObj.put("ssid", scanresult.SSID);
				wifiTowers.put(wtObj);
			} catch (JSONException e) {
				continue;
			}
		}
		return wifiTowers;
	}
	
	private JSONArray getConnectedWifiInfo() {
		JSONArray wifiTowers = new JSONArray();

		WifiInfo wifiInfo;
		if(mWM != null) {
			wifiInfo = mWM.getConnectionInfo();
			if(wifiInfo != null) {
				try {
					JSONObject wtObj = new JSONObject();
					String macAddress = wifiInfo.getBSSID();
					// no BSSID while not associated with an access point
					if (macAddress != null) {
						wtObj.put("mac_address", macAddress.replace(':', '-'));
						wtObj.put("signal_strength", wifiInfo.getRssi());
						
						wtObj.put("age", 0);
						wtObj.put("ssid", wifiInfo.getSSID());
						wifiTowers.put(wtObj);
					}
				} catch (JSONException e) {
				}
			}
		}

		return wifiTowers;
	}

	private JSONArray getLocations(Geolocation location) {
		try {
			JSONArray locs = new JSONArray();
			JSONObject gps = new JSONObject();
			gps.put("latitude", String.valueOf(location.latitude));
			gps.put("longitude", String.valueOf(location.longitude));
			gps.put("accuracy", String.valueOf(location.accuracy));
			gps.put("fixtype", String.valueOf(location.fixtype));
			locs.put(gps);
			return locs;
		} catch (JSONException e) {
			return null;
		}

	}
}

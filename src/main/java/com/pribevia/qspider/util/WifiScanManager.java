package com.pribevia.qspider.util;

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
import com.pribevia.qspider.location.Geolocation;
import com.pribevia.qspider.location.GeolocationRequester;
import com.pribevia.qspider.mobile.PhoneUtil;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the serving cell and a Wi-Fi scan, then tells mHandler the outcome: message 1 when scan
 * results were turned into towers, 0 when it gave up without them. request() then sends what was
 * collected.
 */
public class WifiScanManager {
	private Context mContext;
	private Handler mHandler;

	private TelephonyManager mTM;
	private WifiManager mWM;
	private int mSignalStrength;
	private int mScanCount;
	private JSONArray mCellTowers;
	private JSONArray mWifiTowers;
	private boolean isWifiEnabled;

	public WifiScanManager(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;

		mTM = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mWM = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		// Read once here, before start() may switch Wi-Fi on. stop() and the ENABLING case rely on
		// it to know whether this class turned Wi-Fi on.
		isWifiEnabled = mWM.isWifiEnabled();
	}

	/**
	 * WIFI 스캔을 시작한다.
	 * wifi가 enabled되지 않은 상태라면 wifi enabled를 변경한다.
	 */
	public void start() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		
		mWifiStateReceiver = new WifiStateReceiver();
		mContext.registerReceiver(mWifiStateReceiver, filter);
		
		
		// Stays 0 until the listener's first callback, so a tower built before then reports 0.
		mSignalStrength = 0;
		mTM.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		if (isWifiEnabled == true) {
			mWM.startScan();
		} else {
			// No scan is started here. The receiver's ENABLED case starts it once Wi-Fi is up.
			mWM.setWifiEnabled(true);
		}
	}
	/**
	 * 스캔을 종료한다.
	 * WIFI가 enabled되지 않은 상태였다면 다시 disabled로 되돌린다.
	 */
	private void stop() {
		if (isWifiEnabled == false) {
			//wifi가 enabled되지 않은 상태이다. 다시 enable되지 않은 상태로 되돌린다.
			mWM.setWifiEnabled(false);
		}

		mTM.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		if (mWifiStateReceiver != null) {
			mContext.unregisterReceiver(mWifiStateReceiver);
			mWifiStateReceiver = null;
		}
	}

	/**
	 * WIFI 스캔에 정보와 GPS 정보를 합하여 위치 검색을 시도한다.
	 */
	public void request(final Geolocation geolocation, final String addr, final String mac) {
		// Must come first: it unregisters the receiver, so late scan results cannot overwrite the
		// tower fields while they are being sent.
		stop();

		JSONArray ja = getLocations(geolocation);
		
		GeolocationRequester req = new GeolocationRequester(mContext, mHandler);
		
		// Still null when no non-empty scan was converted (message 0 path). The fallback is never
		// null, only possibly empty.
		if (mWifiTowers == null) {
			// WIFI 스캔이 실패한 경우, 연결된 WIFI MAC이라도 전송한다.
			mWifiTowers = getConnectedWifiInfo();
		}
		
		req.setJsonArray(mCellTowers, mWifiTowers, ja);
		req.setPlainAddress(addr);
		req.setMacAddress(mac);
		req.start();
	}
	/**
	 * 수집된 셀타워와 WIFI 정보만으로 위치 검색을 시도한다.
	 */
	private void request(final JSONArray cellTowers, final JSONArray wifiTowers) {
		stop();
		
		GeolocationRequester req = new GeolocationRequester(mContext, mHandler);
		req.setJsonArray(mCellTowers, mWifiTowers);
		req.start();
	}
	/**
	 * hidden method
	 * @return autoConn 성공하면 true
	 */
	private boolean setSupplicantAutoConn(boolean allow) {
		try {
			// getDeclaredMethod sees only methods declared on the runtime class itself. Any
			// failure returns false and leaves the setting unchanged.
			Method m = mWM.getClass().getDeclaredMethod("setSupplicantAutoConn", boolean.class);
			m.setAccessible(true);
			return (Boolean) m.invoke(mWM, allow);
		} catch (Exception e) {
			Logger.log(Log.ERROR, "setSupplicantAutoConn:" + e.toString());
			return false;
		}
	}
	/**
	 * hidden method
	 * @return autoScan 성공하면 true
	 */
	private boolean setSupplicantAutoScan(boolean allow) {
		try {
			Method m = mWM.getClass().getDeclaredMethod("setSupplicantAutoScan", boolean.class);
			m.setAccessible(true);
			return (Boolean) m.invoke(mWM, allow);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 현재 단말과 연결된 셀타워 정보를 JSONArray형태로 리턴
	 */
	private JSONArray getCellTowers() {
		try {
			CellLocation cellLocation = mTM.getCellLocation();
			String MCC_MNC = mTM.getNetworkOperator();
			// The first three digits are MCC, the rest MNC: "12345" gives 123 and 45. A shorter or
			// empty operator string throws, and the catch returns null.
			String MCC = MCC_MNC.substring(0, 3);
			String MNC = MCC_MNC.substring(3);
			int base = 0;
			int lac = 0;
			JSONArray cellTowers = new JSONArray();
			
			JSONObject towerObj = new JSONObject();
			
			if (cellLocation instanceof CdmaCellLocation) {
				CdmaCellLocation cdmaLocation = (CdmaCellLocation)cellLocation;
				base = cdmaLocation.getBaseStationId();
				towerObj.put("cell_id", base);
			} else {
				// Any location that is not CDMA is cast as GSM. A null or other type throws and
				// ends in the catch, returning null.
				GsmCellLocation gsmLocation = (GsmCellLocation)cellLocation;
				lac = gsmLocation.getLac();
				base = gsmLocation.getCid();
				towerObj.put("cell_id", base);
				towerObj.put("location_area_code", lac);
			}
			
			towerObj.put("mobile_country_code", Integer.parseInt(MCC));
			towerObj.put("mobile_network_code", Integer.parseInt(MNC));
			towerObj.put("signal_strength", mSignalStrength);
			towerObj.put("age", 0);
			towerObj.put("mobile_network_type", PhoneUtil.getNetworkTypeString(mTM));
			
			cellTowers.put(towerObj);
			
			return cellTowers;
		} catch (Exception e) {
			Logger.log(Log.ERROR, "getCellTowers " + e.toString());
			return null;
		}
	}
	
	/**
	 * wifi scan에 의해 수집된 내용을 JSONArray로 변환하여 리턴
	 */
	private JSONArray getWifiTowers(List<ScanResult> scanResults) {
		JSONArray wifiTowers = new JSONArray();
		
		for (ScanResult scanResult : scanResults) {
			try {
				JSONObject wifiObj = new JSONObject();
				// Colons become dashes: "aa:bb:cc" is sent as "aa-bb-cc".
				wifiObj.put("mac_address", scanResult.BSSID.replace(':', '-'));
				wifiObj.put("signal_strength", scanResult.level); // -dBm값
				wifiObj.put("age", 0);
				wifiObj.put("ssid", scanResult.SSID);
				
				wifiTowers.put(wifiObj);
			} catch (JSONException e) {
				// Only the failing entry is dropped; the others are kept.
				continue;
			}
		}
		
		return wifiTowers;
	}
	
	/**
	 * 연결된 WIFI 정보를 JSONArray로 변환하여 리턴
	 */
	private JSONArray getConnectedWifiInfo() {
		// Returns an empty array, not null, when there is no connection info or BSSID.
		JSONArray wifiTowers = new JSONArray();

		if (mWM != null) {
			WifiInfo info = mWM.getConnectionInfo();
			if (info != null && info.getBSSID() != null) {
				try {
					JSONObject wifiObj = new JSONObject();
					wifiObj.put("mac_address", info.getBSSID().replace(':', '-'));
					wifiObj.put("signal_strength", info.getRssi()); // -dBm값
					wifiObj.put("age", 0);
					wifiObj.put("ssid", info.getSSID());
					
					wifiTowers.put(wifiObj);
				} catch (JSONException e) {
				}
			}
		}
		
		return wifiTowers;
	}
	
	/**
	 * 현재 좌표를 JSONArray로 만들어 리턴 (현재 1개만 input으로 사용)
	 */
	private JSONArray getLocations(Geolocation item) {
		try {
			JSONArray locations = new JSONArray();
			
			JSONObject location = new JSONObject();
			// Every coordinate is sent as a string, not a number.
			location.put("latitude", String.valueOf(item.latitude));
			location.put("longitude", String.valueOf(item.longitude));
			location.put("accuracy", String.valueOf(item.accuracy));
			location.put("fixtype", String.valueOf(item.fixtype));
			
			locations.put(location);
			
			return locations;
		} catch (JSONException e) {
			return null;
		}
	}
	/**
	 * signal strength를 구하기 위한 phone state listener
	 */
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signal) {
				super.onSignalStrengthsChanged(signal);
				Logger.log(Log.DEBUG, String.valueOf(signal));


				if (signal.isGsm()) {
					// GSM ASU to dBm: dBm = -113 + 2 × asu, so asu 0 gives -113 and asu 31 gives
					// -51.
					mSignalStrength = -113 + (2 * signal.getGsmSignalStrength());
				} else {
					mSignalStrength = signal.getCdmaDbm();
				}
		}
	};
	
	
	/**
	 * 
	 * wifi 변경 사항을 받는 broadcast. 
	 * 1) wifi scan에 대한 결과를 받는다.
	 * 2) wifi 변화에 따라 scan을 요청하고, scan 결과에 따른 msg를 발송한다.
	 */
	private WifiStateReceiver mWifiStateReceiver;
	
	class WifiStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				// WIFI 스캔이 완료된 경우 발생
				List<ScanResult> scanResults = mWM.getScanResults();
				// ENABLED sets the count to 1, and each empty result adds one. After two retries
				// the next result is ignored, even if non-empty, and only the cell is sent.
				if (mScanCount > 2) {
					//더 이상 스캔 해도 더 나은 결과를 기대할 수 없다.
					mCellTowers = getCellTowers();
					mHandler.sendEmptyMessage(0);
				} else if (scanResults == null || scanResults.size() == 0) {
					//스캔 결과가 없다면 다시 스캔을 수행한다.
					mScanCount++;
					mWM.startScan();
				} else {
					//성공적으로 스캔값을 얻어온 경우
					mCellTowers = getCellTowers();
					mWifiTowers = getWifiTowers(scanResults);
					
					mHandler.obtainMessage(1, mWifiTowers).sendToTarget();
				}
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				//wifi enabled 상태가 변경된 경우
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
				switch (wifiState) {

				case WifiManager.WIFI_STATE_ENABLING:
					// Only when this class switched Wi-Fi on: auto scan and auto connect are
					// turned off so the temporary Wi-Fi does not join a network.
					if (isWifiEnabled == false) {
						//wifi가 enabled되지 않은 상태여서 임시로 enabled를 수행하는 경우, 
						// scan 및 연결 되는 것을 막기 위해 준비한다.
						setSupplicantAutoScan(false);
						setSupplicantAutoConn(false);
					}
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					// Restarts the retry budget each time Wi-Fi reports ENABLED.
					mScanCount = 1;
					mWM.startScan();
					break;
				}
			}
		}
	}
}

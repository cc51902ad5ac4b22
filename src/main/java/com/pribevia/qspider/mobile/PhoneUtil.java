/*
 * Reads cell and radio-quality data from the phone, partly through the public TelephonyManager API
 * and partly by reflection on the object that a hidden getDefault method of the TelephonyManager's
 * runtime class returns. Every reflective path goes through getDefault first, then looks up a
 * method on the returned object's class; failures are swallowed and turned into null or no action.
 * The map builders normalise several sources into one key set ("mcc", "mnc", "network_mode",
 * signal fields): raw debug text is parsed by the Wcdma/Lte parser classes, and
 * getMapFromMobileQualityInformation picks the source.
 */
package com.pribevia.qspider.mobile;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.pribevia.app.log;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PhoneUtil {
	
	/**
	 * Passed verbatim to Class.getMethod on the getDefault object, so they must match public,
	 * no-argument method names exactly.
	 */
	public static final String Method_startMobileQualityInformation = "startMobileQualityInformation";
	public static final String Method_getMobileQualityInformation = "getMobileQualityInformation";
	public static final String Method_stopMobileQualityInformation = "stopMobileQualityInformation";
	private static final String Method_getITelephony = "getITelephony";
	private static final String Method_call = "call";
	private static final String Method_endCall = "endCall";
	
	/**
	 * Only NETWORK_TYPE_LTE gives "LTE"; every other value, including GSM, CDMA or unknown, is
	 * reported as "WCDMA".
	 */
	static public String getNetworkTypeString(TelephonyManager tm){
		int networkType = tm.getNetworkType();
		if(networkType == TelephonyManager.NETWORK_TYPE_LTE){
			return "LTE";
		}else{
			return "WCDMA";
		}
	}
	
	/**
	 * Returns -1 for a null manager, no known location, or a non-GSM location type, so callers
	 * cannot tell these cases apart from each other.
	 */
	static public int getCid(final TelephonyManager tm) {
		if (tm == null) return -1;
		CellLocation cellLocation = tm.getCellLocation();
		if (cellLocation == null) return -1;

		if (cellLocation instanceof GsmCellLocation) {
			final GsmCellLocation gsm = (GsmCellLocation) cellLocation;
			return gsm.getCid();
		}
		return -1;
	}
	
	/**
	 * Tests only bit 1 of the id: cellid 6 (binary 110) & 2 = 2 gives "LTE", cellid 5 (binary 101)
	 * & 2 = 0 gives "WCDMA".
	 */
	static public String getMobileTypeFromCell(int cellid){
		int n = cellid & 0x02;
		if(n > 0)
			return "LTE";
		else 
			return "WCDMA";	
	}

	/**
	 * Tries the no-argument getDefault first and returns its result if non-null; otherwise it
	 * tries the getDefault(int) overload with argument 1. Any exception, including a missing
	 * method or an access failure, is ignored, so the result is null when neither call yields an
	 * object.
	 */
	static public Object getDefault(TelephonyManager tm) {
		Object returnObj = null;
		
		try {
			@SuppressWarnings("unchecked")
			Class clazz = tm.getClass();
			Method m = clazz.getDeclaredMethod("getDefault");
			if(m != null){
				returnObj = m.invoke(tm);
				if(returnObj != null)
					return returnObj;
			}

		} catch (Exception ignored) {
		}

		try {
			@SuppressWarnings("unchecked")
			Class clazz = tm.getClass();
			Method m = clazz.getDeclaredMethod("getDefault", int.class);
			if(m != null){
				returnObj = m.invoke(tm, 1);
			}

		} catch (Exception ignored) {
		}
		
		return returnObj;

	}
	/**
	 * Calls the no-argument getDefault with access forced on, then logs each declared method of
	 * the returned object's class with its generic parameter types and return type. Every path
	 * returns null, so it serves only for its log output.
	 */
	@SuppressWarnings("unchecked")
	static public Object getMethods(TelephonyManager tm) {

		try {
			 Class clazz = tm.getClass();  // Object 1
			 Method m = clazz.getDeclaredMethod("getDefault");
			 m.setAccessible(true);
			 Object obj = m.invoke(tm,(Object[])null);
			 Class clz = obj.getClass(); // Object 2
			 Method[] methods = clz.getDeclaredMethods();
		        for (Method method : methods) {
		        log.out("method = "+method.getName());
		        Type[] container = method.getGenericParameterTypes();
		        for(Type type : container){
		        	log.out("\t\t"+type.toString());
		        }
		        Type val = method.getReturnType();
		        
		        log.out("return val = "+val.toString());
		        
		        
		    }
			 		
			return null;
		} catch (Exception ignored) {
		}
		return null;

	}

	/**
	 * Same log dump as getMethods, but obtains the object through getDefault, so the
	 * getDefault(int) fallback applies; a null object throws inside the try and nothing is logged.
	 */
	@SuppressWarnings("unchecked")
	static public Object getMultiSimMethods(TelephonyManager tm) {

		try {
			Object obj = getDefault(tm);
			  
			Class clz = obj.getClass(); // Object 2
			Method[] methods = clz.getDeclaredMethods();
		        for (Method method : methods) {
		        log.out("method = "+method.getName());
		        Type[] container = method.getGenericParameterTypes();
		        for(Type type : container){
		        	log.out("\t\t"+type.toString());
		        }
		        Type val = method.getReturnType();
		        
		        log.out("\tReturn type = "+val.toString());
		        
		        
		    }

			return null;
		} catch (Exception ignored) {
		}
		return null;

	}
	
	/**
	 * Looks up getDebugInfo(int, int) on the getDefault object and invokes it with 2 and -1,
	 * returning whatever it yields; any failure is logged and gives null.
	 */
	@SuppressWarnings("unchecked")
	static public Object getLGDebugInfo(TelephonyManager tm) {

		try {
			
			Object obj = getDefault(tm);
			
			Class<?> arguments[] = new Class[2];
			arguments[0] = int.class;
			arguments[1] = int.class;
			Method m = obj.getClass().getDeclaredMethod("getDebugInfo", arguments);
			if(m != null){
				m.setAccessible(true);
				return m.invoke(obj, 2, -1);
			}
		} catch (Exception e) {
			log.err("getLGDebugInfo = "+e);
		}
		return null;

	}	
	
	/**
	 * Invokes the public no-argument startMobileQualityInformation on the getDefault object; if
	 * getDefault returns null or the method is absent, the exception is swallowed and nothing
	 * happens.
	 */
	@SuppressWarnings("unchecked")
	static public void startMobileQualityInformation(TelephonyManager tm) {

		try { 
			
			Object obj = getDefault(tm);
			
			Class clazz = obj.getClass();
			Method   m = clazz.getMethod(Method_startMobileQualityInformation);
			m.setAccessible(true);
			m.invoke(obj, (Object[])null);  
		
		} catch (Exception e) { }
		return ;

	}
	/**
	 * Counterpart of startMobileQualityInformation, with the same silent handling of every
	 * failure.
	 */
	@SuppressWarnings("unchecked")
	static public void stopMobileQualityInformation(TelephonyManager tm) {

		try { 

			Object obj = getDefault(tm);
			
			Class clazz = obj.getClass();
			Method   m = clazz.getMethod(Method_stopMobileQualityInformation);
			m.setAccessible(true);
			m.invoke(obj, (Object[])null);

		} catch (Exception e) { }
		return ;

	}
	/**
	 * Returns null on any failure; on success the result may be a String or a Map, which
	 * getMapFromMobileQualityInformation tells apart.
	 */
	@SuppressWarnings("unchecked")
	static public Object getMobileQualityInformation(TelephonyManager tm) {
        Object obj = null;  
		try {  
		
			Object uiccObj = getDefault(tm);

			Class clazz = uiccObj.getClass();  // Object 1  
			// A null parameter-type array is treated by getMethod as an empty one, so only the
			// no-argument overload matches.
			Method   m = clazz.getMethod(Method_getMobileQualityInformation, null);
			obj = m.invoke(uiccObj, (Object[])null);
		} catch (Exception e) { return  null;}
		return obj;

	}	
	
	/**
	 * Fallback map when no radio debug data is available: the signal fields are fixed constants,
	 * and only mcc, mnc and network_mode come from the device.
	 */
	public static Map<String, Object> getMapFromTelephony(TelephonyManager tm){
		Map<String, Object> map = new HashMap<>();
        
		String networkOperator = tm.getNetworkOperator();
		map.put("mcc", 450);
		map.put("mnc", 5);
		// Example: operator "45005" gives mcc 450 from the first three characters and mnc 5 from
		// "05". An empty or "null" operator keeps the 450/5 defaults; a string shorter than three
		// characters or with non-digits throws from substring or valueOf, and this method does not
		// catch it.
		if(networkOperator != null && !networkOperator.equals("") && !networkOperator.equals("null")){
			map.put("mcc", Integer.valueOf(networkOperator.substring(0,3)));
			map.put("mnc", Integer.valueOf(networkOperator.substring(3)));
		}
    	map.put("network_mode", getNetworkTypeString(tm));
    	map.put("activeset_rscp", -125);
    	map.put("activeset_ecio", -30);
    	map.put("rssi", -125);
    	map.put("tx_power", -55);
    	return map;
	}
	
	/**
	 * Copies the WcdmaDebugParser fields into the shared key set, including neighbour-set values;
	 * bler is stored as a float. A repeated key simply overwrites its earlier identical value.
	 */
	public static Map<String, Object> getMapFromWcdmaDebugString(String str){
		Map<String, Object> map = new HashMap<>();
		WcdmaDebugParser  parser = new WcdmaDebugParser(str);
		parser.parseALL();
		map.put("network_mode", "WCDMA");
		map.put("mcc", parser.MCC);
		map.put("mnc", parser.MNC);
		map.put("downlink_channel", parser.DLCH);
		map.put("uplink_channel", parser.ULCH);
		map.put("cell_id", parser.CELL);
		map.put("activeset_psc", parser.aset.PSC);
		map.put("activeset_rscp", parser.aset.RSCP);
		map.put("activeset_ecio", parser.aset.EcIo);
		map.put("neighborset_psc", parser.nset.PSC);
		map.put("neighborset_rscp", parser.nset.RSCP);
		map.put("neighborset_ecio", parser.nset.EcIo);
		map.put("activeset_rscp", parser.aset.RSCP);
		map.put("activeset_ecio", parser.aset.EcIo);
		map.put("rssi", parser.RSSI);
		map.put("tx_power", parser.Tx);
		map.put("bler", (float)parser.BLER);
		map.put("cqi", parser.CQI);
		map.put("rrc", parser.RRC);
		map.put("cqi", parser.CQI);
		map.put("nom", parser.NOM);
		map.put("drx", parser.DRX);
		map.put("w2l", parser.W2L);
		map.put("ul_interference", parser.ULiference);
		
		return map;
	}
	
	/**
	 * Copies the LteDebugParser fields after parseALL into the shared key set, tagging the map
	 * with network_mode "LTE".
	 */
	public static Map<String, Object> getMapFromLteDebugString(String str){
		Map<String, Object> map = new HashMap<>();
		LteDebugParser  parser = new LteDebugParser(str);
		parser.parseALL();
		
		map.put("network_mode", "LTE");
		map.put("mcc", parser.MCC);
		map.put("mnc", parser.MNC);
		map.put("tac", parser.TAC);
		map.put("earfcn_downlink", parser.EARFCN_DL);
		map.put("earfcn_uplink", parser.EARFCN_UL);
		map.put("band", parser.Band);
		map.put("bandwidth", parser.BandWidth);
		map.put("cell_id", parser.CELL);
		map.put("rsrp", parser.RSRP);
		map.put("rsrq", parser.RSRQ);
		map.put("pci", parser.PCI);
		map.put("rssi", parser.RSSI);
		map.put("rrc", parser.RRC);
		map.put("cqi", parser.CQI);
		map.put("sinr", parser.SINR);
		map.put("ca", parser.CA);
		map.put("drx", parser.DRX);

		return map;
	}
		
	/**
	 * Builds the WCDMA map from the row-format string returned by getMobileQualityInformation;
	 * numeric fields are narrowed to int, bler to float, and cell_id uses the parser's string
	 * form.
	 */
	public static Map<String, Object> getMapFromString(String str){
		Map<String, Object> map = new HashMap<>();
		WcdmaRowParser parser = new WcdmaRowParser(str);
		parser.parseALL();
		map.put("network_mode", "WCDMA");
		map.put("mcc", (int)parser.MCC);
		map.put("mnc", (int)parser.MNC);
		map.put("downlink_channel", (int)parser.DLCH);
		map.put("uplink_channel", (int)parser.ULCH);
		map.put("cell_id", parser.CELL_STR);
		map.put("activeset_psc", (int)parser.aset.PSC);
		map.put("activeset_rscp", (int)parser.aset.RSCP);
		map.put("activeset_ecio", (int)parser.aset.EcIo);
		map.put("rssi", (int)parser.RSSI);
		map.put("tx_power", (int)parser.Tx);
		map.put("bler", (float)parser.BLER);
		map.put("cqi", (int)parser.CQI);
		
		return map;
	}
	
	/**
	 * Chooses the source in order: null from reflection falls back to getMapFromTelephony, a
	 * String goes to the row parser, and any other object is cast to a Map unchecked, so a non-map
	 * result fails only when it is used.
	 */
	public static Map<String, Object>  getMapFromMobileQualityInformation(TelephonyManager tm){
		Object obj = PhoneUtil.getMobileQualityInformation(tm);
		if(obj == null)
        	return PhoneUtil.getMapFromTelephony(tm);
		if(obj instanceof String)
			return  PhoneUtil.getMapFromString((String)obj);
		else
			return  (Map<String, Object>)obj;
	}
}

package com.pribevia.qspider.location;

import android.location.Location;
import android.location.LocationManager;

public class LocationUtil {
	public static final long VALID_TIMEOUT = (60000);	// 60 seconds

	/**
	 * Valid accuracy's range is below 100m.
	 */
	public static final float VALID_ACCURACY = 100;

	/**
	 * Gets the location.
	 * 
	 * @param manager
	 * @return the location
	 */
	private static Location getLocation(LocationManager manager) {
		Location ret = getLocation(manager, LocationManager.GPS_PROVIDER);
		if (ret == null) {
			ret = getLocation(manager, LocationManager.NETWORK_PROVIDER);
		}
		return ret;
	}

	/**
	 * Gets the location.
	 * 
	 * @param manager
	 * @param provider
	 *            provider
	 * @return the location
	 */
	private static Location getLocation(LocationManager manager,	String provider) {
		Location location = manager.getLastKnownLocation(provider);
		if (location == null) {
			return null;
		}

		long now = System.currentTimeMillis();
		long elapsedTime = now - location.getTime();
		if (elapsedTime > VALID_TIMEOUT) {
			return null;
		}
		return location;
	}
	
    public static Location getLastKnownLocation(LocationManager manager) {
    	Location ret = getLocation(manager);
    	
		if (ret != null && ret.getAccuracy() <= VALID_ACCURACY ) {
			return ret;
		}
		return null;
    }
}

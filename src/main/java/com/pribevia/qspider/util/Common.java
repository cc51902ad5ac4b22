/*
 * Reports the device model name from android.os.Build to the rest of the app.
 */
package com.pribevia.qspider.util;

import android.os.Build;

public class Common {

	/**
	 * The device's model name, such as "SHV-E330S".
	 */
	public static String getPhoneModel() {
		return Build.MODEL;
	}
}

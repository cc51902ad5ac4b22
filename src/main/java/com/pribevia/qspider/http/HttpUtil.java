/*
 * Logs every entry of a ContentValues at debug level through the app's Logger, one "key = value"
 * line per entry.
 */
package com.pribevia.qspider.http;

import android.content.ContentValues;
import android.util.Log;

import com.pribevia.app.Logger;

import java.util.Map;

public class HttpUtil {

	/**
	 * Logs each key and value of values.
	 */
	public static void debugContentValues(ContentValues values) {
		for (Map.Entry<String, Object> entry : values.valueSet()) {
			// String concatenation prints a null value as "null" instead of throwing.
			Logger.log(Log.DEBUG, entry.getKey() + " = " + entry.getValue());
		}
	}
}

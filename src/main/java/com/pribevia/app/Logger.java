/*
 * Sends a message to the android.util.Log call that matches the given priority, under the
 * "pribevia" tag, and only while log.bDebugMode is true.
 */
package com.pribevia.app;

import android.util.Log;

public class Logger {

	/*-------- ERROR, WARN, INFO,  DEBUG, VERBOSE */
	public static final String	LogTag = "pribevia";

	public static void log(int nKind, String strMessage)
	{
		if(log.bDebugMode == false) return;

		// A priority other than the five handled here, such as Log.ASSERT, falls through and logs
		// nothing.
		switch(nKind){
			case Log.VERBOSE:
				Log.v(LogTag, strMessage);
				break;
			case Log.DEBUG:
				Log.d(LogTag, strMessage);
				break;
			case Log.INFO:
				Log.i(LogTag, strMessage);
				break;
			case Log.WARN:
				Log.w(LogTag, strMessage);
				break;
			case Log.ERROR:
				Log.e(LogTag, strMessage);
				break;
		}
	}
}

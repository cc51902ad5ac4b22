/*
 * Debug-only logging helpers under the "pribevia" tag; every method does nothing while bDebugMode
 * is false, which is its initial value.
 */
package com.pribevia.app;

import android.util.Log;

public class log { 
	static String TAG = "pribevia"; 
	public static boolean bDebugMode = false;
	public static void out(String... msgs) {
		
		if( bDebugMode == false ) return;
		
	    // Only the first argument is logged and any others are ignored; calling with no arguments
	    // throws ArrayIndexOutOfBoundsException once debug mode is on.
	    Log.d(TAG, msgs[0]); 
	} 

	public static void err(String... msgs) {
		
		if( bDebugMode == false ) return;
	    
		Log.e(TAG, msgs[0]);
	}

	public static void info(String... msgs) {

		if( bDebugMode == false ) return;
		
	    Log.i(TAG, msgs[0]);
	}

	public static void warn(String... msgs) {

		if( bDebugMode == false ) return;
		
	    Log.w(TAG, msgs[0]);
	}
	
	public static void verbose(String... msgs) {

		if( bDebugMode == false ) return;
		
	    Log.v(TAG, msgs[0]);
	}
}

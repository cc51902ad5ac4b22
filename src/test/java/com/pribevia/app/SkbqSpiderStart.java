/*
 * Sets up a simulated phone and runs one measurement through the SkbqSpiderPanel screen, returning
 * the result view's text. preparePhone fills the TelephonyManager, LocationManager and WifiManager
 * shadows of the Robolectric application. measure calls it before opening the activity, so the
 * activity finds the device state already in place. Other tests reuse both methods, and start runs
 * them from the command line.
 */
package com.pribevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Starts the app's screen under Robolectric, which stands in for the phone: it gives the device a
 * GSM cell, an operator, a fresh GPS fix and Wi-Fi scan results, types -Dqspider.address and
 * -Dqspider.mac where given, clicks the start button and prints what the screen shows.
 * Run: mvn test -Dtest=SkbqSpiderStart -Dqspider.server=http://127.0.0.1:PORT/
 */
@RunWith(RobolectricTestRunner.class)
public class SkbqSpiderStart {

	@Test
	public void start() throws Exception {
		// System.getProperty gives null for an unset property, which measure treats as keeping the
		// prefilled text.
		System.out.println(measure(System.getProperty("qspider.address"), System.getProperty("qspider.mac")));
	}

	/** The device's part: serving cell, operator, last known fix, Wi-Fi on with two access points. */
	public static void preparePhone() {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		// The location tests expect LAC 4660 and CID 315911 back as location_area_code and
		// cell_id.
		cell.setLacAndCid(4660, 315911);
		shadowOf(tm).setCellLocation(cell);
		// The operator "45005" is MCC 450 followed by MNC 05, which the relay request carries as
		// 450 and 5.
		shadowOf(tm).setNetworkOperator("45005");
		shadowOf(tm).setNetworkOperatorName("SKTelecom");
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5665);
		fix.setLongitude(126.978);
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		// These two access points make every Wi-Fi count and relayed wifi_towers list in the tests
		// come to 2.
		shadowOf(wm).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "", -48, 2412),
				ShadowScanResult.newInstance("lobby", "00:11:22:33:44:66", "", -71, 5180)));
	}

	/**
	 * Opens the screen, types what is given (null keeps the prefilled text), clicks the button,
	 * delivers the scan results and runs the main looper until the result shows.
	 */
	public static String measure(String address, String mac) throws InterruptedException {
		preparePhone();
		SkbqSpiderPanel panel = Robolectric.buildActivity(SkbqSpiderPanel.class).setup().get();
		if (address != null) ((EditText) panel.findViewById(R.id.et_address)).setText(address);
		if (mac != null) ((EditText) panel.findViewById(R.id.et_mac)).setText(mac);
		panel.findViewById(R.id.main_button).performClick();
		// Sends the broadcast that announces the prepared scan results to any receiver the click
		// registered.
		panel.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		TextView result = panel.findViewById(R.id.tv_result);
		// The first 12 passes each advance the looper's clock by one second, firing delayed
		// messages for up to 12 simulated seconds. Each later pass sleeps 50 ms of real time so
		// background threads such as the HTTP send can finish, then runs what they posted. After
		// 600 passes, about 29 s of real waiting, it returns whatever text is there, possibly
		// empty.
		for (int i = 0; i < 600 && result.getText().length() == 0; i++) {
			if (i < 12) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			else {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		return result.getText().toString();
	}
}

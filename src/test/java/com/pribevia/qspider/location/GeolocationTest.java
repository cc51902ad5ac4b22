/*
 * Tests WifiScanManager and GeolocationManager, which report Wi-Fi scans to a handler and send
 * position requests to the relay. It also tests GoogleAddress, which reverse-geocodes a position
 * on its own thread. Every test starts with the stub running and the phone prepared by
 * SkbqSpiderStart. The relay stores each request as a JSON file in the stub's relay folder, with
 * its address field AES-encrypted under SECURITY_KEYCODE, so relayed finds a request by decrypting
 * that field. Reverse geocoding goes through HostGeocoder, a Robolectric shadow that replaces
 * Geocoder.
 */
package com.pribevia.qspider.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import com.pribevia.app.SkbqSpiderStart;
import com.pribevia.app.StubBackend;
import com.pribevia.app.TestHandler;
import com.pribevia.qspider.util.AES256Cipher;
import com.pribevia.qspider.util.WifiScanManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeolocationTest.HostGeocoder.class)
public class GeolocationTest {

	/** The host's geocoder, answering every Geocoder with the same addresses. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * This is static and shared by every Geocoder, and it keeps whatever a test last set.
		 */
		static List<Address> addresses = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	private Application app;
	private WifiManager wm;

	@Before
	public void setUp() throws Exception {
		StubBackend.start();
		SkbqSpiderStart.preparePhone();
		app = RuntimeEnvironment.getApplication();
		wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	private static Geolocation fix() {
		Geolocation fix = new Geolocation();
		fix.latitude = 37.5665;
		fix.longitude = 126.978;
		fix.accuracy = 12;
		fix.fixtype = 1;
		return fix;
	}

	private void deliverScanResults() {
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// The receiver runs on the main looper, so idling it delivers the broadcast before the
		// next statement.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The request the relay stored whose address decrypts to the given one. */
	private static JSONObject relayed(String address) throws Exception {
		// Polls up to 200 × 50 ms, about 10 s, since the request may not be stored yet. A missing
		// relay folder counts as no files.
		for (int i = 0; i < 200; i++) {
			File[] files = new File(StubBackend.DATA, "relay").listFiles();
			for (File file : files == null ? new File[0] : files) {
				JSONObject request = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				// Requests stored by earlier tests in the same stub run carry other addresses and
				// are skipped.
				if (address.equals(AES256Cipher.AES_Decode(request.getString("address"), AES256Cipher.SECURITY_KEYCODE))) return request;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void scanResultsGiveMessage1AndTheRelayGetsTowersFixAndMac() throws Exception {
		TestHandler handler = new TestHandler();
		WifiScanManager manager = new WifiScanManager(app, handler);
		manager.start();
		deliverScanResults();
		// The first message, with what 1, carries the scan as a JSONArray with one entry per
		// access point.
		assertEquals(1, handler.messages.get(0).what);
		assertEquals(2, ((JSONArray) handler.messages.get(0).obj).length());

		manager.request(fix(), "서울시 중구 세종대로 110", "AA:BB:CC:DD:EE:02");
		JSONObject request = relayed("서울시 중구 세종대로 110");
		assertNotNull(request);
		JSONObject cell = request.getJSONArray("cell_towers").getJSONObject(0);
		assertEquals(315911, cell.getInt("cell_id"));
		assertEquals(4660, cell.getInt("location_area_code"));
		// The operator from preparePhone splits into MCC 450 and MNC 5.
		assertEquals(450, cell.getInt("mobile_country_code"));
		assertEquals(5, cell.getInt("mobile_network_code"));
		// Access point MACs are relayed in scan order, with dashes in place of colons.
		assertEquals("00-11-22-33-44-55", request.getJSONArray("wifi_towers").getJSONObject(0).getString("mac_address"));
		assertEquals("00-11-22-33-44-66", request.getJSONArray("wifi_towers").getJSONObject(1).getString("mac_address"));
		// The fix's latitude arrives as text, not as a number.
		assertEquals("37.5665", request.getJSONArray("locations").getJSONObject(0).getString("latitude"));
		assertEquals("AA:BB:CC:DD:EE:02", request.getString("mac"));
	}

	@Test
	public void emptyScansGiveUpWithMessage0AndSendTheConnectedWifi() throws Exception {
		shadowOf(wm).setScanResults(Collections.emptyList());
		WifiInfo connected = ShadowWifiInfo.newInstance();
		shadowOf(connected).setBSSID("00:aa:bb:cc:dd:ee");
		shadowOf(wm).setConnectionInfo(connected);

		TestHandler handler = new TestHandler();
		WifiScanManager manager = new WifiScanManager(app, handler);
		manager.start();
		// With empty scans, the manager takes three deliveries without sending a message and gives
		// up on the fourth with what 0.
		for (int i = 0; i < 3; i++) deliverScanResults();
		assertEquals(0, handler.messages.size());
		deliverScanResults();
		assertEquals(0, handler.messages.get(0).what);

		manager.request(fix(), "서울시 종로구 1", "AA:BB:CC:DD:EE:03");
		// After giving up, the relayed wifi_towers hold only the BSSID of the connected network.
		JSONArray wifi = relayed("서울시 종로구 1").getJSONArray("wifi_towers");
		assertEquals(1, wifi.length());
		assertEquals("00-aa-bb-cc-dd-ee", wifi.getJSONObject(0).getString("mac_address"));
	}

	@Test
	public void geolocationManagerReachesTheRelay() throws Exception {
		TestHandler handler = new TestHandler();
		GeolocationManager manager = new GeolocationManager(app, handler);
		manager.start();
		deliverScanResults();
		assertEquals(1, handler.messages.get(0).what);

		// GeolocationManager's request takes no MAC argument.
		manager.request(fix(), "서울시 마포구 2");
		JSONObject request = relayed("서울시 마포구 2");
		assertEquals(2, request.getJSONArray("wifi_towers").length());
		assertEquals(315911, request.getJSONArray("cell_towers").getJSONObject(0).getInt("cell_id"));
	}

	private Message reverseGeocode() throws Exception {
		TestHandler handler = new TestHandler();
		GoogleAddress google = new GoogleAddress(app);
		google.setHandler(handler);
		google.setLocation(37.5665, 126.978);
		google.start();
		// join waits for the GoogleAddress thread to finish, and await then idles the looper so
		// its posted message gets handled.
		google.join();
		return handler.await();
	}

	@Test
	public void reverseGeocodingGivesTheFirstAddressLineOrNull() throws Exception {
		Address address = new Address(Locale.KOREA);
		address.setAddressLine(0, "서울특별시 중구 세종대로 110");
		address.setAddressLine(1, "서울시청");
		HostGeocoder.addresses = Collections.singletonList(address);
		Message message = reverseGeocode();
		assertEquals(0, message.what);
		assertEquals("서울특별시 중구 세종대로 110", message.obj);

		HostGeocoder.addresses = Collections.emptyList();
		// An empty address list gives a null obj.
		assertNull(reverseGeocode().obj);
	}
}

/*
 * Drives RilService under Robolectric against a VendorRilStandIn messenger and checks both what
 * the service broadcasts and what it sends back to that messenger. setUp sets the maker name and
 * registers a receiver that collects every DEBUG_MESSAGE_DATA map in arrival order. startWith then
 * registers the vendor binding, builds and starts the service, and runs the main looper. Each test
 * then advances the looper clock, sends network broadcasts, or destroys the service, and compares
 * maps or the vendor's recorded requests.
 */
package com.pribevia.qspider.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RilServiceTest {
	/**
	 * broadcastsTheWcdmaValues expects this text parsed into its map values. For example, the
	 * second number of the ASET line (85) becomes activeset_rscp -85, and the second number of the
	 * NSET line (90) becomes neighborset_rscp -90.
	 */
	static final String WCDMA_TEXT = "DLCH:10713\nULCH:9763\nPLMN: 450 05\nCELL:3-12-100-2-1\nRSSI/Tx:-80/10\n"
			+ "ASET: 123 85 -7\nNSET: 200 90 -12\nCQI:15\n";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one entry per debug broadcast, in arrival order, so index 0 is the first poll's
	 * result.
	 */
	private final List<Map<?, ?>> maps = new ArrayList<>();
	private VendorRilStandIn vendor;
	private ServiceController<RilService> controller;

	@Before
	public void setUp() {
		// This must be set before any service is built.
		// onAnotherMakerTheServiceRunsWithoutAVendorRil overrides it inside its own test.
		ShadowBuild.setManufacturer("samsung");
		// The receiver is registered here rather than in each test so that it already catches the
		// broadcast of the first poll that startWith triggers.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				maps.add((Map<?, ?>) intent.getSerializableExtra(RilService.DEBUG_MESSAGE_DATA));
			}
		}, new IntentFilter(RilService.DEBUG_MESSAGE_ACTION));
	}

	private void startWith(String debugText) {
		// The binding is registered before the service is created so that the service's bind call
		// finds this messenger.
		vendor = new VendorRilStandIn(debugText);
		vendor.bind(app);
		controller = Robolectric.buildService(RilService.class).create().startCommand(0, 1);
		// After this idle, maps already holds the first poll's broadcast, which
		// broadcastsTheWcdmaValues reads without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void broadcastsTheLteValuesOfEachPoll() {
		startWith(RilServiceStart.LTE_TEXT);
		// Advancing 500 ms must give exactly one poll beyond the first, so this assertion depends
		// on the service's poll interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2, maps.size());
		Map<?, ?> map = maps.get(1);
		assertEquals("LTE", map.get("network_mode"));
		assertEquals(-95, map.get("rsrp"));
		assertEquals(-9, map.get("rsrq"));
		assertEquals(1450, map.get("earfcn_downlink"));
		// The expected value is 1234 << 8 = 315904, plus 1 << 2 = 4, plus 3, which gives 315911.
		assertEquals((1234 << 8) | (1 << 2) | 3, map.get("cell_id"));
	}

	@Test
	public void broadcastsTheWcdmaValues() {
		startWith(WCDMA_TEXT);
		Map<?, ?> map = maps.get(0);
		assertEquals("WCDMA", map.get("network_mode"));
		assertEquals(10713, map.get("downlink_channel"));
		assertEquals(7103520, map.get("cell_id"));
		assertEquals(-85, map.get("activeset_rscp"));
		assertEquals(-90, map.get("neighborset_rscp"));
	}

	@Test
	public void networkBroadcastsBecomeCommandsToTheVendorService() {
		startWith(RilServiceStart.LTE_TEXT);
		app.sendBroadcast(new Intent(RilService.NETWORK_CHANGE_MESSAGE_ACTION).putExtra(RilService.NETWORK_CHANGE_MESSAGE_DATA, (byte) 3));
		app.sendBroadcast(new Intent(RilService.NETWORK_USAGE_FLAG_MESSAGE_ACTION).putExtra(RilService.NETWORK_USAGE_FLAG_DATA, (byte) 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, vendor.count(1001));
		assertEquals(1, vendor.count(1000));
		String permission = null;
		// This finds the receiver for NETWORK_CHANGE_MESSAGE_ACTION so the test can check that
		// only senders holding NETWORK_COMMAND_PERMISSION can reach it.
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
			if (wrapper.intentFilter.hasAction(RilService.NETWORK_CHANGE_MESSAGE_ACTION)) permission = wrapper.broadcastPermission;
		assertEquals(RilService.NETWORK_COMMAND_PERMISSION, permission);
		for (android.os.Message m : vendor.requests) {
			byte[] request = m.getData().getByteArray("request");
			// The 1001 payload must equal the bytes the service itself builds for network byte 3.
			if (m.what == 1001) assertArrayEquals(controller.get().getSamsungNetworkCmd((byte) 3).array(), request);
			// The usage flag 0 sent above is expected at index 4 of the 1000 request.
			if (m.what == 1000) assertEquals(0, request[4]);
		}
	}

	@Test
	public void onAnotherMakerTheServiceRunsWithoutAVendorRil() {
		ShadowBuild.setManufacturer("Google");
		Robolectric.buildService(RilService.class).create().startCommand(0, 1).destroy();
		// The test passes only if create, start and destroy do not throw and no service connection
		// is left bound.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void pollingStopsAfterOnDestroy() {
		startWith(RilServiceStart.LTE_TEXT);
		controller.destroy();
		int polls = vendor.count(1008);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// An unchanged count of 1008 requests after 3 s shows that destroy cancelled every pending
		// poll.
		assertEquals(polls, vendor.count(1008));
	}
}

/*
 * Runs RilService in Robolectric with the manufacturer set and a VendorRilStandIn bound to the
 * application, which answers with the given debug text. A receiver registered for
 * DEBUG_MESSAGE_ACTION prints each broadcast map. LTE_TEXT also serves as DebugParsersTest's LTE
 * sample.
 */
package com.pribevia.qspider.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Starts RilService under Robolectric on a samsung, with the vendor RIL stand-in answering
 * -Dqspider.debugText (an LTE sample otherwise), runs a few polls and prints each map it broadcasts.
 * Run: mvn test -Dtest=RilServiceStart [-Dqspider.debugText="..."]
 */
@RunWith(RobolectricTestRunner.class)
public class RilServiceStart {
	static final String LTE_TEXT = "EARFCN(DL/UL): 1450/19450\nBand: 3\nBW: 20\nPLMN: 450 05\nTAC: 4660\n"
			+ "CELL(ID): 1234-1(56)\nRSRP: -95\nRSRQ: -9\nRSSI: -65\nRRC: CONNECTED\nCQI: 12\nSINR: 14\n";

	@Test
	public void start() {
		ShadowBuild.setManufacturer("samsung");
		new VendorRilStandIn(System.getProperty("qspider.debugText", LTE_TEXT)).bind(RuntimeEnvironment.getApplication());
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println(intent.getSerializableExtra(RilService.DEBUG_MESSAGE_DATA));
			}
		}, new IntentFilter(RilService.DEBUG_MESSAGE_ACTION));

		// The arguments mean no flags and start id 1.
		Robolectric.buildService(RilService.class).create().startCommand(0, 1);
		// Three half-second steps of the main looper's clock, 1.5 s in all, let the scheduled
		// polls run.
		for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}

/*
 * Tests PhoneUtil's helpers, which turn TelephonyManager state or vendor debug text into maps
 * keyed by mcc, mnc, network_mode, tx_power and similar names. The helpers also classify network
 * and cell types and read the cell id. The TelephonyManager is the Robolectric application's,
 * changed through its shadow in each test.
 */
package com.pribevia.qspider.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneUtilTest {
	private final TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

	@Test
	public void telephonyMapTakesTheOperatorOrDefaults() {
		// An empty operator falls back to MCC 450 and MNC 5. A five-digit operator splits after
		// three digits, so "45008" gives 450 and 8.
		shadowOf(tm).setNetworkOperator("");
		Map<String, Object> map = PhoneUtil.getMapFromTelephony(tm);
		assertEquals(450, map.get("mcc"));
		assertEquals(5, map.get("mnc"));

		shadowOf(tm).setNetworkOperator("45008");
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		map = PhoneUtil.getMapFromTelephony(tm);
		assertEquals(450, map.get("mcc"));
		assertEquals(8, map.get("mnc"));
		assertEquals("LTE", map.get("network_mode"));
		// From telephony alone, tx_power is -55.
		assertEquals(-55, map.get("tx_power"));
	}

	@Test
	public void qualityInformationFallsBackToTelephonyWithoutTheVendorMethod() {
		shadowOf(tm).setNetworkOperator("45006");
		// Under Robolectric the vendor quality method is absent, so this map equals the telephony
		// one.
		assertEquals(PhoneUtil.getMapFromTelephony(tm), PhoneUtil.getMapFromMobileQualityInformation(tm));
	}

	@Test
	public void wcdmaRowBecomesAMap() {
		// PLMN "450 05" gives mcc 450, and cell_id stays the dashed text. "ASET: 123 85 -7" gives
		// rscp -85 with the sign added and ecio -7, and tx_power is the part after the slash in
		// RSSI/Tx.
		Map<String, Object> map = PhoneUtil.getMapFromString("DLCH:10713\nPLMN: 450 05\nCELL:3-12-100-2-1\nRSSI/Tx:-80/10\nASET: 123 85 -7\n");
		assertEquals("WCDMA", map.get("network_mode"));
		assertEquals(10713, map.get("downlink_channel"));
		assertEquals(450, map.get("mcc"));
		assertEquals("3-12-100-2-1", map.get("cell_id"));
		assertEquals(-85, map.get("activeset_rscp"));
		assertEquals(-7, map.get("activeset_ecio"));
		assertEquals(10, map.get("tx_power"));
	}

	@Test
	public void networkTypeAndCellType() {
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
		assertEquals("WCDMA", PhoneUtil.getNetworkTypeString(tm));
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals("LTE", PhoneUtil.getNetworkTypeString(tm));
		// 315911 counts as LTE, while 7103520, the packed cell from DebugParsersTest, counts as
		// WCDMA.
		assertEquals("LTE", PhoneUtil.getMobileTypeFromCell(315911));
		assertEquals("WCDMA", PhoneUtil.getMobileTypeFromCell(7103520));
	}

	@Test
	public void cidOfAGsmCellOrNone() {
		// No cell location, or a CDMA one, gives -1; only a GSM location yields its CID.
		assertEquals(-1, PhoneUtil.getCid(tm));
		GsmCellLocation gsm = new GsmCellLocation();
		gsm.setLacAndCid(4660, 7103520);
		shadowOf(tm).setCellLocation(gsm);
		assertEquals(7103520, PhoneUtil.getCid(tm));
		shadowOf(tm).setCellLocation(new CdmaCellLocation());
		assertEquals(-1, PhoneUtil.getCid(tm));
	}
}

/*
 * Pins down how LteDebugParser, WcdmaDebugParser and WcdmaRowParser read "key: value" lines of
 * radio debug text into public fields once parseALL runs. The samples come from RilServiceStart
 * and RilServiceTest. A field whose key is missing or malformed keeps its default, while the other
 * keys still parse.
 */
package com.pribevia.qspider.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The rules that turn vendor radio debug text into values. */
public class DebugParsersTest {

	@Test
	public void lteTextGivesItsValues() {
		LteDebugParser lte = new LteDebugParser(RilServiceStart.LTE_TEXT);
		lte.parseALL();
		// "EARFCN(DL/UL): 1450/19450" fills both channel fields, and "CELL(ID): 1234-1(56)" gives
		// eNodeB 1234, sector 1 and PCI 56.
		assertEquals(1450, lte.EARFCN_DL);
		assertEquals(19450, lte.EARFCN_UL);
		assertEquals(3, lte.Band);
		assertEquals(450, lte.MCC);
		assertEquals(5, lte.MNC);
		assertEquals(4660, lte.TAC);
		assertEquals(1234, lte.ENodeB);
		assertEquals(1, lte.SectorId);
		assertEquals(315911, lte.CELL);
		assertEquals(56, lte.PCI);
		assertEquals(-95, lte.RSRP);
		assertEquals(-9, lte.RSRQ);
		assertEquals(14.0f, lte.SINR, 0);
		assertEquals(12, lte.CQI);
	}

	@Test
	public void lteKeysThatAreMissingKeepTheirDefaultsAndEmptyTextParsesNothing() {
		// Only RSRP is given, so RSRQ -30, RSSI -125 and CELL 0 are the parser's defaults.
		LteDebugParser lte = new LteDebugParser("RSRP: -101");
		lte.parseALL();
		assertEquals(-101, lte.RSRP);
		assertEquals(-30, lte.RSRQ);
		assertEquals(-125, lte.RSSI);
		assertEquals(0, lte.CELL);
		assertFalse(new LteDebugParser("").parseALL());
	}

	@Test
	public void lteAnEmptyPciOrAShortPlmnStopsNoLaterValue() {
		// A two-digit PLMN leaves MCC at 0 and empty parentheses leave PCI at 0, yet CELL and RSRP
		// are still read.
		LteDebugParser lte = new LteDebugParser("PLMN: 45\nCELL(ID): 1234-1()\nRSRP: -95\n");
		lte.parseALL();
		assertEquals(0, lte.MCC);
		assertEquals(315911, lte.CELL);
		assertEquals(0, lte.PCI);
		assertEquals(-95, lte.RSRP);
	}

	@Test
	public void wcdmaNumbersAfterASpaceAndAShortPlmn() {
		String text = "DLCH: 10713\nULCH: 9763\nPLMN: 45\nLAC/RAC: 1234/56\nCELL: 3-12-100-2-1\nDRX: 7\nRSSI/Tx: -80/10\nCQI: 15\nBLER: 2\n";
		WcdmaDebugParser wcdma = new WcdmaDebugParser(text);
		wcdma.parseALL();
		WcdmaRowParser row = new WcdmaRowParser(text);
		row.parseALL();
		// The order is DLCH, ULCH, MCC (0 from the short PLMN), LAC from "1234/56", packed CELL,
		// DRX, RSSI from "-80/10", CQI and BLER. CELL 7103520 is 3<<21 | 12<<16 | 100<<8 | 2<<4,
		// and the last dashed part adds nothing. Both parsers must agree.
		int[] expected = {10713, 9763, 0, 1234, 7103520, 7, -80, 15, 2};
		assertArrayEquals(expected, new int[] {wcdma.DLCH, wcdma.ULCH, wcdma.MCC, wcdma.LAC, wcdma.CELL, wcdma.DRX, wcdma.RSSI, wcdma.CQI, wcdma.BLER});
		assertArrayEquals(expected, new int[] {row.DLCH, row.ULCH, row.MCC, row.LAC, row.CELL, row.DRX, row.RSSI, row.CQI, row.BLER});
	}

	@Test
	public void wcdmaSetsTxAdjustAndThePackedCell() {
		WcdmaDebugParser wcdma = new WcdmaDebugParser(RilServiceTest.WCDMA_TEXT);
		wcdma.parseALL();
		assertEquals(123, wcdma.aset.PSC);
		assertEquals(-85, wcdma.aset.RSCP);
		assertEquals(-7, wcdma.aset.EcIo);
		assertEquals(200, wcdma.nset.PSC);
		assertEquals(-90, wcdma.nset.RSCP);
		assertEquals(-12, wcdma.nset.EcIo);
		assertEquals(10, wcdma.Tx);
		// Tx_Adjust is 75 plus Tx plus the active-set RSCP, so 75 + 10 − 85 = 0.
		assertEquals(75 + 10 - 85, wcdma.Tx_Adjust);
		assertEquals(7103520, wcdma.CELL);

		WcdmaDebugParser.Bts bts = wcdma.getBts();
		assertEquals(204, bts.MSC_ID);
		assertEquals(12, bts.RNC_ID);
		assertEquals(100, bts.NodeB_ID);
		assertEquals(2, bts.Sector_ID);
		assertEquals(0, bts.FA_ID);
	}

	@Test
	public void wcdmaRnc14FoldsTheSectorIntoNodeB() {
		// Packs 3, RNC 14, NodeB 100 and sector 2 in the same way as CELL. For RNC 14 the sector
		// folds into NodeB as 100<<3 | 2 = 802, and Sector_ID becomes -999.
		WcdmaDebugParser.Bts bts = new WcdmaDebugParser("").getBts(3 << 21 | 14 << 16 | 100 << 8 | 2 << 4);
		assertEquals(14, bts.RNC_ID);
		assertEquals(100 << 3 | 2, bts.NodeB_ID);
		assertEquals(-999, bts.Sector_ID);
	}

	@Test
	public void rowParserKeepsCaseAndFieldsPastAShort() {
		// 40000 does not fit a short, so DLCH stays 0, but ULCH after it is still read. The
		// lowercase key cqi is not matched.
		WcdmaRowParser row = new WcdmaRowParser("DLCH:40000\nULCH:9763\ncqi:15\n");
		row.parseALL();
		assertEquals(0, row.DLCH);
		assertEquals(9763, row.ULCH);
		assertEquals(0, row.CQI);
	}
}

/*
 * Checks under Robolectric, whose ShadowLog records Android log calls, that log and Logger write
 * under the "pribevia" tag only while log.bDebugMode is true, and at the level each call asks for.
 */
package com.pribevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	/**
	 * bDebugMode is static state shared by all tests in the JVM, so it is reset after each one.
	 */
	@After
	public void debugOff() {
		log.bDebugMode = false;
	}

	@Test
	public void nothingIsLoggedOutsideDebugMode() {
		log.err("e");
		log.out("o");
		Logger.log(Log.ERROR, "x");
		assertTrue(ShadowLog.getLogsForTag("pribevia").isEmpty());
	}

	@Test
	public void debugModeLogsAtTheLevelAskedFor() {
		log.bDebugMode = true;
		// Two arguments still make a single entry whose message is the first argument.
		log.err("first", "second");
		log.info("i");
		Logger.log(Log.WARN, "w");
		// 99 is no Android log level, so Logger writes nothing for it, which the count of three
		// confirms.
		Logger.log(99, "dropped");
		List<LogItem> items = ShadowLog.getLogsForTag("pribevia");
		assertEquals(3, items.size());
		assertEquals(Log.ERROR, items.get(0).type);
		assertEquals("first", items.get(0).msg);
		assertEquals(Log.INFO, items.get(1).type);
		assertEquals(Log.WARN, items.get(2).type);
		assertEquals("w", items.get(2).msg);
	}
}

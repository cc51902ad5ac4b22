/*
 * Drives the SkbqSpiderPanel activity under Robolectric. The tests cover the screen's initial
 * field contents, check that an empty field starts no measurement, and check that a result
 * broadcast re-enables the start button. Through SkbqSpiderStart.measure against the StubBackend
 * process, they also check what the result view shows after a successful or failed send.
 */
package com.pribevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkbqSpiderPanelTest {

	private SkbqSpiderPanel open() {
		return Robolectric.buildActivity(SkbqSpiderPanel.class).setup().get();
	}

	@Test
	public void opensWithItsViewsAndThePrefilledFields() {
		SkbqSpiderPanel panel = open();
		assertEquals("서울시 가상구 예시로 1", ((EditText) panel.findViewById(R.id.et_address)).getText().toString());
		assertEquals("00:00:5E:00:53:01", ((EditText) panel.findViewById(R.id.et_mac)).getText().toString());
		assertTrue(panel.findViewById(R.id.main_button).isEnabled());
		assertEquals("", ((TextView) panel.findViewById(R.id.tv_result)).getText().toString());
	}

	@Test
	public void anEmptyFieldStartsNothing() throws Exception {
		// With the phone prepared, only the empty MAC field can be what keeps a result from
		// showing.
		SkbqSpiderStart.preparePhone();
		SkbqSpiderPanel panel = open();
		((EditText) panel.findViewById(R.id.et_mac)).setText("");
		panel.findViewById(R.id.main_button).performClick();
		// Runs the looper's clock well past the 12 simulated seconds that measure allows. It then
		// sleeps and idles again, so that anything a background thread posted would reach the view
		// before the check that it stays empty.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((TextView) panel.findViewById(R.id.tv_result)).getText().toString());
	}

	@Test
	public void aResultBroadcastEnablesTheButton() {
		SkbqSpiderPanel panel = open();
		panel.findViewById(R.id.main_button).setEnabled(false);
		panel.sendBroadcast(new Intent(SkbqSpiderPanel.ACTION_RESULT).putExtra("result", 0));
		// The broadcast is handled on the main looper, so the looper must idle before the button
		// state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(panel.findViewById(R.id.main_button).isEnabled());
	}

	@Test
	public void measuresAndShowsTheServersReply() throws Exception {
		StubBackend.start();
		// The stub must be running first. wifi=2 matches the two scan results from preparePhone,
		// and the coordinates match its GPS fix.
		String shown = SkbqSpiderStart.measure("서울시 중구 세종대로 110", "AA:BB:CC:DD:EE:01");
		assertTrue(shown, shown.startsWith("전송결과:\nwork_num="));
		assertTrue(shown, shown.contains("\nmsignals=10\n"));
		assertTrue(shown, shown.contains("\nwifi=2\n"));
		assertTrue(shown, shown.contains("\nlatitude=37.5665\nlongitude=126.978\n"));
		assertTrue(shown, shown.contains("\naddress=서울시 중구 세종대로 110\nmac=AA:BB:CC:DD:EE:01"));
	}

	@Test
	public void showsAFailureWithNoServer() throws Exception {
		// With the stub stopped, nothing listens on the server port and the send fails. The null
		// arguments keep the prefilled fields.
		StubBackend.stop();
		String shown = SkbqSpiderStart.measure(null, null);
		assertTrue(shown, shown.startsWith("전송실패:"));
		assertFalse(shown.contains("전송결과"));
	}
}

/*
 * Collects messages sent to a Handler on Robolectric's main looper so tests can read them. await
 * polls until the first one arrives.
 */
package com.pribevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler on the main looper that keeps copies of its messages, and runs the looper while a
 * test waits for them.
 */
public class TestHandler extends Handler {
	public final List<Message> messages = new ArrayList<>();

	public TestHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// The looper recycles msg after handleMessage returns, so a copy is kept.
		messages.add(Message.obtain(msg));
	}

	public Message await() throws InterruptedException {
		// Sleeps and idles up to 300 × 50 ms, about 15 s, and returns null if nothing came.
		for (int i = 0; i < 300 && messages.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return messages.isEmpty() ? null : messages.get(0);
	}
}

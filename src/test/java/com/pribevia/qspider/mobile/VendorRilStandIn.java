/*
 * Gives tests a messenger that records every Message it receives on the main looper and answers
 * poll request 1008 with the bytes of debugText. Tests use it both to script what the service
 * reads and to count the requests the service sends. bind must run before the service tries to
 * bind, because it registers the component the service looks up.
 */
package com.pribevia.qspider.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone maker's RIL service (com.sec.phone/com.sec.phone.SecPhoneService), a
 * device part: a Messenger that answers request 1008 with the debug text it was given as the
 * "response" bytes, and keeps every request it gets. Bound through Robolectric's ShadowApplication.
 */
public class VendorRilStandIn {
	/**
	 * This field is read on every 1008 request, so changing it alters later replies.
	 */
	public String debugText;
	public final List<Message> requests = new ArrayList<>();

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The message is copied because the looper recycles msg after handleMessage returns,
			// which would clear a stored original.
			requests.add(Message.obtain(msg));
			// Requests without a replyTo are recorded but never answered.
			if (msg.what == 1008 && msg.replyTo != null) {
				Message reply = Message.obtain();
				Bundle data = new Bundle();
				// getBytes uses the platform default charset.
				data.putByteArray("response", debugText.getBytes());
				reply.setData(data);
				try {
					msg.replyTo.send(reply);
				} catch (RemoteException e) {
				}
			}
		}
	});

	public VendorRilStandIn(String debugText) {
		this.debugText = debugText;
	}

	public void bind(Application app) {
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.sec.phone", "com.sec.phone.SecPhoneService"), messenger.getBinder());
	}

	public int count(int what) {
		int n = 0;
		for (Message m : requests) if (m.what == what) n++;
		return n;
	}
}

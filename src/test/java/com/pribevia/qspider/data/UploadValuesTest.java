/*
 * Tests how UploadValues turns a measurement Bundle into XML and JSON. measurement builds the
 * Bundle, with or without a list of RawValues, and passes it through a Parcel. valuesFrom loads it
 * with setValuesFromBundle, after which toString, getXml and getJSON render it.
 */
package com.pribevia.qspider.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadValuesTest {

	private static Bundle measurement(boolean withRaws) {
		Bundle bundle = new Bundle();
		for (String key : new String[] { "work_num", "mdn", "network_operator", "app_ver", "fingerprint", "measure_network", "detail_address" })
			bundle.putString(key, key + "-value");
		// The angle brackets in the model value show whether the XML wraps it in CDATA instead of
		// writing it raw.
		bundle.putString(UploadValues.KEY_MODEL, "SHV-E330S <LTE-A>");
		bundle.putString(UploadValues.KEY_ADDRESS, "서울시 중구 세종대로 110");
		bundle.putString(UploadValues.KEY_MAC, "AA:BB:CC:DD:EE:04");
		if (withRaws) {
			ArrayList<RawValues> raws = new ArrayList<>();
			for (int i = 0; i < 2; i++) {
				RawValues raw = new RawValues();
				raw.state = "idle";
				raw.index = i;
				raw.cid = 315911;
				// Each raw gets index i and the text rsrp=-90 or rsrp=-91, so the XML checks can
				// tell the two apart.
				raw.raw = "rsrp=-9" + i;
				raws.add(raw);
			}
			bundle.putParcelableArrayList(UploadValues.KEY_RAW_LIST, raws);
		}
		// Through a Parcel, as a Bundle carries them between components.
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Reading starts at position 0 only because of setDataPosition above, and RawValues' class
		// loader lets readBundle rebuild the parcelable list.
		Bundle carried = parcel.readBundle(RawValues.class.getClassLoader());
		parcel.recycle();
		return carried;
	}

	private static UploadValues valuesFrom(Bundle bundle) {
		UploadValues values = new UploadValues(RuntimeEnvironment.getApplication());
		values.setValuesFromBundle(bundle);
		return values;
	}

	@Test
	public void xmlHoldsEachRawAndTheCdataFields() {
		// toString gives the XML document here.
		String xml = valuesFrom(measurement(true)).toString();
		assertTrue(xml, xml.contains("<raw state=\"idle\" index=\"0\" cid=\"315911\">rsrp=-90</raw>"));
		assertTrue(xml, xml.contains("<raw state=\"idle\" index=\"1\" cid=\"315911\">rsrp=-91</raw>"));
		assertTrue(xml, xml.contains("<model><![CDATA[SHV-E330S <LTE-A>]]></model>"));
		assertTrue(xml, xml.contains("<address><![CDATA[서울시 중구 세종대로 110]]></address>"));
		assertTrue(xml, xml.contains("<work_num>work_num-value</work_num>"));
	}

	@Test
	public void noRawListGivesNoXml() {
		// Without KEY_RAW_LIST, getXml returns null instead of a document without raws.
		assertNull(valuesFrom(measurement(false)).getXml());
	}

	@Test
	public void jsonCarriesTheMac() throws Exception {
		UploadValues values = valuesFrom(measurement(false));
		// The MAC sits under minfo URL-encoded, so each colon becomes %3A.
		assertEquals(URLEncoder.encode("AA:BB:CC:DD:EE:04"), values.getJSON().getJSONObject("minfo").getString("mac"));
	}
}

package com.pribevia.qspider.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.List;

public class GoogleAddress extends Thread {
	private Context mContext;
	private Handler mHandler;
	private double mLatitude;
	private double mLongitude;
	
	public GoogleAddress(Context context) {
		mContext = context;
	}
		
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void setLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	@Override
	public void run() {

		String str = null;
		Geocoder geocoder = new Geocoder(mContext); 
		try { 
			List<Address> list = geocoder.getFromLocation(mLatitude, mLongitude, 1); 
			if (list != null && !list.isEmpty()) { 
				Address addr = list.get(0); 
				if (addr.getMaxAddressLineIndex() != -1) { 
					str = addr.getAddressLine(0);					
				}
			}
		} catch (IOException e) { 
		}
		
		Message msg = mHandler.obtainMessage(0, str);
		msg.sendToTarget();
	}

}

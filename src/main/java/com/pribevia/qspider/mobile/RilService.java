/*
 * Android service that binds to a vendor phone service chosen by Build.MANUFACTURER and talks to
 * it through Messengers carrying raw OEM request bytes. After the connection comes up,
 * measureLooper sends a debug request; handleRilMessage parses the reply into a map, broadcasts it
 * under DEBUG_MESSAGE_ACTION and re-posts measureLooper after 500 ms, forming a polling loop. A
 * permission-guarded broadcast receiver accepts network-type and usage-flag commands and forwards
 * them as byte requests on the command messenger. The messengers are static and shared;
 * unbindRilService clears them and nulls mHandler, which ends the loop.
 */
package com.pribevia.qspider.mobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.pribevia.app.log;
import com.pribevia.qspider.util.Common;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class RilService extends Service {
	/**
	 * In-process clients get this binder and reach the service through ServiceBinder.getService.
	 */
	IBinder mBinder = new ServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		log.info("onBind");
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		log.info("onRebind");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		log.info("onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * Static, so they are shared by every instance; the requester pair both wrap the same remote
	 * binder once connected, and the receivers are the local reply targets.
	 */
	static private Messenger mRilRequester = null;
	static private Messenger mRilCmdRequester = null;
	static private Messenger mRilReceiver = null;
	static private Messenger mRilCmdReceiver = null;

	@Override
	public void onCreate() {
		log.info("onCreate");
		super.onCreate();
		// Guards against binding twice within one instance; bindRilService also returns early when
		// a connection object already exists.
		if(mRunning == false){
			bindRilService();
			mRunning = true;
		}
		
		IntentFilter ift = new IntentFilter(); 
		ift.addAction(NETWORK_CHANGE_MESSAGE_ACTION); 
		ift.addAction(NETWORK_USAGE_FLAG_MESSAGE_ACTION);
		// The permission argument means only senders holding NETWORK_COMMAND_PERMISSION can
		// deliver these two actions.
		registerReceiver(mSamsungNetworkChangeReceiver, ift, NETWORK_COMMAND_PERMISSION, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		log.info("onStartCommand "+startId);
		mTM = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and rebinds.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding first clears the messengers and stops the loop before the command receiver is
		// removed.
		unbindRilService();

		unregisterReceiver(mSamsungNetworkChangeReceiver);
	}

	private RilServiceConnection mRilConnection;
	


	/**
	 * Only Samsung and LGE get a target component; for any other manufacturer the connection is
	 * discarded and nothing is bound, so no polling starts.
	 */
	private void bindRilService() {
		if(mRilConnection != null) return;
		log.out("> RilService .bindRilService");
		mRilConnection = new RilServiceConnection();
		Intent intent = new Intent();

		String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();

		if(manufacturer.equals("samsung"))
			intent.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");
		else if(manufacturer.equals("lge"))
			intent.setClassName("com.lge.android.atservice", "com.lge.android.atservice.LGATCMDService");
		else {
			mRilConnection = null;
			return;
		}
		this.bindService(intent, mRilConnection, Context.BIND_AUTO_CREATE);
		// Set right after bindService; onServiceConnected arrives later on the main thread, so the
		// reply messenger exists before measureLooper first sends.
		mRilReceiver = new Messenger(handleRilMessage);
	}

	class ServiceBinder extends Binder {
		public RilService getService() {
			return RilService.this;
		}
	}


	/**
	 * Nulling mHandler is the stop signal: removeCallbacks clears only posts on mHandler, while
	 * re-posts made on handleRilMessage still run but return at measureLooper's null check.
	 */
	private void unbindRilService() {
		if(mRilConnection == null) return;
		log.info("> RilService .unbindRilService");
		
		this.unbindService(mRilConnection);
		mRilConnection = null;
		mRilRequester = null;
		mRilReceiver = null;
		mHandler.removeCallbacks(measureLooper);
		mHandler = null;


	}


	Handler mHandler = new Handler();
	boolean mRunning = false;
	int i = 0;

	Handler mCmdHandler = new Handler();
	

	/**
	 * One poll step: builds the request and sends it with a reply target, then waits for
	 * handleRilMessage to schedule the next step. Only Samsung gets a request body; otherwise req
	 * stays null, the exception is caught and logged, and nothing re-posts this Runnable.
	 */
	Runnable measureLooper = new Runnable(){
		public synchronized void run(){


			if(mHandler == null) return ;	
			if(mRilConnection != null){
				
				ByteBuffer req = null;
				String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
				if(manufacturer.equals("samsung"))
					req =	getSamsungDebugBytes();

				Message msg = handleRilMessage.obtainMessage(0);
				try{
					invokeOemRilRequestRaw(req.array(), msg);
				}catch(Exception e){
					log.err(e+"");
				}
			}
		}
	};



	/**
	 * Sends the network-type command with what 1001 on the command messenger. Before
	 * onServiceConnected or after a disconnect mRilCmdRequester is null and the send throws; the
	 * receiver's catch swallows it.
	 */
	void requestNetworkTypeChange(byte network_type) throws RemoteException{

		log.out("requestNetworkTypeChange = "+network_type);
		mRilCmdReceiver =  new Messenger(mCmdHandler);
		ByteBuffer req = getSamsungNetworkCmd(network_type);

		Message msg = mCmdHandler.obtainMessage(1001);

		Bundle data = msg.getData();
		data.putByteArray("request", req.array());
		msg.setData(data);
		msg.what = 1001;
		msg.replyTo = mRilCmdReceiver;
		mRilCmdRequester.send(msg);

		
	}

	/**
	 * Same flow as requestNetworkTypeChange, using the usage-flag request and what 1000.
	 */
	void requestNetworkUsageFlagChange(byte network_usage_flag) throws RemoteException{

		log.out("requestNetworkUsageFlagChange = "+network_usage_flag);
		mRilCmdReceiver =  new Messenger(mCmdHandler);
		ByteBuffer req = getSamsungNetworkUsageFlagCmd(network_usage_flag);
		
		Message msg = mCmdHandler.obtainMessage(1000);

		Bundle data = msg.getData();
		data.putByteArray("request", req.array());
		msg.setData(data);	
		msg.what = 1000;
		msg.replyTo = mRilCmdReceiver;
		mRilCmdRequester.send(msg);

	}

	
	/**
	 * Sends nothing, without error, unless both messengers and data are present; msg.what is
	 * overwritten here, so the code used in obtainMessage does not reach the remote service.
	 */
	private void invokeOemRilRequestRaw(byte[] data, Message msg) throws RemoteException {
		if (mRilRequester != null && mRilReceiver != null && data != null) {
			Bundle bundle = msg.getData();
			bundle.putByteArray("request", data);
			msg.setData(bundle);
			msg.what = 1008;//SISO_REQUEST_OEM_HOOK_RAW;
			msg.replyTo = mRilReceiver;
			mRilRequester.send(msg);
		}
	}



	// Target RIL's message handler
	private final Handler handleRilMessage = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			
			// Replies carry their bytes under the "response" key, which mirrors the "request" key
			// used on send.
			Bundle data = msg.getData();
			byte[] ril = data.getByteArray("response");
			// A reply without a response array returns without re-posting, so the polling loop
			// stops here.
			if (ril == null) return ;
			String szData = new String(ril);

			// An empty reply still schedules the next poll, so the loop keeps trying.
			if(szData == null || szData.equals("")){
				postDelayed(measureLooper, 500);
				return ;
			}
			Map<String, Object> map = null;
			// The text is classified by content: "earfcn" marks LTE debug output and "dlch" marks
			// WCDMA; other text produces no broadcast, but polling continues.
			if (szData.toLowerCase().contains("earfcn")) {
				map =  PhoneUtil.getMapFromLteDebugString(szData);
			}else if(szData.toLowerCase().contains("dlch")) {
				map =  PhoneUtil.getMapFromWcdmaDebugString(szData);
			}
			if(map !=null ){
				Intent intent = new Intent(DEBUG_MESSAGE_ACTION); 
				intent.putExtra(DEBUG_MESSAGE_DATA, (HashMap<String, Object>)map); 
				sendBroadcast(intent);
			}
			// Runs measureLooper on this handler's looper 500 ms later; this re-post is what keeps
			// the loop alive.
			postDelayed(measureLooper, 500);
		}
	};

	/**
	 * Connection callbacks: connecting creates both requesters and starts the first poll, and
	 * disconnecting clears them so later sends are skipped or throw.
	 */
	class RilServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder service) {
			log.info("> RilServiceConnection .onServiceConnected");
			mRilRequester = new Messenger(service);
			mRilCmdRequester = new Messenger(service);
			mHandler.post(measureLooper);

		}
		public void onServiceDisconnected(ComponentName className) {
			log.info("> RilServiceConnection .onServiceDisconnected");

			mRilRequester = null;
			mRilCmdRequester = null;
		}
	};
	
	
	TelephonyManager mTM = null;
	
	/**
	 * Broadcast action and extra keys; DEBUG_MESSAGE_DATA carries the HashMap from the PhoneUtil
	 * map builders.
	 */
	public static final String DEBUG_MESSAGE_ACTION = "SAMSUNG_DEBUG_MESSAGE";
	public static final String DEBUG_MESSAGE_DATA = "SAMSUNG_DEBUG_DATA";
	public static final String NETWORK_CHANGE_MESSAGE_ACTION = "NETWORK_CHANGE_MESSAGE";
	public static final String NETWORK_CHANGE_MESSAGE_DATA = "NETWORK_CHANGE_DATA";
	public static final String NETWORK_USAGE_FLAG_MESSAGE_ACTION = "NETWORK_USAGE_FLAG_MESSAGE";
	public static final String NETWORK_USAGE_FLAG_DATA = "NETWORK_USAGE_FLAG_DATA";
	public static final String NETWORK_COMMAND_PERMISSION = "com.pribevia.app.permission.NETWORK_COMMAND";
	
	/**
	 * Eight-byte request: two header bytes, a big-endian short holding the total length 8, then
	 * four model-dependent bytes; 1+1+2+4 fills the buffer exactly, and array() returns the whole
	 * backing array.
	 */
	ByteBuffer getSamsungDebugBytes(){
		int nBytes = 8;
		ByteBuffer buffer = ByteBuffer.allocate(nBytes);
		
		
		byte mode;
		
		mode = 1;
		buffer.put(mode); 
		mode = 1;
		buffer.put(mode); 
		// Data_Len
		buffer.putShort((short)nBytes); 


		// The SHV-E330S model needs a different four-byte tail from all other models.
		if(Common.getPhoneModel().equals("SHV-E330S")){

			mode = 4;
			buffer.put(mode); 
			buffer.put(mode); 
			buffer.put(mode); 
			mode = 2;
			buffer.put(mode); 
		}else{
			mode = 4;
			buffer.put(mode); 
			mode = 0;
			buffer.put(mode); 
			buffer.put(mode); 
			mode = 1;
			buffer.put(mode); 
		}
		return buffer;
	}
	
		/**
		 * Layout is 1 + 1 + 2 + 1 + 3 = 8 bytes: request ID, sub ID, length short, the caller's
		 * network_type, then three zero reserved bytes; only the two header bytes differ by model.
		 */
		ByteBuffer getSamsungNetworkCmd(byte network_type)
	{
		int nBytes = 8;
		ByteBuffer buffer= ByteBuffer.allocate(nBytes);
		
		byte mode;
				
		if(Common.getPhoneModel().equals("SHV-E330S"))
		{
			// Request ID
			mode = 22;//SEC_REQID_SES;//0x16
			buffer.put(mode); 
			// sub ID 
			mode = 19;//SUBID_SESSetModTypWorkerThread;//0x13
			buffer.put(mode); 
			// Data_Len
			buffer.putShort((short)nBytes); 
			
			buffer.put(network_type);
			// Reserved[0]
			mode = 0;
			buffer.put(mode); 
			// Reserved[1]
			buffer.put(mode); 
			// Reserved[2]
			buffer.put(mode); 
		}else{
			// Request ID
			mode = 2;
			buffer.put(mode); 
			// sub ID 
			mode = 8;
			buffer.put(mode); 
			// Data_Len
			buffer.putShort((short)nBytes); 
			
			//For network mode
			mode = network_type;
			buffer.put(mode); 
			// Reserved[0]
			mode = 0;
			buffer.put(mode); 
			// Reserved[1]
			buffer.put(mode); 
			// Reserved[2]
			buffer.put(mode); 
		}
		return buffer;
	}
	
	// Builds the request that sets the network usage flag
	ByteBuffer getSamsungNetworkUsageFlagCmd(byte network_usage_flag)
	{
		// Layout is 1 + 1 + 2 + 1 = 5 bytes, ending with the caller's flag; both model branches
		// produce identical bytes.
		int nBytes = 5;
		ByteBuffer buffer= ByteBuffer.allocate(nBytes);
		
		byte mode;
				
		if(Common.getPhoneModel().equals("SHV-E330S"))
		{
			// Request ID
			mode = 22;//SEC_REQID_SES;//0x16
			buffer.put(mode); 
			// sub ID 
			mode = 11;
			buffer.put(mode); 
			// Data_Len
			buffer.putShort((short)nBytes); 
			
			buffer.put(network_usage_flag);
		}else{
			// Request ID
			mode = 22;//SEC_REQID_SES;//0x16
			buffer.put(mode); 
			// sub ID 
			mode = 11;
			buffer.put(mode); 
			// Data_Len
			buffer.putShort((short)nBytes); 
			
			buffer.put(network_usage_flag);
		}
		return buffer;
	}
	
	
	/**
	 * Header-only request of four bytes whose length field is 4; the request and sub ID bytes
	 * depend on the model.
	 */
	ByteBuffer getSamsungNetworkQueryCmd()
	{
		int nBytes = 4;
		ByteBuffer buffer= ByteBuffer.allocate(nBytes);
		
		byte mode;
				
		if(Common.getPhoneModel().equals("SHV-E330S"))
		{
			// Request ID
			mode = 22;//SEC_REQID_SES;//0x16
			buffer.put(mode); 
			// sub ID 
			mode = 20;
			buffer.put(mode); 
			// Data_Len
			buffer.putShort((short)nBytes); 
		}else{
			// Request ID
			mode = 2;
			buffer.put(mode); 
			// sub ID 
			mode = 9;
			buffer.put(mode); 
			// Data_Len
			buffer.putShort((short)nBytes); 
		}
		return buffer;
	}
	
	
	/**
	 * Turns command broadcasts into RIL requests; any send failure is swallowed, so the sender
	 * gets no error.
	 */
	BroadcastReceiver mSamsungNetworkChangeReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if(action.equals(NETWORK_CHANGE_MESSAGE_ACTION))
	    	{
	    		// A missing extra falls back to 8 for the network type and 1 for the usage flag.
	    		byte network_type = intent.getByteExtra(NETWORK_CHANGE_MESSAGE_DATA, (byte)8);
	    		try {
					requestNetworkTypeChange(network_type);
				} catch (Exception e) {}
	    	}else if(action.equals(NETWORK_USAGE_FLAG_MESSAGE_ACTION)){
	    		byte network_usage_flag = intent.getByteExtra(NETWORK_USAGE_FLAG_DATA, (byte)1);
	    		try {
					requestNetworkUsageFlagChange(network_usage_flag);
				} catch (Exception e) {}
	    	}

	    }
	};
}

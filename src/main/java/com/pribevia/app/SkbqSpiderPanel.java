/*
 * Screen that starts one upload job. The button builds a new SkbqSpider from the address and MAC
 * fields, and the callback shows either a result or a failure text. A receiver registered for
 * ACTION_RESULT for the activity's lifetime logs each broadcast and re-enables the button.
 */
package com.pribevia.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pribevia.qspider.wifihotspot.WifiApManager;

public class SkbqSpiderPanel extends Activity {

	EditText mAddressText;
	EditText mMacAddrView;
	TextView mResultText;
	Button	 mStartButton;
	WifiApManager 		wifiApMgr;
	
	static final String	ACTION_RESULT 	= "com.pribevia.qspider.ACTION_RESULT";
	
    /** Called when the activity is first created. */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.skbqspider_panel);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RESULT);

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, filter);
       
        mStartButton 	= (Button)findViewById(R.id.main_button);
        mStartButton.setOnClickListener(onButtonClick);
        
        mResultText     = (TextView)findViewById(R.id.tv_result);
        mAddressText	= (EditText)findViewById(R.id.et_address);
        mMacAddrView	= (EditText)findViewById(R.id.et_mac);
        // Both fields start filled in; if either is emptied, uploadWithAddressPlus returns -1, the
        // return value is ignored here and no text appears.
        mAddressText.setText("서울시 가상구 예시로 1");
        mMacAddrView.setText("00:00:5E:00:53:01");
    }
    

	View.OnClickListener onButtonClick = new View.OnClickListener(){
		public void onClick(View v) {
			measurementStart();
		}
		
	};
	
	private void measurementStart() {
		// A new instance on every click, because each SkbqSpider thread can be started only once.
		SkbqSpider skbqSpider = new SkbqSpider(this, callbackUpload);
		skbqSpider.uploadWithAddressPlus(mAddressText.getText().toString(), mMacAddrView.getText().toString());
	}

    
	SkbqSpider.Callback callbackUpload = new SkbqSpider.Callback(){

		public void onEvent(int event, String msg) {
			// Only 0 counts as success; every other event code shows the failure text.
			switch(event){
                case 0:
                	mResultText.setText("전송결과:\n" + msg);
    		    	break;
                default:
                	mResultText.setText("전송실패:\n" + msg);
            }		
		}	
		
	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		log.out("onDestroy");
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			// A missing "result" extra reads as 0; the value is only logged.
			int result  	 = intent.getIntExtra("result", 0);
			
			Logger.log(Log.INFO, strAction +"," + result);
			
            if(strAction.equals(ACTION_RESULT)){
                View btn = findViewById(R.id.main_button);
                btn.setEnabled(true);
			}
		}
	};
}

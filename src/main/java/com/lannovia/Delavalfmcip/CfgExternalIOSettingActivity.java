/*
 * Android screen that reads a camera's digital input and output settings into four spinners and
 * writes changed values back. onCreate finds the camera and device whose UID matches the intent
 * extra, builds the spinners disabled, and decides whether a read is possible. The first window
 * focus starts queryConfig, and the OK button starts setConfig. Both run a worker thread that
 * sends a command through mCamera.mUrlCfg, passes the result to the UI-thread handler via
 * urlCmd_refresh_ui, and then asks the handler to close the progress popup. The worker and the
 * handler share curCmd and mUrlCmdUpdateUIStat.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgExternalIOSettingActivity extends Activity  {

	private Camera mCamera = null;
	public static final int SET_CMD_INTERVAL_TIME = 100; //msecond
	public static final int GET_CMD_INTERVAL_TIME = 100; //msecond
	/**
	 * The worker sets mUrlCmdUpdateUIStat to the START value before posting a result, and the
	 * handler sets the END value once it has applied that result.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;
	/**
	 * Message code for closing the progress popup on the UI thread; it is distinct from the result
	 * codes 11 and 12.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;

	private Spinner spinExtInOn;
	private Spinner spinExtInActive;
	private Spinner spinExtOutOn;
	private Spinner spinExtOutActive;
	private DeviceInfo	mDevice;
	public PopupWindow mInProgressWindow;
	private ProgressDialog progressDialog;

	private Button btnOK;
	private Button btnBack;
	/**
	 * Volatile so the worker's polling loop sees the END value that the handler writes on the UI
	 * thread. It starts at END, so no wait is pending at first.
	 */
	private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Name of the command whose result is being handed to the handler; the worker writes it and
	 * the handler reads it.
	 */
	private String curCmd = new String();
	/**
	 * Cleared in onCreate when no read can be made, and cleared again just before the one read, so
	 * the configuration is fetched at most once per screen.
	 */
	private boolean mGetConfig = true;
	
	private void log_err(String msg){
		final String TAG = "CfgExternalIOSettingActivity";
		System.err.println(TAG+"["+"UID-"+mCamera.getUID()+"]:"+msg);
	
	}
	
	private void log_info(String msg){
	}
	
	private Toast mToast=null;
	/**
	 * Reuses one Toast, so a new message replaces the text of the current toast instead of
	 * queueing another.
	 */
	private void toastMsg(CharSequence text){
		
		if(mToast!=null){
			mToast.setText(text);
		}else{
			mToast=Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtExternalIO));
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.cfg_external_io);
		Bundle bundle = this.getIntent().getExtras();
		String uid = bundle.getString("dev_uid");

		// The first camera whose UID matches the extra, ignoring case, is used.
		for(Camera camera : MainActivity.CameraList){
			if(uid.equalsIgnoreCase(camera.getUID())){
				mCamera=camera;
				break;
			}
		}
		for(DeviceInfo device : MainActivity.DeviceList){
			if(uid.equalsIgnoreCase(device.UID)){
				mDevice=device;
				break;
			}
		}

		// The UID from the intent must match both a camera and a device entry. Otherwise the
		// screen closes immediately, so the code below may assume both are set.
		if((mDevice == null) || (mCamera == null)){
			finish();
			return;
		}

		//get Config after UI build
		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		// All four spinners start disabled with a default selection. Only a valid successful read
		// enables them.
		spinExtInOn = (Spinner) findViewById(R.id.spinDigitalInOn);
		ArrayAdapter<CharSequence> adapter_digi_in =
				ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter_digi_in.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinExtInOn.setAdapter(adapter_digi_in);
		spinExtInOn.setSelection(0);
		spinExtInOn.setEnabled(false);

		spinExtInActive = (Spinner) findViewById(R.id.spinDigitalInActive);
		ArrayAdapter<CharSequence> adapter =
				ArrayAdapter.createFromResource(this, R.array.ext_in_active, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinExtInActive.setAdapter(adapter);
		spinExtInActive.setSelection(0);
		spinExtInActive.setEnabled(false);

		spinExtOutOn = (Spinner) findViewById(R.id.spinDigitalOutOn);
		ArrayAdapter<CharSequence> adapter_digi_out =
				ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter_digi_out.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinExtOutOn.setAdapter(adapter_digi_out);
		spinExtOutOn.setSelection(0);
		spinExtOutOn.setEnabled(false);

		spinExtOutActive = (Spinner) findViewById(R.id.spinDigitalOutActive);
		ArrayAdapter<CharSequence> adapter1 =
				ArrayAdapter.createFromResource(this, R.array.ext_out_active, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinExtOutActive.setAdapter(adapter1);
		spinExtOutActive.setSelection(1);
		spinExtOutActive.setEnabled(false);

		// A read is attempted only when the channel is connected and isSupportUrlCmd(0) returns
		// true. Otherwise a toast explains why and the spinners stay disabled.
		if(mCamera.isChannelConnected()){
			/*check firmware version*/
			if(false==mCamera.isSupportUrlCmd(0)){
				mGetConfig=false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		}else{
			mGetConfig=false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus arrives after the layout is on screen, so showProgress has a view to anchor the
		// popup to. The flag is cleared first so that later focus changes do not query again.
		if(mGetConfig){
			mGetConfig = false;
			queryConfig();
		}
	}

	@Override
	protected void onDestroy() {
		quit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// quit runs on Back, and the super call still handles the key.
			quit();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Always reports RESULT_CANCELED, whether or not a setting was written.
	 */
	private void quit(){
		closeProgress();
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	/**
	 * Runs on a worker thread. It posts result 11 (success) or 12 (failure) to the UI handler,
	 * then polls every GET_CMD_INTERVAL_TIME ms until the handler sets the state back to END. It
	 * gives up after 100 waits, about 10 s, so the worker never blocks forever if the handler
	 * ignores the command.
	 */
	private void urlCmd_refresh_ui(String cmd,boolean result){
		// Both fields are set before the message is sent. If the state were set afterwards, the
		// handler could write END first, and the worker would then overwrite it with START and
		// wait out the full timeout.
		curCmd=cmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		int delay_count=100;

		Message msg = handler.obtainMessage();
		if(result){
			msg.what = 11; //success
		}else{
			msg.what = 12; //failed
		}
		handler.sendMessage(msg);

		// An interrupt is only printed and the loop keeps waiting, so interrupting the worker does
		// not end the wait early.
		do{
			try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}while(mUrlCmdUpdateUIStat==URL_CMD_UPDATE_UI_START&&(--delay_count>0));
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread, so it may touch the spinners that the worker cannot.
			switch(msg.what){
			case 11:// success
				// Stored configuration values are used directly as spinner positions, so they must
				// follow the item order of the matching array resources.
				if((curCmd=="getDigitalIo")){
					if(mCamera.mUrlCfg.CameraCfg.DigitalIO.isValid==true){
						spinExtInOn.setEnabled(true);
						spinExtInOn.setSelection(mCamera.mUrlCfg.CameraCfg.DigitalIO.InputOn);
						spinExtInActive.setEnabled(true);
						spinExtInActive.setSelection(mCamera.mUrlCfg.CameraCfg.DigitalIO.InputActive);
						spinExtOutOn.setEnabled(true);
						spinExtOutOn.setSelection(mCamera.mUrlCfg.CameraCfg.DigitalIO.OutputOn);
						spinExtOutActive.setEnabled(true);
						spinExtOutActive.setSelection(mCamera.mUrlCfg.CameraCfg.DigitalIO.OutputActive);
					}else{
						spinExtInOn.setEnabled(false);
						spinExtInActive.setEnabled(false);
						spinExtOutOn.setEnabled(false);
						spinExtOutActive.setEnabled(false);
						log_err(curCmd+"failed");
					}
					mUrlCmdUpdateUIStat=URL_CMD_UPDATE_UI_END;
				}else if((curCmd=="setDigitalIo")){
					mUrlCmdUpdateUIStat=URL_CMD_UPDATE_UI_END;
				}else{
					// For an unknown command the state stays at START, so the waiting worker only
					// stops at its timeout.
					log_err("not my cmd:"+curCmd);
				}
				break;
			case 12://failed
				// A failure of either command disables all four spinners. The only read is the
				// one-time query, so they stay disabled for the rest of this screen.
				if((curCmd=="getDigitalIo")||(curCmd=="setDigitalIo")){
					spinExtInOn.setEnabled(false);
					spinExtInActive.setEnabled(false);
					spinExtOutOn.setEnabled(false);
					spinExtOutActive.setEnabled(false);
					mUrlCmdUpdateUIStat=URL_CMD_UPDATE_UI_END;
					toastMsg(curCmd+":failed!");
				}else{
					log_err("not my cmd:"+curCmd);
				}
			break;
			// The worker posts this message instead of dismissing the popup itself, because views
			// belong to the UI thread.
			case DESTORY_PROGRESS_MESSAGE:
				closeProgress();
				break;
			}
			super.handleMessage(msg);
		}
		
	};

	private OnClickListener btnOKOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setConfig();

		}
	};

	private OnClickListener btnBackOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			quit();
		}
	};

	/**
	 * Creates a new focusable popup, centred on the root layout, on each call. Because it is
	 * outside-touchable, a tap outside it can dismiss it.
	 */
	private void showProgress(){
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_external_io), Gravity.CENTER, 0, 0);
	}

	/**
	 * Both checks skip when nothing is showing, so repeated calls from the worker, Back and
	 * onDestroy do no harm.
	 */
	private void closeProgress(){
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		if(mInProgressWindow!=null&&mInProgressWindow.isShowing()){
			mInProgressWindow.dismiss();
		}
	}
	

	private void notifyDestroyProgressDlg(){
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}

	private void queryConfig() {
		if(mCamera == null)
			return;
		showProgress();
		// The steps run in order: fetch, wait for the handler to apply the result, then close the
		// popup. The popup therefore stays up until the spinners are updated or the wait times
		// out.
		new Thread(new Runnable(){	
			@Override
			public void run() {
				boolean result = mCamera.mUrlCfg.cmd_getDigitalIO();
				urlCmd_refresh_ui("getDigitalIo",result);
				notifyDestroyProgressDlg();
			}
		}).start();
	}

	private void setConfig() {
		if(mCamera == null)
			return;
		showProgress();
		new Thread(new Runnable(){	
			@Override
			public void run() {
				// Only runs when the last read was valid. Each spinner position is compared with
				// the cached value and copied into the shared configuration when it differs. For
				// example, cached InputOn 0 with spinner position 1 becomes 1 and sets
				// needChanged.
				if(mCamera.mUrlCfg.CameraCfg.DigitalIO.isValid){
					boolean result=false;
					boolean needChanged=false;
					if(mCamera.mUrlCfg.CameraCfg.DigitalIO.InputOn!=spinExtInOn.getSelectedItemPosition()){
						mCamera.mUrlCfg.CameraCfg.DigitalIO.InputOn=spinExtInOn.getSelectedItemPosition();
						needChanged=true;
					}
					if(mCamera.mUrlCfg.CameraCfg.DigitalIO.InputActive!=spinExtInActive.getSelectedItemPosition()){
						mCamera.mUrlCfg.CameraCfg.DigitalIO.InputActive=spinExtInActive.getSelectedItemPosition();
						needChanged=true;
					}
					if(mCamera.mUrlCfg.CameraCfg.DigitalIO.OutputOn!=spinExtOutOn.getSelectedItemPosition()){
						mCamera.mUrlCfg.CameraCfg.DigitalIO.OutputOn=spinExtOutOn.getSelectedItemPosition();
						needChanged=true;
					}
					if(mCamera.mUrlCfg.CameraCfg.DigitalIO.OutputActive!=spinExtOutActive.getSelectedItemPosition()){
						mCamera.mUrlCfg.CameraCfg.DigitalIO.OutputActive=spinExtOutActive.getSelectedItemPosition();
						needChanged=true;
					}
					// If nothing changed, no command is sent and the handler receives neither 11
					// nor 12.
					if(needChanged){
						result = mCamera.mUrlCfg.cmd_setDigitalIO();
						if(result == true){
							// Called with 2000 before the result is reported, so the handler hears
							// of a successful write only after this call returns.
							mCamera.waitAndReconnect(2000);
						}
						urlCmd_refresh_ui("setDigitalIo",result);
					}
				}
				// Runs on every path, including an invalid configuration or no change, so the
				// popup opened by setConfig is always closed.
				notifyDestroyProgressDlg();
			}
		}).start();
	}
}

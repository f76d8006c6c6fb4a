/*
 * Shows and edits one camera's miscellaneous settings: microphone and speaker volume, privacy
 * mode, digest authentication and power LED, plus a date/time screen and SD card formatting.
 * onCreate finds the camera and device by the "dev_uid" extra, and the first window focus starts a
 * worker thread that queries the camera. Every command result goes through urlCmd_refresh_ui,
 * which sets the shared curCmd and mUrlCmdUpdateUIStat, posts to the UI-thread handler, and blocks
 * the worker until the handler marks the update done or a poll limit runs out. OK sends only the
 * values that differ from the cached config, on its own worker.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgDeviceMiscActivity  extends Activity {
	public static final int VOLUME_MAX = 10;	

	/**
	 * Request codes for the child activities that the panel listeners start with
	 * startActivityForResult.
	 */
	public static final int REQUEST_CODE_DATE_TIME    = 0;
	public static final int REQUEST_CODE_SD_FORMAT    = 1;
	public static final int REQUEST_CODE_MP3_AUDIO    = 2;

	/**
	 * Message code for closing the progress popup, kept apart from the 11 (success) and 12
	 * (failure) codes that the handler also switches on.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x00100001;
	// wait for a cmd: up to GET_CMD_INTERVAL_TIME polls of SET_CMD_INTERVAL_TIME ms each
	public static final int SET_CMD_INTERVAL_TIME     = 100;
	public static final int GET_CMD_INTERVAL_TIME     = 100;
	/**
	 * Handshake markers in mUrlCmdUpdateUIStat: the worker sets START before posting a result, and
	 * the handler sets END once the UI reflects it.
	 */
	public static final int URL_CMD_UPDATE_UI_START   = 0x00005A5A;
	public static final int URL_CMD_UPDATE_UI_END     = 0x0000A5A5;


	private Camera mCamera = null;
	private DeviceInfo mDevice;

	private Button btnOK;
	private Button btnBack; 
	private SeekBar sbSpeaker;
	private SeekBar sbMicrophone;
	private Spinner spinPrivacyMode;
	private Spinner spinDigestAuth;
	private Spinner spinPowerLed;

	private RelativeLayout panelDateTime;
	private RelativeLayout panelSDFormat;
	private RelativeLayout panelMP3Audio;
	/**
	 * Volatile because the worker thread polls it while the UI-thread handler writes it.
	 */
	private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Name of the command whose result the handler is applying, set by the worker just before it
	 * posts. The handler compares it by reference, so it must only ever hold one of the string
	 * literals used in this class.
	 */
	private String curCmd = new String();
	/**
	 * True means query the camera on the first window focus; onCreate clears it when the channel
	 * is down or URL commands are unsupported, so the controls stay disabled.
	 */
	private boolean mGetConfig = true;
	public android.widget.PopupWindow mInProgressWindow;

	private void log_info(String msg)
	{
	}

	private void log_err(String msg)
	{
		// Reads mCamera's UID, so this is only safe once onCreate has found the camera.
		System.err.println("CfgDeviceMiscActivity[UID-" + mCamera.getUID() + "]:" + msg);
	}

	private ProgressDialog progressDialog;
	private Toast mToast = null;
	/**
	 * Reuses one Toast, so a new message replaces the one showing instead of queueing behind it.
	 */
	private void toastMsg(CharSequence msg) {
		if(null != mToast) {
			mToast.setText(msg);
		}
		else {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set the title text
		setTitle(getText(R.string.txtDeviceMisc));

		//don't dim the backlight(keep screen on)
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,   
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  

		setContentView(R.layout.cfg_device_misc);		

		// Both lists are searched by the same UID, ignoring case; if either has no match the
		// screen closes before any view is wired up.
		Bundle localBundle = getIntent().getExtras();
		String uid = localBundle.getString("dev_uid");
		for(Camera cam : MainActivity.CameraList) {
			if(uid.equalsIgnoreCase(cam.getUID())) {
				mCamera = cam;
				break;
			}
		}

		for (DeviceInfo dev : MainActivity.DeviceList) {
			if(uid.equalsIgnoreCase(dev.UID)) {
				mDevice = dev;
				break;
			}
		}

		if(null == mDevice || null == mCamera) {
			finish();
			return;
		}

		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);

		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		//sbSpeaker
		sbSpeaker = (SeekBar)findViewById(R.id.sbSpeaker);		
		// Each control starts at zero and disabled, and is only enabled once its query succeeds,
		// so the user cannot edit a value that was never loaded.
		sbSpeaker.setMax(VOLUME_MAX);
		sbSpeaker.setProgress(0);
		sbSpeaker.setEnabled(false);

		//sbMicrophone
		sbMicrophone = (SeekBar)findViewById(R.id.sbMicrophone);		
		sbMicrophone.setMax(VOLUME_MAX);
		sbMicrophone.setProgress(0);
		sbMicrophone.setEnabled(false);

		//spinPrivacyMode
		spinPrivacyMode = (Spinner)findViewById(R.id.spinPrivacyMode);		
		// All three spinners use the same switch_mode array, and their positions map straight onto
		// camera values: enable and led_on directly, and auth_mode as position plus one.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinPrivacyMode.setAdapter(adapter);
		spinPrivacyMode.setSelection(0);
		spinPrivacyMode.setEnabled(false);

		//spinDigestAuth
		spinDigestAuth = (Spinner)findViewById(R.id.spinDigestAuth);		
		ArrayAdapter<CharSequence> adapter_auth = ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter_auth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDigestAuth.setAdapter(adapter_auth);
		spinDigestAuth.setSelection(0);
		spinDigestAuth.setEnabled(false);
		
		//spinPowerLed
		spinPowerLed = (Spinner)findViewById(R.id.spinPowerLED);		
		ArrayAdapter<CharSequence> adapter_led = ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter_led.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinPowerLed.setAdapter(adapter_led);
		spinPowerLed.setSelection(0);
		spinPowerLed.setEnabled(false);

		//panelDateTime
		panelDateTime = (RelativeLayout)findViewById(R.id.panelDateTime);
		panelDateTime.setOnClickListener(pnlDateTimeOnClickListener);

		//panelSDFormat
		panelSDFormat = (RelativeLayout)findViewById(R.id.panelSDFormat);
		panelSDFormat.setOnClickListener(pnlSDFormatOnClickListener);

		//panelMP3Audio
		panelMP3Audio = (RelativeLayout)findViewById(R.id.panelMP3Audio);
		panelMP3Audio.setOnClickListener(pnlMP3AudioOnClickListener);
		panelMP3Audio.setVisibility(View.GONE);
		
		// If the channel is connected and supports URL commands, mGetConfig stays true and the
		// query runs on focus.
		if(mCamera.isChannelConnected()) {
			if(mCamera.isSupportUrlCmd(0)) {
				;
			} else {
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		} else {
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * The query waits for window focus, so the layout's window is attached when showProgress
	 * anchors its popup to it. The flag is cleared first, so later focus changes do not query
	 * again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(mGetConfig) {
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
		if(keyCode == KeyEvent.KEYCODE_BACK){
			quit();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every exit path reports RESULT_CANCELED and dismisses any progress popup before finishing.
	 */
	private void quit(){
		//close waiting dialog
		closeProgress();

		//return to the main view
		Intent i = new Intent();		
		setResult(RESULT_CANCELED, i);
		finish();

	}
	
	private View.OnClickListener pnlDateTimeOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle b = new Bundle();
			// Uses the same "dev_uid" key that onCreate reads, so the child screen can find the
			// same device.
			b.putString("dev_uid", mDevice.UID);
			Intent myIntent = new Intent();
			myIntent.setClass(CfgDeviceMiscActivity.this, CfgDateTimeActivity.class);
			myIntent.putExtras(b);
			startActivityForResult(myIntent, REQUEST_CODE_DATE_TIME);
		}
	};

	private View.OnClickListener pnlSDFormatOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The storage status is fetched only when the cache is invalid, so a stale but valid
			// sdExist is reused. The fetch runs on a worker, which then hands the tap back to the
			// UI thread (v null) to go on with what it got.
			if(null != v && !mCamera.mUrlCfg.CameraCfg.StorageStatus.isValid) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						mCamera.mUrlCfg.cmd_getStorageStatus();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(!isFinishing())
									pnlSDFormatOnClickListener.onClick(null);
							}
						});
					}
				}).start();
				return;
			}
			// sdExist of 0 means there is no card, so only a toast is shown; any other value asks
			// for confirmation before formatting.
			if(0 == mCamera.mUrlCfg.CameraCfg.StorageStatus.sdExist) {
				toastMsg(getText(R.string.tips_no_sdcard).toString());
			}
			else {
				new AlertDialog.Builder(CfgDeviceMiscActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getText(R.string.tips_warning))
				.setMessage(getText(R.string.txtSDFormatWarning))
				.setPositiveButton(getText(R.string.txtSDFormat), new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The popup shows before the worker starts, and each path through the
						// worker ends with notifyDestroyProgressDlg to close it.
						showProgress();
						new Thread(new Runnable() {
							@Override
							public void run() {
								if(!mCamera.mUrlCfg.cmd_startSDFormat()) {
									// A rejected start is reported under "sdFormat", and the
									// handler then only toasts the failure.
									urlCmd_refresh_ui("sdFormat", false);
									notifyDestroyProgressDlg();
									return;
								}
								try {
									// Sleeping before the first result query, plus up to 20 more
									// 3-second retries, lets formatting take up to about 63
									// seconds.
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// -101: result not ready yet, keep polling
								int rslt=mCamera.mUrlCfg.cmd_getSDFormatResult();
								if(rslt==-101) {
									for(int i=0;i<20;i++) {
										try {
											Thread.sleep(3000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										rslt=mCamera.mUrlCfg.cmd_getSDFormatResult();
										if(rslt!=-101)
											break;
									}
								}

								// Only a non-negative result counts as success, so a result still
								// at -101 after the last retry is reported as a failure.
								urlCmd_refresh_ui("getSdFormatStatus", rslt>=0);
								notifyDestroyProgressDlg();
							}
						}).start();					

					}
				} )
				.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}
		}
	};

	private View.OnClickListener pnlMP3AudioOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {		

			//jump to the account setting activity
			Bundle b = new Bundle();
			b.putString("dev_uid", mDevice.UID);

			Intent myIntent = new Intent();			
			myIntent.setClass(CfgDeviceMiscActivity.this, CfgAccountSettingActivity.class);
			myIntent.putExtras(b);	
			startActivityForResult(myIntent, REQUEST_CODE_MP3_AUDIO);
		}
	};

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setConfig();
		}
	};

	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			quit();
		}
	};

	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the UI
	 * thread and can touch views safely.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Failure: disables the control the command belongs to (the SD format commands have no
			// control) and toasts the command name. An unknown command breaks out without setting
			// END, so its worker waits out the full poll limit.
			case 12: {
				if(curCmd == "getSpeaker") {
					sbSpeaker.setEnabled(false);
				}
				else if(curCmd == "getMicrophone") {
					sbMicrophone.setEnabled(false);
				}
				else if(curCmd == "getPrivacy") {
					spinPrivacyMode.setEnabled(false);
				}
				else if(curCmd == "getAuthMethod") {
					spinDigestAuth.setEnabled(false);
				}
				else if(curCmd == "getLed") {
					spinPowerLed.setEnabled(false);
				}
				else if(curCmd == "setSpeaker") {
					sbSpeaker.setEnabled(false);
				}
				else if(curCmd == "setMicrophone") {
					sbMicrophone.setEnabled(false);
				}
				else if(curCmd == "setPrivacy") {
					spinPrivacyMode.setEnabled(false);
				}
				else if(curCmd == "setAuthMethod") {
					spinDigestAuth.setEnabled(false);
				}
				else if(curCmd == "setLed") {
					spinPowerLed.setEnabled(false);
				}
				else if(curCmd == "sdFormat"||curCmd == "getSdFormatStatus") {
				}
				else {
					log_err("not my cmd:" + curCmd);
					break;
				}
				// Releases the worker that is blocked in urlCmd_refresh_ui.
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				toastMsg(curCmd+":failed!");
			}break;
			// Success: get-commands copy the now-cached CameraCfg values into their controls when
			// valid, and set-commands only release the waiting worker.
			case 11: {
				if(curCmd == "getSpeaker") {
					if(mCamera.mUrlCfg.CameraCfg.Speaker.isValid) {
						sbSpeaker.setEnabled(true);
						// The camera volume is scaled down by ten to fit the 0..VOLUME_MAX slider,
						// e.g. a volume of 70 shows as 7, and 75 also shows as 7.
						sbSpeaker.setProgress(mCamera.mUrlCfg.CameraCfg.Speaker.volume/10);
					}
					else {
						sbSpeaker.setEnabled(false);
						log_err(curCmd+"failed");
					}

					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if(curCmd == "getMicrophone") {
					if(mCamera.mUrlCfg.CameraCfg.Microphone.isValid) {
						sbMicrophone.setEnabled(true);
						sbMicrophone.setProgress(mCamera.mUrlCfg.CameraCfg.
								Microphone.volume/10);
					}
					else {
						sbMicrophone.setEnabled(false);
						log_err(curCmd+"failed");
					}

					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if(curCmd == "getPrivacy") {
					if(mCamera.mUrlCfg.CameraCfg.PrivacyMode.isValid){
						spinPrivacyMode.setSelection(mCamera.mUrlCfg.CameraCfg.PrivacyMode.enable);
						spinPrivacyMode.setEnabled(true);
					}
					else {
						spinPrivacyMode.setEnabled(false);
						log_err(curCmd+"failed");
					}

					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if(curCmd == "getAuthMethod") {
					if(mCamera.mUrlCfg.CameraCfg.AuthMode.isValid){
						// auth_mode counts from 1 while spinner positions count from 0, so
						// auth_mode 2 selects position 1.
						spinDigestAuth.setSelection(mCamera.mUrlCfg.CameraCfg.AuthMode.auth_mode-1);
						spinDigestAuth.setEnabled(true);
					}
					else {
						spinDigestAuth.setEnabled(false);
						log_err(curCmd+"failed");
					}

					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if(curCmd == "getLed") {
					if(mCamera.mUrlCfg.CameraCfg.PowerLed.isValid){
						spinPowerLed.setSelection(mCamera.mUrlCfg.CameraCfg.PowerLed.led_on);
						spinPowerLed.setEnabled(true);
					}
					else {
						spinPowerLed.setEnabled(false);
						log_err(curCmd+"failed");
					}

					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if(curCmd == "setSpeaker") {
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if(curCmd == "setMicrophone") {
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if(curCmd == "setPrivacy") {
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if(curCmd == "setAuthMethod") {
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if(curCmd == "setLed") {
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if(curCmd == "sdFormat"||curCmd == "getSdFormatStatus") {
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else {
					log_err("not my cmd:" + curCmd);
					break;
				}
				
			}break;
			case DESTORY_PROGRESS_MESSAGE:{
				// Closes the popup on the UI thread after a worker finishes its command sequence.
				closeProgress();
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Must be called from a worker thread. On the UI thread the sleep would block the handler, and
	 * every call would run to the full limit. curCmd and START are set before the message is sent,
	 * so the handler sees both.
	 */
	private void urlCmd_refresh_ui(String cmd, boolean ok) {
		int what;
		curCmd = cmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;

		if(ok) {
			what = 11;
		}
		else {
			what = 12;
		}
		Message msgResult = handler.obtainMessage();
		msgResult.what = what;
		handler.sendMessage(msgResult);

		// wait until the handler has updated the UI, or give up after the poll limit
		int waitCmdNum = GET_CMD_INTERVAL_TIME;
		do{
			try {
				Thread.sleep(SET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}while((mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) && (--waitCmdNum > 0));
	}

	/**
	 * Creates a new focusable popup centred on the screen's root layout on every call, and keeps
	 * only the latest in mInProgressWindow for closeProgress to dismiss.
	 */
	private void showProgress()
	{
		LayoutInflater vi = getLayoutInflater();
		View v = vi.inflate(R.layout.in_progress, null);
		mInProgressWindow = new android.widget.PopupWindow(v,	LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);		
		mInProgressWindow.setTouchable(true); 
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_device_misc), Gravity.CENTER, 0, 0); 
	}

	private void closeProgress()
	{
		if(null != progressDialog) {
			progressDialog.dismiss();
		}
		
		// Checking isShowing lets this run after the popup has already been dismissed, or before
		// one was ever shown.
		if(null != mInProgressWindow && mInProgressWindow.isShowing()){
			mInProgressWindow.dismiss();			
		}
	}

	/**
	 * Posts through the handler so the worker can close the popup without touching the view
	 * itself.
	 */
	private void notifyDestroyProgressDlg(){
		Message msgResult = handler.obtainMessage();
		msgResult.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msgResult);
	}

	/**
	 * Queries run in a fixed order, each blocking until the UI shows its result. The system
	 * feature cache is fetched only when invalid. The speaker is queried only when the feature
	 * reports a speaker, otherwise its panel is hidden. If the feature stays invalid, the speaker
	 * is neither queried nor hidden.
	 */
	private void queryConfig()
	{
		if(null == mCamera) {
			return;
		}
		showProgress();
		//do query parameters with mCamera here
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok=mCamera.mUrlCfg.cmd_getMicrophone();
				urlCmd_refresh_ui("getMicrophone", ok);
				
				if(!mCamera.mUrlCfg.CameraCfg.SysFeature.isValid)
					mCamera.mUrlCfg.cmd_getSysFeature();
				if(mCamera.mUrlCfg.CameraCfg.SysFeature.isValid) {
					if(mCamera.mUrlCfg.CameraCfg.SysFeature.speaker>0) {
						ok=mCamera.mUrlCfg.cmd_getSpeaker();
						urlCmd_refresh_ui("getSpeaker", ok);
					}
					else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LinearLayout pnlSpeaker=(LinearLayout)findViewById(R.id.panelSpeaker);
								pnlSpeaker.setVisibility(View.GONE);
							}
						});
					}
				}

				ok=mCamera.mUrlCfg.cmd_getPrivacyMode();
				urlCmd_refresh_ui("getPrivacy", ok);
				
				ok=mCamera.mUrlCfg.cmd_getAuthMode();
				urlCmd_refresh_ui("getAuthMethod", ok);
				
				ok=mCamera.mUrlCfg.cmd_getPowerLed();
				urlCmd_refresh_ui("getLed", ok);
				
				notifyDestroyProgressDlg();
			}
		}).start();		
	}
	
	/**
	 * Each setting is sent only if its cached value is valid and differs from the widget. The
	 * cache is overwritten before sending, and each successful send calls waitAndReconnect(2000)
	 * before reporting. The screen stays open afterwards; only the popup closes.
	 */
	private void setConfig()
	{
		if(null == mCamera) {
			return;
		}
		showProgress();
		//update parameters with mCamera here
		new Thread(new Runnable() {
			@Override
			public void run() {
				int value=sbMicrophone.getProgress();
				if(mCamera.mUrlCfg.CameraCfg.Microphone.isValid) {
					// Integer division: a cached volume of 45 compares as 4, so slider 4 sends
					// nothing, while slider 5 stores and sends 50.
					if (mCamera.mUrlCfg.CameraCfg.Microphone.volume/10!=value) {
						mCamera.mUrlCfg.CameraCfg.Microphone.volume=value*10;
						// A nonzero level also sets enable to 1, while zero leaves enable as it
						// was.
						if(value!=0)mCamera.mUrlCfg.CameraCfg.Microphone.enable=1;
						boolean ok=mCamera.mUrlCfg.cmd_setMicrophone();
						if(ok)mCamera.waitAndReconnect(2000);
						urlCmd_refresh_ui("setMicrophone", ok);
					}
				}
				
				// The speaker is written only under the same feature check that decided whether it
				// was queried, so a hidden speaker panel is never sent.
				if(mCamera.mUrlCfg.CameraCfg.SysFeature.isValid) {
					if(mCamera.mUrlCfg.CameraCfg.SysFeature.speaker>0) {
						value=sbSpeaker.getProgress();
						if(mCamera.mUrlCfg.CameraCfg.Speaker.isValid) {
							if (mCamera.mUrlCfg.CameraCfg.Speaker.volume/10!=value) {
								mCamera.mUrlCfg.CameraCfg.Speaker.volume=value*10;
								if(value!=0)mCamera.mUrlCfg.CameraCfg.Speaker.enable=1;
								boolean ok=mCamera.mUrlCfg.cmd_setSpeaker();
								if(ok)mCamera.waitAndReconnect(2000);
								urlCmd_refresh_ui("setSpeaker", ok);
							}
						}
					}
				}
				
				if(mCamera.mUrlCfg.CameraCfg.PrivacyMode.isValid) {
					if (mCamera.mUrlCfg.CameraCfg.PrivacyMode.enable != spinPrivacyMode.getSelectedItemPosition()) {
						mCamera.mUrlCfg.CameraCfg.PrivacyMode.enable = spinPrivacyMode.getSelectedItemPosition();
						boolean ok=mCamera.mUrlCfg.cmd_setPrivacyMode();
						if(ok)mCamera.waitAndReconnect(2000);
						urlCmd_refresh_ui("setPrivacy", ok);
					}
				}
				
				if(mCamera.mUrlCfg.CameraCfg.AuthMode.isValid) {
					// Converts the spinner position back to auth_mode by adding one, matching the
					// minus one applied when it was loaded.
					if (mCamera.mUrlCfg.CameraCfg.AuthMode.auth_mode != spinDigestAuth.getSelectedItemPosition()+1) {
						mCamera.mUrlCfg.CameraCfg.AuthMode.auth_mode = spinDigestAuth.getSelectedItemPosition()+1;
						boolean ok=mCamera.mUrlCfg.cmd_setAuthMode();
						if(ok)mCamera.waitAndReconnect(2000);
						urlCmd_refresh_ui("setAuthMethod", ok);
					}
				}
				
				if(mCamera.mUrlCfg.CameraCfg.PowerLed.isValid) {
					if (mCamera.mUrlCfg.CameraCfg.PowerLed.led_on != spinPowerLed.getSelectedItemPosition()) {
						mCamera.mUrlCfg.CameraCfg.PowerLed.led_on = spinPowerLed.getSelectedItemPosition();
						boolean ok=mCamera.mUrlCfg.cmd_setPowerLed();
						if(ok)mCamera.waitAndReconnect(2000);
						urlCmd_refresh_ui("setLed", ok);
					}
				}
				
				notifyDestroyProgressDlg();
			}
		}).start();
		
	}
}

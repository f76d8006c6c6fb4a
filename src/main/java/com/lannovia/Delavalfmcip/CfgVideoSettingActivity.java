/*
 * Shows and edits one camera's video options: image flip, mains frequency, power LED, infrared
 * LED, on-screen display, and a locally stored primary-viewing choice. onCreate finds the camera
 * and device by the UID passed in the intent and leaves every camera-backed spinner disabled. On
 * first window focus, queryConfig runs the get commands on a worker thread. Each result goes
 * through urlCmd_refresh_ui, which posts it to the UI-thread handler and waits until the handler
 * has applied it. The OK button runs setConfig, which sends only changed sections the same way,
 * and a progress popup covers both runs until DESTORY_PROGRESS_MESSAGE closes it.
 */
package com.lannovia.Delavalfmcip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgVideoSettingActivity extends Activity {

	/**
	 * Request code used by both stream panels when they open the per-stream settings screen.
	 */
	public static final int REQUEST_CODE_VIDEO_STREAM = 0;
	
	private Button btnOK;
	private Button btnBack;
	
	private Camera mCamera = null;
	private DeviceInfo mDevice;
	
	private Spinner    spinOnScreenDisplay;
	private Spinner    spinEnvironment;
	private Spinner    spinPowerLED;
	private Spinner    spinInfraredLED;
	private Spinner    spinHorizontalVideoFlip;
	private Spinner    spinVerticalVideoFlip;
	private Spinner    spinPrimaryViewing;
	private RelativeLayout pnlPrimaryStream;
	private RelativeLayout pnlSecondaryStream;
	
	/**
	 * Spinner position decoded from the camera's OSD config by the last successful getOsd, -1
	 * before that; setConfig compares the current position against it to decide whether to send
	 * setOsd.
	 */
	private int osdItemIndx = -1;
	
	private Toast mToast = null;
	
	private ProgressDialog progressDialog;
	/**
	 * Handler code that closes the progress popup; it is distinct from the 0xb and 0xc result
	 * codes.
	 */
	public  static final int DESTORY_PROGRESS_MESSAGE = 0x100001;
	
	/**
	 * Popup created by showProgress and dismissed by closeProgress; a new one replaces the
	 * reference on each call.
	 */
	public  PopupWindow     mInProgressWindow;
	
	/**
	 * Handshake between the worker thread and the handler: urlCmd_refresh_ui sets START before
	 * posting, and the handler sets END once it has applied the result.
	 */
	public  static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
	public  static final int URL_CMD_UPDATE_UI_END   = 0xA5A5;
	/**
	 * Volatile so the worker's polling loop sees the END written on the UI thread.
	 */
	private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Command whose result the handler applies next. It is compared by reference, which matches
	 * only because every caller passes the same string literals and Java interns them.
	 */
	private String curCmd = null;
	
	/**
	 * Starts true and is cleared in onCreate when the channel is down or URL commands are
	 * unsupported, so no query runs. It is also cleared on first focus so the query runs once.
	 */
	private boolean mGetConfig = true;
	
	/**
	 * Discards its argument, so info logging produces no output.
	 */
	private void log_info(String out)
	{
	}
	
	/**
	 * Writes to standard error with the camera UID as prefix; it reads mCamera, so it needs the
	 * camera lookup to have succeeded.
	 */
	private void log_err(String out)
	{
		System.err.println("CfgVideoSettingActivity[UID-"+mCamera.getUID()+"]:"+out);
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the visible text rather than queuing another
	 * toast.
	 */
	private void toastMsg(CharSequence sequence) {
		if(mToast!=null) {
			mToast.setText(sequence);
		} else {
			mToast = Toast.makeText(CfgVideoSettingActivity.this, sequence, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
	
	/**
	 * Opens stream settings for stream_id 0, keyed by the device UID.
	 */
	private OnClickListener pnlPrimaryStreamOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			bundle.putInt("stream_id", 0);
			Intent intent = new Intent();
			intent.setClass(CfgVideoSettingActivity.this, CfgVideoStreamSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_VIDEO_STREAM);
		}
	};

	/**
	 * Same as the primary panel but with stream_id 1.
	 */
	private OnClickListener pnlSecondaryStreamOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			bundle.putInt("stream_id", 1);
			Intent intent = new Intent();
			intent.setClass(CfgVideoSettingActivity.this, CfgVideoStreamSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_VIDEO_STREAM);
		}
	};
	
	/**
	 * Only pushes changes; the activity stays open afterwards.
	 */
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
	 * Runs on the UI thread, which created it, and is the only place that touches views for worker
	 * results. Code 0xb means the command succeeded, and for get commands it copies the matching
	 * CameraCfg section into its spinners. For set commands it only releases the waiting worker.
	 * An unknown curCmd leaves the state at START, so the worker waits out the full timeout.
	 */
	@SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
        	switch (msg.what) {
			case 0xb:
			{
				if(curCmd == "getVideo") {
					if(mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid) {
						// A flip value of "off" maps to position 0 and any other value to 1;
						// setConfig maps back 0 to "off" and 1 to "on".
						spinHorizontalVideoFlip.setSelection(mCamera.mUrlCfg.CameraCfg.VideoMisc.flipH.equalsIgnoreCase("off")?0:1);
						spinVerticalVideoFlip.setSelection(mCamera.mUrlCfg.CameraCfg.VideoMisc.flipV.equalsIgnoreCase("off")?0:1);
						// An envFreq of 50 maps to position 0 and any other value to 1; setConfig
						// writes back 50 or 60.
						spinEnvironment.setSelection(mCamera.mUrlCfg.CameraCfg.VideoMisc.envFreq==50?0:1);
						
						spinHorizontalVideoFlip.setEnabled(true);
						spinVerticalVideoFlip.setEnabled(true);
						spinEnvironment.setEnabled(true);
					} else {
						spinHorizontalVideoFlip.setEnabled(false);
						spinVerticalVideoFlip.setEnabled(false);
						spinEnvironment.setEnabled(false);
						
						log_err(curCmd+"failed");
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else if(curCmd == "getLed") {
					if(mCamera.mUrlCfg.CameraCfg.PowerLed.isValid) {
						// led_on is used directly as the spinner position, so it must stay within
						// the switch_mode entries.
						spinPowerLED.setSelection(mCamera.mUrlCfg.CameraCfg.PowerLed.led_on);
						spinPowerLED.setEnabled(true);
					} else {
						spinPowerLED.setEnabled(false);
						
						log_err(curCmd+"failed");
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else if(curCmd == "getNightVision") {
					if(mCamera.mUrlCfg.CameraCfg.NightVision.isValid) {
						spinInfraredLED.setSelection(mCamera.mUrlCfg.CameraCfg.NightVision.irLed);
						spinInfraredLED.setEnabled(true);
					} else {
						spinInfraredLED.setEnabled(false);
						
						log_err(curCmd+"failed");
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else if(curCmd == "getOsd") {
					if(mCamera.mUrlCfg.CameraCfg.Osd.isValid) {
						// Stored so setConfig can tell whether the user changed the OSD choice.
						osdItemIndx = getOsdSelection();
						spinOnScreenDisplay.setSelection(osdItemIndx);
						spinOnScreenDisplay.setEnabled(true);
					} else {
						spinOnScreenDisplay.setEnabled(false);
						
						log_err(curCmd+"failed");
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else if(curCmd == "setVideo") {
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else if(curCmd == "setLed") {
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}else if(curCmd == "setNightVision") {
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else if(curCmd == "setOsd") {
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else {
					log_err("not my cmd:"+curCmd);
				}
			}break;
			// Code 0xc means the command failed, and it disables that command's spinners for both
			// get and set, so a failed set also locks the control. For an unknown command, break
			// skips the END state and the toast.
			case 0xc:
			{
				if(curCmd == "getVideo") {
					spinHorizontalVideoFlip.setEnabled(false);
					spinVerticalVideoFlip.setEnabled(false);
					spinEnvironment.setEnabled(false);
				} else if(curCmd == "getLed") {
					spinPowerLED.setEnabled(false);
				} else if(curCmd == "getNightVision") {
					spinInfraredLED.setEnabled(false);
				} else if(curCmd == "getOsd") {
					spinOnScreenDisplay.setEnabled(false);
				} else if(curCmd == "setVideo") {
					spinHorizontalVideoFlip.setEnabled(false);
					spinVerticalVideoFlip.setEnabled(false);
					spinEnvironment.setEnabled(false);
				} else if(curCmd == "setLed") {
					spinPowerLED.setEnabled(false);
				}else if(curCmd == "setNightVision") {
					spinInfraredLED.setEnabled(false);
				} else if(curCmd == "setOsd") {
					spinOnScreenDisplay.setEnabled(false);
				} else {
					log_err("not my cmd:"+curCmd);
					break;
				}
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				// Shows, for example, "setLed:failed!" once the worker has been released.
				toastMsg(curCmd+":failed!");
			}break;
			case DESTORY_PROGRESS_MESSAGE: {
				closeProgress();
			}break;
				
			}
        	super.handleMessage(msg);
        }
    };
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setTitle(getText(R.string.txtVideoSetting));
		// Keeps the screen on while this activity is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.cfg_video_setting);

		Bundle bundle = getIntent().getExtras();
		String uid = bundle.getString("dev_uid");
		
		// UIDs are matched case-insensitively and the first match wins.
		for (Camera camera : MainActivity.CameraList) {
			if (uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}

		for (DeviceInfo device : MainActivity.DeviceList) {
			if (uid.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}
		
		// Finishes before any views are bound when either lookup fails, so no listener or query is
		// set up.
		if(mDevice==null || mCamera==null) {
			finish();
			return ;
		}

		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		spinOnScreenDisplay = (Spinner) findViewById(R.id.spinOnScreenDisplay);
		ArrayAdapter<CharSequence> adapter_osd = ArrayAdapter.createFromResource(
				this, R.array.osd, android.R.layout.simple_spinner_item);
		adapter_osd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinOnScreenDisplay.setAdapter(adapter_osd);
		// Selection 0 only fills the spinner until the query result arrives.
		spinOnScreenDisplay.setSelection(0);
		
		spinEnvironment = (Spinner) findViewById(R.id.spinEnvironment);
		ArrayAdapter<CharSequence> adapter_env = ArrayAdapter.createFromResource(
				this, R.array.environment_mode, android.R.layout.simple_spinner_item);
		adapter_env.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinEnvironment.setAdapter(adapter_env);
		spinEnvironment.setSelection(0);
		
		spinHorizontalVideoFlip = (Spinner) findViewById(R.id.spinHorizontalVideoFlip);
		ArrayAdapter<CharSequence> adapter_switch_h = ArrayAdapter.createFromResource(
				this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter_switch_h.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinHorizontalVideoFlip.setAdapter(adapter_switch_h);
		spinHorizontalVideoFlip.setSelection(0);
		
		spinVerticalVideoFlip = (Spinner) findViewById(R.id.spinVerticalVideoFlip);
		ArrayAdapter<CharSequence> adapter_switch_v = ArrayAdapter.createFromResource(
				this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter_switch_v.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinVerticalVideoFlip.setAdapter(adapter_switch_v);
		spinVerticalVideoFlip.setSelection(0);
		
		spinPowerLED = (Spinner) findViewById(R.id.spinPowerLED);
		ArrayAdapter<CharSequence> adapter_switch_led = ArrayAdapter.createFromResource(
				this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter_switch_led.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinPowerLED.setAdapter(adapter_switch_led);
		spinPowerLED.setSelection(0);
		
		spinInfraredLED = (Spinner) findViewById(R.id.spinInfraredLED);
		ArrayAdapter<CharSequence> adapter_switch_ir = ArrayAdapter.createFromResource(
				this, R.array.on_off_auto, android.R.layout.simple_spinner_item);
		adapter_switch_ir.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinInfraredLED.setAdapter(adapter_switch_ir);
		spinInfraredLED.setSelection(0);

		spinPrimaryViewing = (Spinner) findViewById(R.id.spinPrimaryViewing);
		ArrayAdapter<CharSequence> adapter_primary_view = ArrayAdapter.createFromResource(
				this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter_primary_view.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinPrimaryViewing.setAdapter(adapter_primary_view);
		// The value comes from the stored device record, not the camera, so this spinner starts
		// enabled; any HDview above 0 shows as position 1.
		spinPrimaryViewing.setSelection(mDevice.HDview>0?1:0);
		spinPrimaryViewing.setEnabled(true);
		
		pnlPrimaryStream = (RelativeLayout) findViewById(R.id.panelPrimaryStream);
		pnlPrimaryStream.setOnClickListener(pnlPrimaryStreamOnClickListener);
		
		pnlSecondaryStream = (RelativeLayout) findViewById(R.id.panelSecondaryStream);
		pnlSecondaryStream.setOnClickListener(pnlSecondaryStreamOnClickListener);

		// Decides whether the first focus triggers queryConfig, and toasts the reason when it does
		// not.
		if(mCamera.isChannelConnected() == true){
			if(mCamera.isSupportUrlCmd(0) == false) {
				mGetConfig = false;
				
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		}else{
			mGetConfig = false;
			
			toastMsg(getText(R.string.connstus_connection_failed));
		}
        
		// Only the handler's success branch enables these spinners again, so they stay locked if
		// no query runs.
		spinHorizontalVideoFlip.setEnabled(false);
		spinVerticalVideoFlip.setEnabled(false);
		spinEnvironment.setEnabled(false);
		
		spinOnScreenDisplay.setEnabled(false);
		spinPowerLED.setEnabled(false);
		spinInfraredLED.setEnabled(false);
    }

	protected void onStart() {
		super.onStart();
	}
	
    /**
     * The query starts here rather than in onCreate, so the progress popup attaches to a window
     * already on screen. The flag is cleared first so later focus changes do not query again.
     */
    public void onWindowFocusChanged(boolean hasFocus)  {  
        super.onWindowFocusChanged(hasFocus);  

        if(mGetConfig == true) {
			mGetConfig = false;
			queryConfig();
		}
    }  
	
	@Override
	protected void onDestroy() {
		quit();
		
		super.onDestroy();
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
		}

    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Always reports RESULT_CANCELED, even after a successful OK, then closes any progress UI and
     * finishes.
     */
    private void quit() {
    	closeProgress();
    	
    	// quit current activity
		setResult(RESULT_CANCELED, new Intent());

		finish();
    }
    
    /**
     * Blocks its calling thread, so it must run on the worker: on the UI thread the handler could
     * not run and every call would time out. With retry at 100, the loop sleeps at most 100 times
     * of 100 ms, because --retry reaches 0 after the 100th sleep. After a timeout the worker moves
     * on anyway.
     */
    private void urlCmd_refresh_ui(String strCmd, boolean ret) {
    	curCmd = strCmd;
    	
    	mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
    	Message message = handler.obtainMessage();
		message.what = ret?0xb:0xc;
		handler.sendMessage(message);
		
		// wait until the UI thread has handled the result, up to about 10 seconds
    	int retry = 100;
    	do {
        	try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	} while(mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && --retry > 0);
    }
    
    /**
     * Inflates the in_progress layout and centres it over the root view. Being focusable, the
     * popup takes touches while a command runs.
     */
    private void showProgress() {
    	View viewMaskLayer = getLayoutInflater().inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(viewMaskLayer, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_video_setting), Gravity.CENTER, 0, 0);        
    }
    
    /**
     * Dismisses whatever progress UI is showing and does nothing when none is.
     */
    private void closeProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		
		if(mInProgressWindow!=null && mInProgressWindow.isShowing()) {
			mInProgressWindow.dismiss();
		}
    }
    
    /**
     * Posts the close request because the worker thread cannot dismiss the popup itself.
     */
    private void notifyDestroyProgressDlg() {
    	Message message = handler.obtainMessage();
		message.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(message);
    }

    /**
     * Fetches the sections in a fixed order: video, OSD, power LED, night vision. Each result
     * waits for the handler before the next command starts, so curCmd is not overwritten before
     * the UI reads it.
     */
    private void queryConfig() {
		if(mCamera == null) {
			return ;
		}
		showProgress();

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ret = false;

				ret = mCamera.mUrlCfg.cmd_getVideoMisc();
				urlCmd_refresh_ui("getVideo", ret);
				
				ret = mCamera.mUrlCfg.cmd_getOsd();
				urlCmd_refresh_ui("getOsd", ret);
				
				ret = mCamera.mUrlCfg.cmd_getPowerLed();
				urlCmd_refresh_ui("getLed", ret);
				
				ret = mCamera.mUrlCfg.cmd_getNightVision();
				urlCmd_refresh_ui("getNightVision", ret);
				
				notifyDestroyProgressDlg();
			}
		}).start();
	}
	
    /**
     * Saves the primary-viewing choice to the database, then sends each camera section only when
     * it is valid and differs from the spinners. After each successful set it calls
     * waitAndReconnect(2000) before the next command, and a section that was never fetched as
     * valid is skipped.
     */
    private void setConfig()
	{
		if(mCamera == null) {
			return ;
		}
		showProgress();

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ret = false;
				
				// HDview is compared with the spinner position, so it is stored as 0 or 1.
				if(mDevice.HDview != spinPrimaryViewing.getSelectedItemPosition()) {
					mDevice.HDview = spinPrimaryViewing.getSelectedItemPosition();
					DatabaseManager dbManager = new DatabaseManager(CfgVideoSettingActivity.this);
					dbManager.updateHdviewingByUID(mDevice.UID, mDevice.HDview);
				}

				if(mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid == true) {
					boolean sameFlipH = mCamera.mUrlCfg.CameraCfg.VideoMisc.flipH.equalsIgnoreCase((spinHorizontalVideoFlip.getSelectedItemPosition()==0)?"off":"on");
					boolean sameFlipV = mCamera.mUrlCfg.CameraCfg.VideoMisc.flipV.equalsIgnoreCase((spinVerticalVideoFlip.getSelectedItemPosition()==0)?"off":"on");
					boolean sameEnvFreq = (mCamera.mUrlCfg.CameraCfg.VideoMisc.envFreq == (spinEnvironment.getSelectedItemPosition()==0?50:60));
					
					// One command sends the whole section, so all three values are written
					// whenever any one of them differs.
					if(sameFlipH!=true || sameFlipV!=true || sameEnvFreq!=true) {
						mCamera.mUrlCfg.CameraCfg.VideoMisc.flipH = (spinHorizontalVideoFlip.getSelectedItemPosition()==0)?"off":"on";
						mCamera.mUrlCfg.CameraCfg.VideoMisc.flipV = (spinVerticalVideoFlip.getSelectedItemPosition()==0)?"off":"on";
						mCamera.mUrlCfg.CameraCfg.VideoMisc.envFreq = spinEnvironment.getSelectedItemPosition()==0?50:60;
						
						ret = mCamera.mUrlCfg.cmd_setVideoMisc();
						if(ret == true) {
							mCamera.waitAndReconnect(2000);
						}
						
						urlCmd_refresh_ui("setVideo", ret);
					}
				}
				
				// The change test uses osdItemIndx rather than the raw OSD fields, because several
				// field combinations decode to the same position.
				if(mCamera.mUrlCfg.CameraCfg.Osd.isValid == true && osdItemIndx!=spinOnScreenDisplay.getSelectedItemPosition()) {
					setOsdParam();
					
					ret = mCamera.mUrlCfg.cmd_setOsd();
					if(ret == true) {
						mCamera.waitAndReconnect(2000);
					}
					urlCmd_refresh_ui("setOsd", ret);
				}

				if(mCamera.mUrlCfg.CameraCfg.PowerLed.isValid == true && mCamera.mUrlCfg.CameraCfg.PowerLed.led_on!=spinPowerLED.getSelectedItemPosition()) {
					mCamera.mUrlCfg.CameraCfg.PowerLed.led_on = spinPowerLED.getSelectedItemPosition();
					
					ret = mCamera.mUrlCfg.cmd_setPowerLed();
					if(ret == true) {
						mCamera.waitAndReconnect(2000);
					}
					urlCmd_refresh_ui("setLed", ret);
				}
				
				if(mCamera.mUrlCfg.CameraCfg.NightVision.isValid == true && mCamera.mUrlCfg.CameraCfg.NightVision.irLed!=spinInfraredLED.getSelectedItemPosition()) {
					mCamera.mUrlCfg.CameraCfg.NightVision.irLed = spinInfraredLED.getSelectedItemPosition();
					
					ret = mCamera.mUrlCfg.cmd_setNightVision();
					if(ret == true) {
						mCamera.waitAndReconnect(2000);
					}
					urlCmd_refresh_ui("setNightVision", ret);
				}
				
				notifyDestroyProgressDlg();
			}
		}).start();
	}

	/**
	 * Decodes the OSD fields into a spinner position. enable 0 gives 0. If enabled, time and name
	 * both on give 3, time only gives 1, and name only gives 2. Enabled with both off also gives
	 * 0, so for example enable=1, timeOn=0, nameOn=0 shows as position 0.
	 */
	private int getOsdSelection() {
		int ret = 0;
		
		if(mCamera.mUrlCfg.CameraCfg.Osd.enable == 0) {
			ret = 0;
		} else if(mCamera.mUrlCfg.CameraCfg.Osd.timeOn!=0 && mCamera.mUrlCfg.CameraCfg.Osd.nameOn!=0) {
			ret = 3;
		} else if(mCamera.mUrlCfg.CameraCfg.Osd.timeOn != 0) {
			ret = 1;
		} else if(mCamera.mUrlCfg.CameraCfg.Osd.nameOn != 0) {
			ret = 2;
		}
		
		return ret;
	}
	
	/**
	 * Inverse of getOsdSelection. Position 0 sets only enable=0 and leaves timeOn and nameOn as
	 * they were. Positions 1 to 3 set enable=1 with the matching flags. It returns true on every
	 * path.
	 */
	private boolean setOsdParam() {
		boolean ret = true;
		
		int selectItem = spinOnScreenDisplay.getSelectedItemPosition();
		
		if(selectItem == 0) {
			mCamera.mUrlCfg.CameraCfg.Osd.enable = 0;
		} else {
			mCamera.mUrlCfg.CameraCfg.Osd.enable = 1;
			
			if(selectItem == 1) {
				mCamera.mUrlCfg.CameraCfg.Osd.timeOn = 1;
				mCamera.mUrlCfg.CameraCfg.Osd.nameOn = 0;
			} else if(selectItem == 2) {
				mCamera.mUrlCfg.CameraCfg.Osd.nameOn = 1;
				mCamera.mUrlCfg.CameraCfg.Osd.timeOn = 0;
			} else if(selectItem == 3) {
				mCamera.mUrlCfg.CameraCfg.Osd.timeOn = 1;
				mCamera.mUrlCfg.CameraCfg.Osd.nameOn = 1;
			}
		}
		
		return ret;
	}
	
}

/*
 * Runs a voice screen for one camera, picked by the UID in the launching intent's extras and
 * looked up in MainActivity's shared CameraList and DeviceList. onCreate registers this activity
 * as the camera's IOTC listener, starts the show and listening, and runs a Chronometer that shows
 * how long the voice link has been up. Camera callbacks and worker threads reach the UI only by
 * posting Messages to one Handler, whose what code picks a status text, a light-command result,
 * closing a progress popup, or the final finish. Camera calls that may block run on new threads. A
 * light command's worker then polls the volatile mUrlCmdUpdateUIStat until the handler marks the
 * result handled or about 10 s pass.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

public class AudioActivity extends Activity implements IRegisterIOTCListener{
	
	/**
	 * Read once in onCreate to check the STREAM_MUSIC volume.
	 */
	public AudioManager audioManager;
	/**
	 * Falls back to 100 when the stream reports a maximum of 0.
	 */
	public int maxDeviceVolume;
	public int curDeviceVolume;
	/**
	 * Dimmed popup shown while quitting; the HANDLE_MESSAGE_QUIT case dismisses it and sets it
	 * back to null.
	 */
	public PopupWindow mProgressWindow;
	
	private Button btnClose, btnSound, btnMic, btnLight, btnMusic;
	
	private TextView txtCameraName, txtUID;
	private ImageView ivPic;
	private Chronometer timer;
	
	/**
	 * Mirrors the last light state the handler applied; the light button asks the camera for the
	 * opposite of this value.
	 */
	private boolean lightOn = true;
	private boolean musicOn = true;
	private boolean micOn;
	
	/**
	 * Starts true, so onCreate starts listening at once; the sound button flips it on each finger
	 * lift.
	 */
	private boolean mIsListening = true;
	/**
	 * Starts false, so onCreate does not start speaking and the mic icon starts as mic_off.
	 */
	private boolean mIsSpeaking = false;
	
	/**
	 * Reset on every tick while voice is down, so the elapsed time counts from the first tick at
	 * which the link was seen up.
	 */
	private long startTime;
	
	/**
	 * Set to 0 in onCreate; frame and channel callbacks for other channels are ignored.
	 */
	private int mSelectedChannel;
	private Camera mCamera = null;
	private DeviceInfo mDevice= null;
	
	/**
	 * Empty until onCreate reads the extras; it prefixes every log_err line.
	 */
	private String mDevUID = "";					
	private String mDevNickname;
	
	private Toast mToast = null;
    /**
     * Handler code that closes mInProgressWindow, posted by notifyDestroyProgressDlg.
     */
    public static final int DESTORY_PROGRESS_MESSAGE = 0x100003; 
	/**
	 * Handler code posted by notifyQuit once the camera has been stopped.
	 */
	private static final int HANDLE_MESSAGE_QUIT  = 0x100002;
	
	//for url cmd refresh	
	private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Name of the URL command whose result was last posted; the success and failure cases match it
	 * against "setLightStatus" and "getLightStatus".
	 */
	private String curCmd = new String();    						
	/**
	 * START means a result was posted but not yet applied, and END means it was applied;
	 * urlCmd_refresh_ui polls on this pair.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END   = 0xA5A5;
	
	/**
	 * Popup shown while a light command runs; showProgress replaces it on each call.
	 */
	public PopupWindow mInProgressWindow;
	
	/**
	 * Writes to standard error with the class name and device UID as a prefix.
	 */
	private void log_err (String msg){
		System.err.println(""+"AudioActivity"+"[mDevUID-"+mDevUID+"]:"+msg);
	}
	  
	/**
	 * Empty body, so the lifecycle trace calls produce no output.
	 */
	private void log_info(String msg) {
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the text on screen instead of queueing behind
	 * the last one.
	 */
	private void toastMsg(CharSequence cs) {				
		if(mToast != null)
			mToast.setText(cs); 
		else
			mToast = Toast.makeText(AudioActivity.this, cs, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
	
	/**
	 * Formats a duration as HH:MM:SS. Example: 3,723,000 ms gives hour 1, leaving 123,000; min 2,
	 * leaving 3,000; sec 3, giving "01:02:03".
	 */
	private String milisec2String (long milisec) {
		String ret = "";
		long hour = 0;
		long min = 0;
		long sec = 0;
		
		// 100 hours or more cannot fit in two hour digits, so the result is capped.
		if (milisec >= 100 *60 *60 * 1000) {
			ret = "99:59:59";
		}else {		
			hour = milisec / (3600 * 1000);
			ret = "0" + hour;
			// Prepending "0" and keeping the last two characters pads one digit to two: 7 becomes
			// "07", while 12 gives "012" and then "12".
			ret = ret.substring(ret.length() - 2, ret.length());
			milisec -= hour * 3600 *1000;
			
			min = milisec / (60 *1000);
			String strMin = "0" + min;
			strMin = strMin.substring(strMin.length() - 2, strMin.length());
			ret += ":" + strMin;
			milisec -= min * 60 * 1000;
			
			sec = milisec / (1000);
			String strSec = "0" + sec;
			strSec = strSec.substring(strSec.length() - 2, strSec.length());
			ret += ":" + strSec;	
		}
	
		return ret;
	}
	
	/**
	 * Reads the device from the extras, wires the views, starts the camera stream and audio, and
	 * starts the connection timer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log_info("onCreate");

		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 保持屏幕常亮，设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				 			 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(R.layout.audio_screen);
		
	    // 获取设备UID
		Intent in = getIntent();
		Bundle extras = in.getExtras();
		mDevUID = extras.getString("dev_uid");
		mSelectedChannel = 0;					
		mDevNickname = extras.getString("dev_nickname");
		
		// Case-insensitive match, and the first match in each list wins.
		for(Camera camera : MainActivity.CameraList){
			if(mDevUID.equalsIgnoreCase(camera.getUID())){
				mCamera = camera;
				break;
			}
		}
				
		for(DeviceInfo device : MainActivity.DeviceList){
			if(mDevUID.equalsIgnoreCase(device.UID)){
				mDevice = device;
				break;
			}
		}
		

		// Finishing here, before any listener is registered, means onDestroy sees isFinishing()
		// true and makes no camera calls.
		if(mDevice == null || mCamera == null){
			
			finish();
			return;
		}
		
		// 配置控件和事件
		ivPic = (ImageView) findViewById(R.id.ivPic);
		// A non-null result from updSnapshot is taken to mean mDevice.Snapshot holds a picture to
		// show; otherwise a placeholder drawable is used.
		if(mDevice.updSnapshot(2) != null){
			ivPic.setImageBitmap(mDevice.Snapshot);
		}else{
			ivPic.setImageResource(R.drawable.no_snapshot);
		}
		
		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(btnCloseOnClickListener);
		
		btnSound = (Button) findViewById(R.id.btnSound);
		btnSound.setOnTouchListener(btnSoundOnTouchListener);
		
		btnMic = (Button) findViewById(R.id.btnMic);
		// The mic, light and music buttons are hidden, so only the close and sound buttons can be
		// used on this screen.
		btnMic.setVisibility(View.GONE);
		
		btnLight = (Button) findViewById(R.id.btnLight);
		btnLight.setOnClickListener(btnLightOnClickListener);
		btnLight.setVisibility(View.GONE);
		
		btnMusic = (Button) findViewById(R.id.btnMusic);
		btnMusic.setOnTouchListener(btnMusicOnTouchListener);
		btnMusic.setVisibility(View.GONE);
		
		txtCameraName = (TextView) findViewById(R.id.txtCameraName);
		txtCameraName.setText(mDevNickname);
		txtUID = (TextView) findViewById(R.id.txtUID);
		txtUID.setText("(UID: " + mDevUID + ")");
		
		if(mCamera != null) {
			// Registering before startShow lets this activity get the session and channel state
			// callbacks that follow the start.
			mCamera.registerIOTCListener(this);			
			mCamera.startShow();
			if (mIsListening)
				mCamera.startListening();
			if (mIsSpeaking)
				mCamera.startSpeaking();
			// Init the microphone control button
			btnMic.setBackgroundResource(mIsSpeaking ? R.drawable.mic_on : R.drawable.mic_off);	
		}else {
			log_err("onCreate,no such camera");			
		}
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxDeviceVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Keeps a later volume ratio from dividing by zero.
		if (maxDeviceVolume == 0) {
			maxDeviceVolume = 100;
		}
		
		curDeviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Only the icon shows muted; mIsListening stays true and listening is still started above.
		if (curDeviceVolume == 0) {
			btnSound.setBackgroundResource(R.drawable.sound_off);
		}
		
		// 获得连线用时
		timer = (Chronometer) findViewById(R.id.timer);
		// Shown until the first tick replaces it.
		timer.setText(getText(R.string.connstus_connecting).toString());

		// Chronometer ticks about once a second, and this listener overwrites its text each time.
		// Example: 65 s after isVoiceConnect first returns true, the text reads "00:01:05".
		timer.setOnChronometerTickListener(new OnChronometerTickListener() {
 			public void onChronometerTick(Chronometer cArg) {
				if (isVoiceConnect() == false) {
 					startTime = System.currentTimeMillis();
					timer.setText(getText(R.string.connstus_connecting).toString());
				} else {
					long t = System.currentTimeMillis();
					long time = t - startTime;
					cArg.setText(milisec2String(time));
				}
			}
		});
		startTime = System.currentTimeMillis();
		timer.start();

	}
	
	/**
	 * Voice counts as up only when the channel is connected and the RDT index for channel 0 is
	 * non-negative; a negative index is read as not open.
	 */
	boolean isVoiceConnect(){
		  return mCamera.isChannelConnected() 
				  && (mCamera.getRdtIdx(0) >=0 );
	}
	
	/**
	 * Like isVoiceConnect, but checks the RDT control channel index for channel 0.
	 */
	boolean isConfigConnect(){
		  return mCamera.isChannelConnected() 
				  && (mCamera.getRdtCtrlChIdx(0) >=0 );
	}
	
	
	
	@Override 
	protected void onStart() { 
		log_info("onStart");
		super.onStart(); 
	}
	
	@Override 
	protected void onStop() { 
		log_info("onStop"); 
		super.onStop(); 
	} 
	
	@Override 
	protected void onDestroy() { 
		log_info("onDestroy");
		// Destroyed without quit() (e.g. rotation), the screen stops what onCreate started.
		if (!isFinishing() && mCamera != null) {
			mCamera.unregisterIOTCListener(this);
			if (mIsListening)
				mCamera.stopListening();
			if (mIsSpeaking)
				mCamera.stopSpeaking();
			mCamera.stopShow();
		}
		super.onDestroy();		
	} 
	
	@Override
	protected void onPause() {
		super.onPause();
		log_info("onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		log_info("onResume");
	}
	

	
	/**
	 * Shows a focusable, centred popup over layout_audio_screen. It stays until closeProgress runs
	 * for a DESTORY_PROGRESS_MESSAGE.
	 */
	private void showProgress () {		
		final View v;	
		
		v = getLayoutInflater().inflate(R.layout.in_progress, null);

		mInProgressWindow = new  PopupWindow(v, 
                                           LayoutParams.WRAP_CONTENT,
                                           LayoutParams.WRAP_CONTENT,
                                           true 
                                          );

		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);

		mInProgressWindow.showAtLocation((View) AudioActivity.this.findViewById(R.id.layout_audio_screen),
					                              Gravity.CENTER, 
					                              0, 0);      
		
	}
	
	
	private void closeProgress() {		
		
		// The null and isShowing checks make a second close message, or a close before any show,
		// do nothing.
		if( mInProgressWindow != null && mInProgressWindow.isShowing() ) {
			mInProgressWindow.dismiss();
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	private View.OnClickListener btnCloseOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			quit();
		}
	};

	/**
	 * Without an audio link, every touch event, both down and up, shows the warning. Returning
	 * false leaves the event unconsumed.
	 */
	private OnTouchListener btnSoundOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(!checkAudioConnection()){
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));					
				return false;
			}	
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				
				// On press, shows the pressed variant of the current state; the state itself
				// changes only on lift.
				btnSound.setBackgroundResource(mIsListening ? R.drawable.sound_on_down : R.drawable.sound_off_down);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
								
				mIsListening = !mIsListening;
				btnSound.setBackgroundResource(mIsListening ? R.drawable.sound_on : R.drawable.sound_off);
			
				toastMsg(getText(mIsListening ? R.string.tips_SoundOn : R.string.tips_SoundOff));
				
				// The worker reads mIsListening when it runs and calls the camera off the UI
				// thread.
				new Thread(new Runnable() {
					public void run() {
						if (mIsListening)
							mCamera.startListening();
						else
							mCamera.stopListening();
					}
				}).start();
			}
			return false;
		}
	};

	/**
	 * Push-to-talk: press stops listening (if enabled) and starts speaking; lift stops speaking
	 * and resumes listening. The sound icon shows off while talking, but mIsListening is left
	 * unchanged.
	 */
	private OnTouchListener btnMicOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(!checkAudioConnection()){
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));					
				return false;
			}				
			if (event.getAction() == MotionEvent.ACTION_DOWN) {			
				mIsSpeaking = true;			
				btnMic.setBackgroundResource(R.drawable.mic_on);
				if (mIsListening) {
					btnSound.setBackgroundResource(R.drawable.sound_off);
				}
				toastMsg(getText(R.string.tips_MicOn));
							
				new Thread(new Runnable() {
					public void run() {
						if (mIsListening)
							mCamera.stopListening();
						mCamera.startSpeaking();
					}
				}).start();						
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mIsSpeaking = false;
				btnMic.setBackgroundResource(R.drawable.mic_off);
				if (mIsListening) {
					btnSound.setBackgroundResource(R.drawable.sound_on);
				}
				toastMsg(getText(R.string.tips_MicOff));
				new Thread(new Runnable() {
					public void run() {
						new Thread(new Runnable() {
							public void run() {
								// Speaking is stopped before listening resumes, the reverse of the
								// press order.
								mCamera.stopSpeaking();
								if (mIsListening) {
									mCamera.startListening();
								}
							}
						}).start();
					}
				}).start();

			}
			return false;
		}
	};
	
	/**
	 * Toggle version of the mic control; it changes speaking only and leaves listening alone.
	 */
	private View.OnClickListener btnMicOnClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			if(!checkAudioConnection()){
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));					
				return;
			}			
			mIsSpeaking = !mIsSpeaking;

			btnMic.setBackgroundResource(mIsSpeaking ? R.drawable.mic_on : R.drawable.mic_off);
			toastMsg(getText(mIsSpeaking ? R.string.tips_MicOn : R.string.tips_MicOff));
			new Thread(new Runnable() {
				public void run() {
					if (mIsSpeaking) {
						mCamera.startSpeaking();
					}
					else{
						mCamera.stopSpeaking();
					}
				}
			}).start();
		
		}
	};
	
	private View.OnClickListener btnLightOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Only the channel connection is checked here, not the RDT indexes that
			// checkAudioConnection also needs.
			if(!mCamera.isChannelConnected()){
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));					
				return;
			}			
			showProgress();		
			new Thread(new Runnable() {
				public void run() {
					mCamera.mUrlCfg.CameraCfg.LightStatus.isValid = true;
					mCamera.mUrlCfg.CameraCfg.LightStatus.status = lightOn ? 1 : 0;
					// XOR with 1 flips the requested state: lightOn true gives 1 ^ 1 = 0, asking
					// for the light off.
					mCamera.mUrlCfg.CameraCfg.LightStatus.status ^= 1;	
										
					boolean cmdSuc = mCamera.mUrlCfg.cmd_setLightStatus();				
					// Blocks this worker until the handler has applied the result or the wait
					// times out, so the progress popup closes after the icon is updated.
					urlCmd_refresh_ui("setLightStatus", cmdSuc);
					notifyDestroyProgressDlg();		 			
				}
			}).start();
		
		}
	};
	
	/**
	 * Toggles only the local flag, icon and toast; no camera call is made.
	 */
	private OnTouchListener btnMusicOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(!checkAudioConnection()){
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));					
				return false;
			}			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				
				btnMusic.setBackgroundResource(musicOn ? R.drawable.music_on_down : R.drawable.music_off_down);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
								
				musicOn = !musicOn;
				btnMusic.setBackgroundResource(musicOn ? R.drawable.music_on : R.drawable.music_off);
			
				toastMsg(getText(musicOn ? R.string.tips_MusicOn : R.string.tips_MusicOff));
			}							
			return false;
		}
	};
		
	/**
	 * Shows the quit popup and dims the activity window to alpha 0.3; the dismiss listener sets
	 * alpha back to 1.
	 */
	private void showQuitProgress () {
		final View v;	
		
		v = getLayoutInflater().inflate(R.layout.in_progress, null);

		mProgressWindow = new  PopupWindow(v, 
                                           LayoutParams.WRAP_CONTENT,
                                           LayoutParams.WRAP_CONTENT,
                                           true 
                                          );

		mProgressWindow.setTouchable(true);
		mProgressWindow.setOutsideTouchable(true);
		mProgressWindow.setFocusable(true);

		mProgressWindow.showAtLocation((View) AudioActivity.this.findViewById(R.id.layout_audio_screen),
					                              Gravity.CENTER, 
					                              0, 0);
		
		mProgressWindow.setOnDismissListener(new OnDismissListener() {
			    public void onDismiss() {
			    	WindowManager.LayoutParams params = getWindow().getAttributes();
			    	params.alpha = 1f;
			    	getWindow().setAttributes(params);
			    }
			});
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.3f;
		params.dimAmount = 0.3f;
		getWindow().setAttributes(params);
	}
	
	/**
	 * Posting the message makes the popup dismissal and finish() run on the handler's thread, not
	 * on the quit worker.
	 */
	private void notifyQuit() {									
		Message msg = handler.obtainMessage();	
		msg.what = HANDLE_MESSAGE_QUIT;
		handler.sendMessage(msg);	
	}
	
	/**
	 * Stops listening, then speaking, then the show, on a worker thread, and posts
	 * HANDLE_MESSAGE_QUIT when done. Unregistering first stops more status callbacks from reaching
	 * the handler during shutdown.
	 */
	private void quit(){
		mCamera.unregisterIOTCListener(this);
		if(mCamera != null) {
			
			showQuitProgress();		
			new Thread(new Runnable() {
				public void run() {						
					if (mIsListening)
						mCamera.stopListening();
					if (mIsSpeaking)
						mCamera.stopSpeaking();		
				
					mCamera.stopShow();
					
					notifyQuit();		
				}
			}).start();
			
			
		}else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:{
				// quit() shuts down and finishes on its own, so the default back handling is skipped.
				quit();				
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// Camera callback after updated a new frame
	@Override
	public void receiveFrameData(Camera camera, int avChannel, final Bitmap bmp) {
		if (mCamera == camera && avChannel == mSelectedChannel) {
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm) {
		
		// The message's what is left at obtainMessage's 0, so it goes through the same switch as
		// connection codes.
		if (mCamera == camera && avChannel == mSelectedChannel) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			Message msg = handler.obtainMessage();	
			msg.setData(bundle);			
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
		// The result code becomes msg.what, so connection state constants select their status text
		// in the handler.
		if(mCamera == camera && avChannel == mSelectedChannel) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);

			Message msg = handler.obtainMessage();	
			msg.what = resultCode;
			msg.setData(bundle);			
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// Session results are not tied to a channel, so only the camera is matched.
		if(mCamera == camera) {
			Bundle bundle = new Bundle();
			Message msg = handler.obtainMessage();	
			msg.what = resultCode;
			msg.setData(bundle);			
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

		if(mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			bundle.putByteArray("data", data);
			
			Message msg = handler.obtainMessage();
			// The control message type becomes msg.what and goes through the same switch as
			// connection codes.
			msg.what = avIOCtrlMsgType; 
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the UI
	 * looper, where view updates are allowed.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			
			String strStatus = "";
			
			switch(msg.what) {
				
				case Camera.CONNECTION_STATE_CONNECTING: {
					strStatus = getText(R.string.connstus_connecting).toString();
					timer.setText(strStatus);
					break;
				}
				case Camera.CONNECTION_STATE_CONNECTED: {
					strStatus = getText(R.string.connstus_connected).toString();
					timer.setText(strStatus);
					break;
				}
				
				case Camera.CONNECTION_STATE_DISCONNECTED: {
					strStatus = getText(R.string.connstus_disconnect).toString();
					timer.setText(strStatus);
					break;
				}
				case 4: {	// unknown device
					strStatus = getText(R.string.connstus_unknown_device).toString();
					timer.setText(strStatus);
					break;
				}
				case 5: {	// wrong password
					strStatus = getText(R.string.connstus_wrong_password).toString();
					timer.setText(strStatus);
					break;
				}
				case Camera.CONNECTION_STATE_CONNECT_FAILED: {

					strStatus = getText(R.string.connstus_connection_failed).toString();
					timer.setText(strStatus);

					break;
				}
				case Camera.CONNECTION_STATE_NETWORK_UNREACHABLE: {
					strStatus = getText(R.string.connstus_network_unreachable).toString();
					timer.setText(strStatus);
					break;
				}
				case HANDLE_MESSAGE_QUIT: {
					// Returns without calling super.handleMessage, since the activity is
					// finishing.
					if (mProgressWindow != null && mProgressWindow.isShowing()) {
						mProgressWindow.dismiss();						
						mProgressWindow = null;
					}
					
					finish();
					return;
				}
				case 11:{	// url command succeeded
					// A set result updates the icon for both states. A get result updates it only
					// when the light reads on.
					if(curCmd == "setLightStatus") {
						if(mCamera.mUrlCfg.CameraCfg.LightStatus.isValid){
							if(mCamera.mUrlCfg.CameraCfg.LightStatus.status ==1){
								btnLight.setBackgroundResource(R.drawable.light_on);
								lightOn = true;															
							}
							else {
								btnLight.setBackgroundResource(R.drawable.light_off);
								lightOn = false;
							}														
						}		
					}			
					else if(curCmd == "getLightStatus") {
						if(mCamera.mUrlCfg.CameraCfg.LightStatus.isValid){
							if(mCamera.mUrlCfg.CameraCfg.LightStatus.status ==1){
								btnLight.setBackgroundResource(R.drawable.light_on);
								lightOn = true;															
							}							
						}		
					}
					else {
						// For an unknown command the state stays START, so the waiting worker
						// keeps polling until its timeout.
						log_err("not my cmd:" +  curCmd);
						break;
					}											
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;						
					break;
				}
				case 12: {	// url command failed
					// On failure, lightOn and the icon stay as they were; only a toast reports it.
					if(curCmd == "setLightStatus" || curCmd == "getLightStatus"){
						toastMsg(curCmd +":failed!");
						
						mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					}
					else {
						log_err("not my cmd:" +  curCmd);
					}			
					break;
				}
				case DESTORY_PROGRESS_MESSAGE:{										
					closeProgress();
					break;
				}				
				default: {
					// Any code not listed above, such as IOCtrl types or frame info, resets the
					// status text from a fresh checkAudioConnection result.
					strStatus = checkAudioConnection() ? getText(R.string.connstus_connected).toString() : getText(R.string.connstus_connection_failed).toString();
					timer.setText(strStatus);
				}
			}					
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Looser than isVoiceConnect: after the channel check, either the RDT index or the RDT P2D
	 * channel index for channel 0 being non-negative counts as a link.
	 */
	private boolean checkAudioConnection(){
		if( !mCamera.isChannelConnected()){
			return false;
		}

		return  (mCamera.getRdtIdx(0) >=0 ||  mCamera.getRDTP2DChIdx(0) >=0 );
	}	

	@Override
	public void receiveSnapshot(Camera camera, int i, Bitmap bitmap) {
	
		
	}	
	
	/**
	 * Returns 0 at once; the worker waits 10 s, then reads the light status and posts it like a
	 * set result.
	 */
	public int queryConfig() {		
		
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
													
							Thread.sleep(10000);				
						} catch (InterruptedException e) {					
							e.printStackTrace();
						}							
								
						boolean cmdSuc = mCamera.mUrlCfg.cmd_getLightStatus();
													
						urlCmd_refresh_ui("getLightStatus", cmdSuc);
					}							
			}).start();
			
		return 0;
	}
	
	/**
	 * Runs on a worker thread. curCmd and START are set before the post so the handler sees them
	 * when it runs.
	 */
	private void urlCmd_refresh_ui(String cmd, boolean cmdSuc) {

		curCmd = cmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		
		// 11: success, 12: failure
		int wParam = -1;
		if(cmdSuc)
			wParam = 11;
		else
			wParam = 12;
		
		if(wParam == 11 || wParam == 12){
			Message msg = handler.obtainMessage();
			msg.what = wParam;
			
			handler.sendMessage(msg);
			
			// wait up to about 10 s for the UI thread to handle the result
			int time_out_count = 100;
			
			// At most 100 sleeps of 100 ms: the count drops 100, 99, … and the loop stops when
			// --time_out_count hits 0 or the handler sets END, about 10 s in all.
			while(true){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
									
				if(mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && --time_out_count > 0){
					
				}
				else{
					break;
				}
			}
		}				
	}
	
	/**
	 * Posts the close so the popup is dismissed on the UI thread, after the light result has been
	 * applied.
	 */
	private void notifyDestroyProgressDlg() {						
		Message msg = handler.obtainMessage();	
				
		msg.what = DESTORY_PROGRESS_MESSAGE;	
		handler.sendMessage(msg);	
	}
}

/*
 * Shows the live stream of one camera, chosen by the "dev_uid" extra from MainActivity's shared
 * lists, under a control panel for snapshot, recording, two-way audio, light and music. Button
 * handlers and the camera's listener callbacks run slow camera calls on worker threads and hand
 * results to the UI thread through one Handler, keyed by message code. Light and music commands go
 * through urlCmd_refresh_ui, which posts a success or failure code and then blocks its worker
 * until the handler sets mUrlCmdUpdateUIStat back to END or about ten seconds pass. The panel
 * hides five seconds after the last interaction unless a clip is recording, and touches bring it
 * back. Quitting saves a thumbnail, stops the streams on a worker thread and then finishes with
 * the device UID as result.
 */
package com.lannovia.Delavalfmcip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with the camera in onCreate; every callback first drops events from any other Camera
 * object, then forwards what it keeps to handler as a message code.
 */
public class VideoScreenActivity extends Activity implements IRegisterIOTCListener{
	
	/**
	 * onActivityResult matches this code to restart video and audio when that request returns.
	 */
	private static final int REQUEST_CODE_CAMERA_VIEW 		= 	1;

	/**
	 * These internal codes sit far above the small codes 4, 5, 11 and 12 that share the same
	 * switch in handler, so they don't collide with them.
	 */
	public static final int HIDE_CONTROL_PANEL_MESSAGE		=	0x100002;
	/**
	 * Milliseconds: the panel hides 5 s after startControlPanelTimer(true).
	 */
	public static final int AUTO_HIDE_CONTROL_PANEL_TIME	=	5000;	/*	设置显示时长	*/
	public static final int DESTORY_PROGRESS_MESSAGE		=	0x100001;
	private static final int HANDLE_MESSAGE_QUIT			=	0x100003;
	private static final int HANDLE_MESSAGE_POP_DISMISS		=	0x100004;
	
	/**
	 * The two states of mUrlCmdUpdateUIStat: START while a worker waits for the handler, END once
	 * the handler has applied the result.
	 */
	public static final int URL_CMD_UPDATE_UI_START			=	0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END			=	0xA5A5;
	
	/**
	 * Panel states; setControlPanelStat maps any value outside 0..2 to MAIN.
	 */
	public static final int CONTROL_PANEL_MAIN				=			0;
	public static final int CONTROL_PANEL_RECORD			=			1;
	public static final int CONTROL_PANEL_SNAPSHOT			=			2;
	
	//	button
	private Button 			btnClose;
	private Button 			btnRecord;
	private Button 			btnSnapshot;
	private Button			btnMicrophone;
	private Button			btnLight;
	private Button			btnMusic;
	private Button			btnSound;
	
	private Button 			btnVideoView;
	private Button 			btnRecordControl;
	
	//	text
	private TextView		tvConnStat;
	private TextView		tvTemp;
	/**
	 * Suffix appended to the temperature number in tvTemp.
	 */
	private final String	tempMark			=	"tempMark";
	
	//	image
	private ImageView		ivComfort;
	
	//	layout
	private FrameLayout  	panelControl;
	private LinearLayout 	panelControlMain;
	private LinearLayout	panelControlRecord;
	private LinearLayout 	panelBack;
	private LinearLayout 	panelMonitor;
	
	ArrayAdapter<String> adapter;
	/**
	 * True while a clip records; it stops the panel from auto-hiding and makes returnToMainView
	 * and quit stop the recording.
	 */
	private boolean 		recordOn 						=		false;
	/**
	 * lightOn and musicOn mirror the last state the camera reported; the click handlers request
	 * the opposite state.
	 */
	private boolean			lightOn							=		false;
	private boolean			musicOn							=		false;
	
	/**
	 * Set only after startRecord succeeds; the stop branch rebuilds the .mov path from it, so it
	 * must match the name used at start.
	 */
	private String 			recStartStamp;
	
	private int				mCtrlPnlStat					=		CONTROL_PANEL_MAIN;
	/**
	 * The pending auto-hide task; each startControlPanelTimer call cancels it before scheduling a
	 * new one.
	 */
	public TimerTask 		ctrlPnlTimerTask				=		null;
	public boolean	 		ctrlPnlVisible					=		false;	
	
	private Monitor   		monitor							=		null;
	private Camera 			mCamera							=		null;
	private DeviceInfo		mDevice							=		null;
	
	private String			mDevUID;
	private int				mSelectedChannel;
	/**
	 * Replaced by the "stream_name" extra in onCreate; a name starting with "/disk/rtsp/" turns
	 * off talk, light, music and the config queries.
	 */
	private String			mStreamName						=		"/live/1/h264.sdp";
	private String 			curCmd;
	/**
	 * Volatile because a worker thread polls it in urlCmd_refresh_ui while the UI thread sets it
	 * to END.
	 */
	private volatile int 			mUrlCmdUpdateUIStat				=		URL_CMD_UPDATE_UI_END;
	
	
	/**
	 * Listening starts on by default, so camera audio plays as soon as video starts; speaking
	 * starts off.
	 */
	private boolean			mIsListening					=		true;
	private boolean			mIsSpeaking						=		false;
	private Toast			mToast							=		null;
	public TimerTask		popWindowTimerTask				=		null;
	/**
	 * One-shot flag: onWindowFocusChanged fetches the camera features only while it is still true.
	 */
	private boolean			mGetConfig						=		true;
	
	/**
	 * Plays the shutter sound after a snapshot is saved; released in quit.
	 */
	private MediaPlayer 		player				= null;//拍照声音的时候使用
	
	public  PopupWindow			mInProgressWindow;
	public  PopupWindow			mProgressWindow;
	private PopupWindow 		mPopupWindow;
	private ProgressDialog 		progressDialog;
	
	private long startTime;
	private Chronometer recordTime;
	
	/**
	 * Prefixes each message with the device UID; log_info below discards its input.
	 */
	private void log_err(String info){
		System.err.println("VideoScreenActivity[mDevUID-"+mDevUID+"]:"+info);
	}
	private void log_info(String info){
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the text on screen instead of queuing another
	 * toast.
	 */
	private void toastMsg(CharSequence msg){
		if(mToast!=null){
			mToast.setText(msg);
		}else{
			mToast = Toast.makeText(VideoScreenActivity.this, msg, Toast.LENGTH_SHORT);
		}
		
		mToast.show();
	}
	
	/**
	 * Splits the duration into hours, minutes and seconds and pads each to two digits by prefixing
	 * "0" and keeping the last two characters. Example: 3725000 ms gives hour 1 with 125000 left,
	 * minute 2 with 5000 left, second 5, so "01:02:05".
	 */
	private String milisec2String(long time){
		// 100 hours or more would need a third hour digit, so the display is capped.
		if(time>=100*60*60*1000){
			return "99:59:59";
		}
		
		int hour = (int)(time/(60*60*1000));
		String hour_str = ("0"+hour).substring(("0"+hour).length()-2,("0"+hour).length());
		time = time-hour*(60*60*1000);
		
		int min = (int)(time/(60*1000));
		String min_str = ("0"+min).substring(("0"+min).length()-2,("0"+min).length());
		time = time-min*(60*1000);
		
		int sec = (int)(time/1000);
		String sec_str = ("0"+sec).substring(("0"+sec).length()-2,("0"+sec).length());
		
		return hour_str +":"+ min_str +":"+ sec_str;
	}
	
	private View.OnClickListener btnCloseOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			
			// In a sub-panel the close button only goes back to the main panel; only from the main
			// panel does it quit.
			if(mCtrlPnlStat!=CONTROL_PANEL_MAIN) {
				/*	如果处于操作页面，则返回主页	*/
				
				returnToMainView();
				return;
			}
			
			quit();
		}
	};
	
	private View.OnClickListener btnRecordOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			
			// Only switches to the record panel; recording itself starts from btnRecordControl.
			setControlPanelStat(CONTROL_PANEL_RECORD);
		}
	};
	
	private View.OnClickListener btnSnapshotOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			// Snapshot needs a live channel with an RDT index; otherwise it shows a tip and does
			// nothing.
			if(!checkConnection()){
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
				return;
			}
			
			snapShot();
		}
	};
	
	/**
	 * Push-to-talk: pressing stops playback and starts talking, releasing does the reverse, with
	 * the button images swapped to match. It returns false, so the event still reaches the view.
	 */
	private View.OnTouchListener btnMicOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if(!checkConnection()){
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
				return false;
			}
			
			if(event.getAction()==event.ACTION_DOWN){
				mIsSpeaking = true;
				btnMicrophone.setBackgroundResource(R.drawable.mic_on);
				if(mIsListening)
					btnSound.setBackgroundResource(R.drawable.sound_off);
				
				showPopWindowTips(R.drawable.mic_on, 		R.string.tips_MicOn);
				// Cancels the pending auto-hide, so the panel stays up while the button is held;
				// the release branch restarts it.
				startControlPanelTimer(false);
				// Camera audio calls run on a new thread to keep the UI thread free; listening is
				// stopped before speaking starts.
				new Thread(new Runnable(){
					@Override
					public void run() {
						if(mIsListening)
							mCamera.stopListening();
						
						mCamera.startSpeaking();
					}
				}).start();
			}
			else if(event.getAction()==event.ACTION_UP){
				mIsSpeaking = false;
				btnMicrophone.setBackgroundResource(R.drawable.mic_off);
				if(mIsListening)
					btnSound.setBackgroundResource(R.drawable.sound_on);
				showPopWindowTips(R.drawable.mic_off, 		R.string.tips_MicOff);
				startControlPanelTimer(true);
				
				// On release, speaking stops before listening resumes.
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						new Thread(new Runnable() {
							@Override
							public void run() {
								mCamera.stopSpeaking();
								if(mIsListening)
									mCamera.startListening();
							}
						}).start();
					}
				}).start();
			}
			
			return false;
		}
	};
	
	private View.OnClickListener btnMicOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			if(!checkConnection()){
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
				return;
			}
			
			// Toggle variant of talk: each tap flips mIsSpeaking and starts or stops speaking on a
			// worker thread.
			mIsSpeaking=!mIsSpeaking;
			btnMicrophone.setBackgroundResource(mIsSpeaking?R.drawable.mic_on:R.drawable.mic_off);
			showPopWindowTips(mIsSpeaking?R.drawable.mic_on:R.drawable.mic_off, 		mIsSpeaking?R.string.tips_MicOn:R.string.tips_MicOff);
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					if(mIsSpeaking)
						mCamera.startSpeaking();
					else
						mCamera.stopSpeaking();
				}
			}).start();
		}
	};
	
	private View.OnClickListener btnLightOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			if(!checkConnection()){
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
				return;
			}
			
			// Needs the feature list fetched first and a nonzero elight count; otherwise a tip
			// explains why nothing happens.
			if(!mCamera.mUrlCfg.CameraCfg.SysFeature.isValid){
				toastMsg(getText(R.string.tips_camera_cfg_unclear));
				return;
			}
			else if(mCamera.mUrlCfg.CameraCfg.SysFeature.elight<=0){
				toastMsg(getText(R.string.tips_camera_has_no_elight));
				return;
			}
			
			// The progress popup closes when the worker posts DESTORY_PROGRESS_MESSAGE, after
			// urlCmd_refresh_ui has waited for the button update.
			showProgress();
			new Thread(new Runnable(){
				@Override
				public void run() {
					
					mCamera.mUrlCfg.CameraCfg.LightStatus.isValid = true;
					// Requests the opposite of the known state. Example: lightOn false gives
					// status 1, which the handler treats as on.
					mCamera.mUrlCfg.CameraCfg.LightStatus.status = lightOn?0:1;
					boolean ret = mCamera.mUrlCfg.cmd_setLightStatus();
					urlCmd_refresh_ui("setLightStatus", ret);
					
					notifyDestroyProgressDlg();
				}
			}).start();
		}
	};
	
	private View.OnClickListener btnMusicOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			if(!checkConnection()){
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
				return;
			}
			
			if(!mCamera.mUrlCfg.CameraCfg.SysFeature.isValid){
				toastMsg(getText(R.string.tips_camera_cfg_unclear));
				return;
			}
			else if(mCamera.mUrlCfg.CameraCfg.SysFeature.mp3player==0){
				toastMsg(getText(R.string.tips_camera_does_not_support_music));
				return;
			}
			
			showProgress();
			new Thread(new Runnable(){
				@Override
				public void run() {
					boolean ret;
					mCamera.mUrlCfg.CameraCfg.MusicStatus.isValid = true;
					// Example: musicOn true gives playing 0, so the stop command is sent below.
					mCamera.mUrlCfg.CameraCfg.MusicStatus.playing = musicOn?0:1;
					
					if(mCamera.mUrlCfg.CameraCfg.MusicStatus.playing!=0){
						ret = mCamera.mUrlCfg.cmd_setMusicPlay();
						urlCmd_refresh_ui("setMp3PlayerPlay", ret);
					}else{
						ret = mCamera.mUrlCfg.cmd_setMusicStop();
						urlCmd_refresh_ui("setMp3PlayerStop", ret);
					}
					
					notifyDestroyProgressDlg();
				}
			}).start();
		}
	};
	
	private View.OnTouchListener btnSoundOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if(!checkConnection()){
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
				return false;
			}
			
			if(event.getAction()==event.ACTION_DOWN){
				// Press shows the pressed image for the current state; the state itself flips only
				// on release.
				btnSound.setBackgroundResource(mIsListening?R.drawable.sound_on_down:R.drawable.sound_off_down);
			}
			else if(event.getAction()==event.ACTION_UP){
				// On release the listening flag flips, the image and tip follow it, and the camera
				// starts or stops listening on a worker thread.
				mIsListening=!mIsListening;
				btnSound.setBackgroundResource(mIsListening?R.drawable.sound_on:R.drawable.sound_off);
				showPopWindowTips(mIsListening?R.drawable.sound_on:R.drawable.sound_off, 		mIsListening?R.string.tips_SoundOn:R.string.tips_SoundOff);
				new Thread(new Runnable(){
					@Override
					public void run() {
						if(mIsListening)
							mCamera.startListening();
						else
							mCamera.stopListening();
					}
				}).start();
			}
			
			return false;
		}
	};
	
	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			/*	返回、取消住处操作页面	*/
			
			returnToMainView();
		}
	};
	
	private View.OnClickListener btnVideoViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			// The gallery reads local files, so it needs mounted external storage.
			if(!isSDCardValid()){
				toastMsg(getText(R.string.tips_no_sdcard));
				return;
			}
			
			// Video and audio stop before the gallery opens; onResume starts them again on return.
			mCamera.stopSpeaking();
			mCamera.stopListening();
			mCamera.stopShow();
			
			Bundle bundle 	= new Bundle();
			Intent intent 	= new Intent();
			
			bundle.putString("dev_uid", 	mDevice.UID);
			bundle.putString("view_acc", 	mDevice.View_Account);
			bundle.putString("view_pwd", 	mDevice.View_Password);
			bundle.putString("dev_nickname",mDevice.NickName);
			// The gallery is told to read local storage and open on photos, using the device's
			// credentials and nickname.
			bundle.putString("storage_type","local");
			bundle.putString("default_view","photo");
			intent.putExtras(bundle);
			intent.setClass(VideoScreenActivity.this, PhotoAndVideoViewActivity.class);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener btnRecordControlOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			
			// Flipped first; every failure path below flips it back, so the next tap tries to
			// start again.
			recordOn = !recordOn;
			if(recordOn){
				// The "yyyy-MM-dd HH:mm:ss" stamp names both the clip and its preview picture.
				String stamp = getTimeString();
				String clip_folder = checkCreateTargetFolder();
				if(clip_folder==null){
					toastMsg(getText(R.string.tips_create_folder_failed));
					recordOn=false;
					return;
				}
				
				// Clip path is "<folder>/<stamp>.mov"; an empty file is created first if none
				// exists.
				String clip_path = clip_folder + "/" + stamp + ".mov";
				File clip_file = new File(clip_path);
				if(!clip_file.exists()){
					try {
						clip_file.createNewFile();
					} catch (IOException e) {
						
						e.printStackTrace();
						recordOn=false;
						return;
					}
				}
				
				// A negative return means the recording did not start; the code is shown in the
				// toast.
				int ret = mCamera.startRecord(clip_path);
				if(ret<0){
					recordOn=false;
					toastMsg(getText(R.string.tips_error_start_recording) + ":" + ret);
					return;
				}
				recStartStamp = stamp;
				
				DatabaseManager dm = new DatabaseManager(VideoScreenActivity.this);
				// Adds the clip to the database; the final argument is 1 here and 0 for photo
				// snapshots.
				dm.addSnapshot(mDevUID, clip_path, stamp, "", 1);
				
				/*	取一帧图片作为视频预览图	*/
				String jpg_path = clip_path + ".jpg";
				Bitmap bm = (mCamera!=null)?mCamera.Snapshot():null;
				if(bm!=null)
					saveImage(jpg_path, bm);
				
				btnRecordControl.setBackgroundResource(R.drawable.record_stop);
				recordTime.setVisibility(View.VISIBLE);
				// Reset here so both the tick display and the stored clip length count from this
				// moment.
				startTime = System.currentTimeMillis();
				//让计时器基于startTime的时间进行计时/
				recordTime.start();
			}
			else{
				btnRecordControl.setBackgroundResource(R.drawable.record_start);
				recordTime.setVisibility(View.GONE);
				recordTime.stop();
				mCamera.stopRecord();
				
				//update database: the clip's row, stored under its .mov path, gets the clip's length
				String clip_path = checkCreateTargetFolder() + "/" + recStartStamp + ".mov";
				DatabaseManager dm = new DatabaseManager(VideoScreenActivity.this);
				// Length is measured from startTime. Example: 65000 ms elapsed is stored as
				// "00:01:05".
				dm.updateClipLen(clip_path, milisec2String(System.currentTimeMillis() - startTime));
				// The toast shows the chronometer text the tick listener last set.
				String msg = getText(R.string.tips_ok_done_recording) + " : " + recordTime.getText();
				toastMsg(msg);
			}
		}
	};
	
	private void returnToMainView(){
		// Leaving the record panel stops an active recording and resets its button and timer
		// display.
		if(recordOn){
			mCamera.stopRecord();
			recordOn=false;
			btnRecordControl.setBackgroundResource(R.drawable.record_start);
			recordTime.setVisibility(View.GONE);
			recordTime.stop();
		}
		// Shows the main panel and restarts the five-second auto-hide.
		setControlPanelVisible(true);
		setControlPanelStat(CONTROL_PANEL_MAIN);
		startControlPanelTimer(true);    
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		// This runs only once, on the first focus change, when views have been laid out. It
		// fetches the feature set on a worker thread, then hides controls the camera lacks and
		// queries the rest on the UI thread.
		if(mGetConfig){
			// Cleared before the thread starts, so later focus changes do not start another fetch.
			mGetConfig = false;
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					/*	如果在有效期内，就不重复获取，此处不考虑配置被修改的情况	*/
					if(!mCamera.mUrlCfg.CameraCfg.SysFeature.isValid)
						mCamera.mUrlCfg.cmd_getSysFeature();
					
					// Visibility changes must run on the UI thread, so the result is applied
					// there.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(mCamera.mUrlCfg.CameraCfg.SysFeature.isValid){
								if(mCamera.mUrlCfg.CameraCfg.SysFeature.elight==0)
									btnLight.setVisibility(View.GONE);
								
								if(mCamera.mUrlCfg.CameraCfg.SysFeature.mp3player==0)
									btnMusic.setVisibility(View.GONE);
							}
							
							// queryConfig reuses the feature list fetched above instead of
							// fetching it again.
							queryConfig();
						}
					});
				}
			}).start();
		}
	}
    /**
     * A focusable popup over the screen while quitting; the window dims to alpha 0.3 and its
     * dismiss listener restores alpha 1. The HANDLE_MESSAGE_QUIT case dismisses it.
     */
    private void showQuitProgress(){
        View view = getLayoutInflater().inflate(R.layout.in_progress, null);
        mProgressWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mProgressWindow.setTouchable(true);
        mProgressWindow.setOutsideTouchable(true);
        mProgressWindow.setFocusable(true);
        mProgressWindow.showAtLocation((View) findViewById(R.id.layout_video_screen),Gravity.CENTER, 0, 0);
        mProgressWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {            
            @Override
            public void onDismiss() {                
                WindowManager.LayoutParams wl = getWindow().getAttributes();
                wl.alpha = 1f;
                getWindow().setAttributes(wl);
            }
        });
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.alpha = 0.3f;
        wl.dimAmount = 0.3f;
        getWindow().setAttributes(wl);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which follows after the window
		// flags.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Keeps the screen on and makes the window fullscreen while the stream plays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    setContentView(R.layout.video_screen);
	    
	    btnClose	=	(Button)findViewById(R.id.btnClose);
	    btnClose.setOnClickListener(btnCloseOnClickListener);
	    
	    tvConnStat	=	(TextView	)	findViewById(R.id.tvConnStat);
	    tvTemp		=	(TextView	)	findViewById(R.id.tvTemp);
	    
	    tvTemp.setVisibility(View.GONE);
	    
	    ivComfort	=	(ImageView	)	findViewById(R.id.ivComfort);
	    ivComfort.setVisibility(View.GONE);
	    
	    btnRecord	=	(Button)findViewById(R.id.btnRecord);
	    btnRecord.setOnClickListener(btnRecordOnClickListener);
	    
	    btnSnapshot	=	(Button)findViewById(R.id.btnSnapshot);
	    btnSnapshot.setOnClickListener(btnSnapshotOnClickListener);
	    
	    btnMicrophone	=	(Button)findViewById(R.id.btnMicrophone);
	    // The microphone button starts hidden.
	    btnMicrophone.setVisibility(View.GONE);
	    
	    btnLight	=	(Button)findViewById(R.id.btnLight);
	    btnLight.setOnClickListener(btnLightOnClickListener);
	    
	    btnMusic	=	(Button)findViewById(R.id.btnMusic);
	    btnMusic.setOnClickListener(btnMusicOnClickListener);
	    
	    btnSound	=	(Button)findViewById(R.id.btnSound);
	    btnSound.setOnTouchListener(btnSoundOnTouchListener);
	    
	    panelControl		=	(FrameLayout)findViewById(R.id.panelControl);
	    panelMonitor		=	(LinearLayout)findViewById(R.id.panelMonitor);
	    panelMonitor.setVisibility(View.GONE);
	    
	    panelControlMain	=	(LinearLayout)findViewById(R.id.panelControlMain);
	    panelControlRecord	=	(LinearLayout)findViewById(R.id.panelControlRecord);
	    
	    btnVideoView		=	(Button)findViewById(R.id.btnVideoView);
	    btnVideoView.setOnClickListener(btnVideoViewOnClickListener);
	    
	    btnRecordControl	=	(Button)findViewById(R.id.btnRecordControl);
	    btnRecordControl.setOnClickListener(btnRecordControlOnClickListener);
	    
	    panelBack			=	(LinearLayout)findViewById(R.id.panelBack);
	    panelBack.setOnClickListener(btnBackOnClickListener);
	    
	    //显示时间模块/
	    recordTime 		= (Chronometer)findViewById(R.id.recordTime);
	    recordTime.setText("00:00:00");
		recordTime.setVisibility(View.GONE);
		// Replaces the chronometer's own text with time since startTime, so the display follows
		// startTime rather than the chronometer's base.
		recordTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			//格式化计时器显示方式的接口/
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				long time = System.currentTimeMillis();
				chronometer.setText(milisec2String(time-startTime));
			}
		});
		startTime = System.currentTimeMillis();
		
		monitor = (Monitor)findViewById(R.id.monitor);
		// Lets the user zoom the video up to three times.
		monitor.setMaxZoom(3.0f);
		
	    Bundle bundle = this.getIntent().getExtras();
	    mDevUID = bundle.getString("dev_uid");
	    mSelectedChannel = 0;
	    mStreamName	=	bundle.getString("stream_name");
	    
	    // Looks up the camera and device by UID, ignoring case; the first match wins.
	    for (Camera camera : MainActivity.CameraList) {
	    	if(mDevUID.equalsIgnoreCase(camera.getUID())){
	    		mCamera = camera;
	    		break;
	    	}
	    }
	    
	    for(DeviceInfo device:	MainActivity.DeviceList){
	    	if(mDevUID.equalsIgnoreCase(device.UID)){
		    	mDevice = device;
		    	break;
		    }
	    }
	    
	    // Without both objects the screen cannot work, so it closes at once; later code relies on
	    // both being set.
	    if(mDevice==null || mCamera==null){
	    	finish();
	    	return;
	    }
	    
	    log_err("Video[" + mStreamName +"]");
	    /*	虚拟rtsp不能喊话	*/
	    if(mStreamName.indexOf("/disk/rtsp/")==0){
	    	mIsSpeaking 	=	false;
	    	btnMicrophone.setVisibility(View.GONE);
	    	btnLight.setVisibility(View.GONE);
	    	btnMusic.setVisibility(View.GONE);
	    }
	    
	    if (mCamera != null) {
			mCamera.SetStreamName(mStreamName);
			mCamera.registerIOTCListener(this);
			
			// Video starts first, then audio according to the two flags; the button images are set
			// to match.
			mCamera.startShow();
			if(mIsListening)
				mCamera.startListening();
			btnSound.setBackgroundResource(mIsListening?R.drawable.sound_on:R.drawable.sound_off);
			
			if(mIsSpeaking)
				mCamera.startSpeaking();
			btnMicrophone.setBackgroundResource(mIsSpeaking?R.drawable.mic_on:R.drawable.mic_off);
			
			// Channel 0 is the only channel this screen selects.
			monitor.attachCamera(this.mCamera, mSelectedChannel);
		}
	    else{
	    	log_err("onCreate,no such camera");
	    }
	    
	    if(player==null)
	    	player = MediaPlayer.create(this, R.raw.snapshot);
	    
	    // The screen opens with the main panel visible and the five-second auto-hide running.
	    setControlPanelVisible(true);
	    setControlPanelStat(CONTROL_PANEL_MAIN);
		startControlPanelTimer(true);    
	}
	
	/**
	 * Returns -1 and does nothing for a "/disk/rtsp/" stream, otherwise 0 at once while a worker
	 * fetches the features if needed and then the light and music status. Each urlCmd_refresh_ui
	 * call blocks until handled, so the two commands never share curCmd at the same time.
	 */
	public int queryConfig(){
		
		if(mStreamName.indexOf("/disk/rtsp/")==0)
			return -1;
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
				
				if(!mCamera.mUrlCfg.CameraCfg.SysFeature.isValid)
					mCamera.mUrlCfg.cmd_getSysFeature();
				
				if(mCamera.mUrlCfg.CameraCfg.SysFeature.isValid){
					if(mCamera.mUrlCfg.CameraCfg.SysFeature.elight>0){
						boolean ret = mCamera.mUrlCfg.cmd_getLightStatus();
						urlCmd_refresh_ui("getLightStatus", ret);
					}
					
					if(mCamera.mUrlCfg.CameraCfg.SysFeature.mp3player>0){
						boolean ret = mCamera.mUrlCfg.cmd_getMusicStatus();
						urlCmd_refresh_ui("getMp3PlayerStatus", ret);
					}
				}
			}
		}).start();
		return 0;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
    protected void onDestroy() {
        // quit() unregisters too; this covers a screen destroyed without it (e.g. rotation).
        if(mCamera!=null)
        	mCamera.unregisterIOTCListener(this);
        super.onDestroy();
    }
	
	/**
	 * Stops all camera streams and detaches the monitor whenever the screen leaves the foreground;
	 * onResume restarts them.
	 */
	@Override
    protected void onPause() {
        super.onPause();
        
        if(mCamera!=null){
        	mCamera.stopSpeaking();
    		mCamera.stopListening();
    		mCamera.stopShow();
        }
        if(monitor!=null){
        	monitor.deattachCamera();
        }
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        /*	锁屏后解锁时monitor已被deattach，重新attach以恢复画面更新	*/
        if(monitor!=null)
        	monitor.attachCamera(this.mCamera, mSelectedChannel);
        // Restarts video and the audio directions whose flags are set.
        if(mCamera!=null){
        	mCamera.startShow();
    		if(mIsListening)
    			mCamera.startListening();
    		if(mIsSpeaking)
    			mCamera.startSpeaking();
        }
    }
	
	/**
	 * Shown by the light and music handlers before their worker thread starts; closeProgress
	 * dismisses it.
	 */
	private void showProgress(){
		View view = getLayoutInflater().inflate(R.layout.in_progress, 	null);
		mInProgressWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_video_screen),Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Each part is checked, so it can run when nothing is showing.
	 */
	private void closeProgress() {
		if(progressDialog!=null)
			progressDialog.dismiss();
		if(mInProgressWindow!=null && mInProgressWindow.isShowing())
			mInProgressWindow.dismiss();
	}
	
	/**
	 * Must run on a worker thread because it sleeps. curCmd and the START state are set before the
	 * message is sent, so the handler sees them. It then polls every 100 ms up to 100 times, about
	 * 10 s. Example: the handler sets END after 250 ms, so the loop leaves after its third sleep.
	 * An unknown command name leaves the state at START, so the caller waits the full timeout.
	 */
	private void urlCmd_refresh_ui(String cmd, boolean result){
		curCmd				=	cmd;
		mUrlCmdUpdateUIStat =	URL_CMD_UPDATE_UI_START;
		Message msg 		=	handler.obtainMessage();
		// 11 and 12 are the handler cases for success and failure.
		msg.what 			= 	result?11:12;
		handler.sendMessage(msg);
		
		int timeout = 100; 
		do{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}while(mUrlCmdUpdateUIStat==URL_CMD_UPDATE_UI_START && --timeout>0);
	}
	
	/**
	 * The panel and the close button show and hide together; ctrlPnlVisible records the state for
	 * dispatchTouchEvent.
	 */
	private void setControlPanelVisible(boolean visible){
		if(visible){
			panelControl.setVisibility(View.VISIBLE);
			btnClose.setVisibility(View.VISIBLE);
			ctrlPnlVisible = true;
		}else{
			panelControl.setVisibility(View.GONE);
			btnClose.setVisibility(View.GONE);
			ctrlPnlVisible = false;
		}
	}
	
	private void setControlPanelStat(int stat){
		// Example: stat 1 gives {GONE, VISIBLE}, so the record panel shows and the main panel
		// hides; stat 5 is clamped to MAIN.
		mCtrlPnlStat	=	(stat<CONTROL_PANEL_MAIN || stat>CONTROL_PANEL_SNAPSHOT)?CONTROL_PANEL_MAIN:stat;
		
		int[] pnl_disp	=	{View.GONE,View.GONE};
		pnl_disp[mCtrlPnlStat]=View.VISIBLE;
		panelControlMain.setVisibility(pnl_disp[0]);
		panelControlRecord.setVisibility(pnl_disp[1]);
	}
	
	private void startControlPanelTimer(boolean start){
		
		// A pending hide is cancelled every time; with false nothing new is scheduled.
		if(ctrlPnlTimerTask!=null)
			ctrlPnlTimerTask.cancel();
		
		if(!start) return;
		
		/*	停留5秒后自动隐藏控制界面	*/
		Timer guardTimer = new Timer();
		// The Timer runs the task on its own thread, so it only posts HIDE_CONTROL_PANEL_MESSAGE
		// and the handler hides the panel on the UI thread.
		ctrlPnlTimerTask = new TimerTask(){
			@Override
			public void run() {
				
				ctrlPnlTimerTask.cancel();
				Bundle data 	= new Bundle();
				
				Message msg 	= handler.obtainMessage();
				msg.what		= HIDE_CONTROL_PANEL_MESSAGE;
				msg.setData(data);
				handler.sendMessage(msg);
			}
		};
		guardTimer.schedule(ctrlPnlTimerTask, AUTO_HIDE_CONTROL_PANEL_TIME);
	}

	private static boolean isSDCardValid() { 
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
	}
	
	/**
	 * Returns "<external storage>/<app_name>/<UID>", creating each folder if needed, or null when
	 * storage is not mounted or mkdir throws SecurityException.
	 */
	private String checkCreateTargetFolder(){
		if(!isSDCardValid()){
			toastMsg(getText(R.string.tips_no_sdcard));
			return null;
		}

		File root_path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getText(R.string.app_name).toString());
		if(!root_path.exists())
			try{
				root_path.mkdir();
			}catch(SecurityException se){
				return null;
			}
		
		File dev_path = new File(root_path.getAbsolutePath() + "/" + mDevUID);
		if(!dev_path.exists()){
			try{
				dev_path.mkdir();
			}catch(SecurityException se){
				return null;
			}
		}
		
		return dev_path.getAbsolutePath();
	}
	
	/**
	 * Saves the current frame as "<folder>/<stamp>.jpg"; only a saved file gets a database row
	 * (type 0) and the shutter sound.
	 */
	private void snapShot(){
		if(mCamera==null || !mCamera.isChannelConnected()){
			toastMsg(getText(R.string.tips_snapshot_failed));
			return;
		}
		
		String path = checkCreateTargetFolder();
		if(path==null) 
			return;
		// The stamp has one-second precision, so two snapshots in the same second share a name,
		// and saveImage overwrites the first.
		String stamp = getTimeString();
		String jpg = path + "/" + stamp + ".jpg";
		
		Bitmap bm = (mCamera!=null)?mCamera.Snapshot():null;
		// Short-circuit: saveImage runs only when a frame was captured.
		boolean ret=(bm!=null)&&saveImage(jpg, bm);
		if(ret){
			DatabaseManager dm = new DatabaseManager(VideoScreenActivity.this);
			dm.addSnapshot(mDevUID, jpg, stamp, "", 0);
			toastMsg(getText(R.string.tips_snapshot_ok));
			if (player != null)
				player.start();
		}
		else
			toastMsg(getText(R.string.tips_snapshot_failed));
	}
	
	/**
	 * Lets worker threads close the progress popup on the UI thread.
	 */
	private void notifyDestroyProgressDlg(){
		
		Message msg = handler.obtainMessage();
		msg.what 	= DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}
	
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = null;
			
			switch (msg.what){
				
				case Camera.CONNECTION_STATE_CONNECTING:
					tvConnStat.setVisibility(View.VISIBLE);
					tvConnStat.setText(R.string.connstus_connecting);
					break;
	
				case Camera.CONNECTION_STATE_CONNECTED:
					tvConnStat.setVisibility(View.GONE);
					tvConnStat.setText(R.string.connstus_connected);
					
					// A connected channel reveals the monitor panel, which onCreate hides.
					panelMonitor.setVisibility(View.VISIBLE);
					break;
				
				case Camera.CONNECTION_STATE_DISCONNECTED:
					tvConnStat.setVisibility(View.VISIBLE);
					tvConnStat.setText(R.string.connstus_disconnect);
					break;
				
				case 4:
					tvConnStat.setVisibility(View.VISIBLE);
					tvConnStat.setText(R.string.connstus_unknown_device);
					break;
				
				case 5:
					tvConnStat.setVisibility(View.VISIBLE);
					tvConnStat.setText(R.string.connstus_wrong_password);
					break;
				
				case Camera.CONNECTION_STATE_CONNECT_FAILED:
					tvConnStat.setVisibility(View.VISIBLE);
					tvConnStat.setText(R.string.connstus_connection_failed);
					break;
				
				case Camera.CONNECTION_STATE_NETWORK_UNREACHABLE:
					tvConnStat.setVisibility(View.VISIBLE);
					tvConnStat.setText(R.string.connstus_network_unreachable);
					break;
				
				/*	所有url命令的反馈消息，以11、12开始	*/
				case 11:{	/*成功	*/
					
					// curCmd names the command just sent; each branch reads the value that command
					// stored in CameraCfg.
					if(curCmd=="getTemperature"){
						if(!mCamera.mUrlCfg.CameraCfg.Temperature.isValid){
							tvTemp.setVisibility(View.GONE);
							ivComfort.setVisibility(View.GONE);
						}else{
							int temperature = mCamera.mUrlCfg.CameraCfg.Temperature.temperature;
							tvTemp.setVisibility(View.VISIBLE);
							ivComfort.setVisibility(View.VISIBLE);
							
							tvTemp.setText(""+temperature+tempMark);
							// Both bounds are exclusive: 25 counts as comfortable, while 10 and 30
							// do not.
							if(temperature>10 && temperature<30){
								/*	舒适温度10~30	*/
								ivComfort.setImageResource(R.drawable.temp_comfortable);
							}
							else{
								ivComfort.setBackgroundResource(R.drawable.temp_uncomfortable);
							}
						}
					}else if(curCmd=="getMp3PlayerStatus"){
						if(mCamera.mUrlCfg.CameraCfg.MusicStatus.isValid){
							// Any nonzero playing value counts as playing.
							if(mCamera.mUrlCfg.CameraCfg.MusicStatus.playing!=0){
								btnMusic.setBackgroundResource(R.drawable.music_on);
								musicOn = true;
							}else{
								btnMusic.setBackgroundResource(R.drawable.music_off);
								musicOn = false;
							}
						}
					}
					else if(curCmd=="setMp3PlayerPlay"||
							curCmd=="setMp3PlayerNext"||
							curCmd=="setMp3PlayerPrevious"||
							curCmd=="setMp3PlayerStop"){
						if(mCamera.mUrlCfg.CameraCfg.MusicStatus.isValid){
							if(mCamera.mUrlCfg.CameraCfg.MusicStatus.playing!=0){
								showPopWindowTips(R.drawable.music_on, 		R.string.tips_MusicOn);
								btnMusic.setBackgroundResource(R.drawable.music_on);
								musicOn = true;
							}else{
								showPopWindowTips(R.drawable.music_off, 		R.string.tips_MusicOff);
								btnMusic.setBackgroundResource(R.drawable.music_off);
								musicOn = false;
							}
						}
					}
					else if(curCmd=="getLightStatus"){
						if(mCamera.mUrlCfg.CameraCfg.LightStatus.isValid){
							// Only status 1 counts as on; any other value shows off.
							if(mCamera.mUrlCfg.CameraCfg.LightStatus.status==1){
								btnLight.setBackgroundResource(R.drawable.light_on);
								lightOn = true;
							}else{
								btnLight.setBackgroundResource(R.drawable.light_off);
								lightOn = false;
							}
						}
					}
					else if(curCmd=="setLightStatus"){
						if(mCamera.mUrlCfg.CameraCfg.LightStatus.isValid){
							if(mCamera.mUrlCfg.CameraCfg.LightStatus.status==1){
								showPopWindowTips(R.drawable.light_on, 		R.string.tips_LightOn);
								btnLight.setBackgroundResource(R.drawable.light_on);
								lightOn = true;
							}else{
								showPopWindowTips(R.drawable.light_off, 		R.string.tips_LightOff);
								btnLight.setBackgroundResource(R.drawable.light_off);
								lightOn = false;
							}
						}
					}
					else{
						// Unknown names break before END is set, so the waiting worker runs to its
						// timeout.
						log_err("not my cmd:"+curCmd);
						break;
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					break;
				}
				
				case 12:{	/*失败	*/
					// On failure only the temperature view changes; the light and music buttons
					// keep their images, and the waiting worker is released.
					if(curCmd=="getTemperature"){
						tvTemp.setVisibility(View.GONE);
						ivComfort.setVisibility(View.GONE);
					}
					else if(curCmd=="getLightStatus" || curCmd=="setLightStatus"||
							curCmd=="getMp3PlayerStatus"||
							curCmd=="setMp3PlayerPlay"||
							curCmd=="setMp3PlayerNext"||
							curCmd=="setMp3PlayerPrevious"||
							curCmd=="setMp3PlayerStop"){
					}
					else{
						log_err("not my cmd:"+curCmd);
						break;
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					break;
				}

				case HIDE_CONTROL_PANEL_MESSAGE:{
					// The panel stays visible while recording.
					if(!recordOn)
					setControlPanelVisible(false);
					break;
				}
				
				case DESTORY_PROGRESS_MESSAGE:{
					closeProgress();
					break;
				}
								
				// The final step of quit, posted after the worker has stopped the streams.
				case HANDLE_MESSAGE_QUIT:{
					
					//关闭等待动画
					if(mProgressWindow!=null && mProgressWindow.isShowing()){
						mProgressWindow.dismiss();
						mProgressWindow = null;
					}
					
					bundle = new Bundle();
					bundle.putString("dev_uid", mDevUID);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					VideoScreenActivity.this.setResult(RESULT_OK, intent);
					VideoScreenActivity.this.finish();
					
			    	// Return skips super.handleMessage, since the activity is finishing.
			    	return;
				}
				
				case HANDLE_MESSAGE_POP_DISMISS:{
					if(mPopupWindow!=null && mPopupWindow.isShowing()){
						mPopupWindow.dismiss();
						mPopupWindow = null;
					}
					break;
				}
				
				default:{
					// Any other code, such as an IOCtrl type, re-checks the connection and updates
					// the status text and monitor panel.
					if(checkConnection()){
						tvConnStat.setVisibility(View.GONE);
						tvConnStat.setText(R.string.connstus_connected);
						panelMonitor.setVisibility(View.VISIBLE);
					}
					else{
						tvConnStat.setVisibility(View.VISIBLE);
						tvConnStat.setText(R.string.connstus_connection_failed);
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
		
	};

	/**
	 * Tests the touch point against the on-screen bounds of the control panel and then the close
	 * button, edges included. Example: a panel at (0,1000) that is 1080 by 300 contains a touch at
	 * y 1150.
	 */
	private boolean checkMotionInControlPanel(MotionEvent event){
		
		int[] location = new int[2];
		
		panelControl.getLocationOnScreen(location);
		int left 	=	location[0];
		int top 	=	location[1];
		int right  	=	left+panelControl.getWidth();
		int bottom 	=	top +panelControl.getHeight();
		
		if(event.getX()>=left && event.getX()<=right && event.getY()>=top && event.getY()<=bottom)
			return true;
		
		btnClose.getLocationOnScreen(location);
		left 	=	location[0];
		top 	=	location[1];
		right  	=	left+btnClose.getWidth();
		bottom 	=	top +btnClose.getHeight();
		if(event.getX()>=left && event.getX()<=right && event.getY()>=top && event.getY()<=bottom)
			return true;
		
		return false;
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		
		// Only ACTION_DOWN changes the panel; every other event goes straight to the views.
		if(event.getAction()==event.ACTION_DOWN){
			/*	触摸在控制面板范围内则显示并重置定时器，面板外则切换显示状态	 */
			if(checkMotionInControlPanel(event)){
				
				// If the touch lands on a hidden panel, it only reveals the panel and is consumed,
				// so a button under the finger is not pressed by accident.
				boolean isNotVisible = !ctrlPnlVisible;
				
				setControlPanelVisible(true);
				startControlPanelTimer(true);
				
				if(isNotVisible)
					return true;
			}
			else if(!ctrlPnlVisible){
				
				setControlPanelVisible(true);
				startControlPanelTimer(true);
			}
			else{
				// A touch outside a visible panel hides it, unless a clip is recording.
				if(!recordOn)
				setControlPanelVisible(false);
			}
		}
		
        return super.dispatchTouchEvent(event);
    }
	
	/**
	 * Writes the bitmap as JPEG at quality 90, overwriting any existing file. It returns whether
	 * compress succeeded, or false if an exception was thrown.
	 */
	private boolean saveImage(String path, Bitmap bm){
		
		// A null or empty path returns false without touching the bitmap.
		if(path==null||path.length()<=0)
			return false;
		
		boolean ret = false;
		FileOutputStream foutput = null;
		
		try{
			foutput = new FileOutputStream(path, false);
			ret=bm.compress(Bitmap.CompressFormat.JPEG, 90, foutput);
			foutput.flush();
			foutput.close();
		}catch(Exception e){
			if (foutput != null) {
				try {
					foutput.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		return 	ret;
	}
	
	/**
	 * Cancels any pending dismiss and schedules a new one, so only the latest tip's timer fires.
	 */
	private void popWindowTimer(long time){
		if(null!=popWindowTimerTask){
			popWindowTimerTask.cancel();
		}
		
		/*	定时时间到了，关闭操作成功的提示窗口	*/
		Timer popWindowTimer = new Timer();
		popWindowTimerTask = new TimerTask(){
			@Override
			public void run() {
				popWindowTimerTask.cancel();
				notifyQuitPopWindow();
			}
		};
		
		popWindowTimer.schedule(popWindowTimerTask,time);
	}
	
	/**
	 * Builds a fresh tip view, replaces any tip still showing, and dismisses it after 1000 ms.
	 * Example: two taps 0.5 s apart remove the first tip, and the second stays a full second.
	 */
	private void showPopWindowTips(int resid, int msgid) {
		View Viewtips = getLayoutInflater().inflate(R.layout.tips_pop_window, null);
		ImageView ivImage = (ImageView)Viewtips.findViewById(R.id.ivImg);
		TextView tips_message = (TextView)Viewtips.findViewById(R.id.txtTips);
		ivImage.setBackgroundResource(resid);
		tips_message.setText(getText(msgid));
		
		if(mPopupWindow!=null && mPopupWindow.isShowing()){
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		
		mPopupWindow=new PopupWindow(Viewtips,LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT,true);        
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));        
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.showAtLocation((View) findViewById(R.id.layout_video_screen),Gravity.CENTER, 0, 0);
		
		popWindowTimer(1000);
    }

	/**
	 * HH is the 00-23 hour field.
	 */
	private static String getTimeString(){

		CharSequence sysTimeStr = DateFormat.format("yyyy-MM-dd HH:mm:ss",Calendar.getInstance().getTime());
		return sysTimeStr.toString();
	}

	/**
	 * notify quit()， stop video first
	 * 
	 * */
	private void notifyQuit(){
		// Posted by the quit worker thread once the camera streams have stopped.
		Message msg = handler.obtainMessage();
		msg.what = HANDLE_MESSAGE_QUIT;
		handler.sendMessage(msg);
	}
	
	private void notifyQuitPopWindow(){
		Message msg = handler.obtainMessage();
		msg.what = HANDLE_MESSAGE_POP_DISMISS;
		handler.sendMessage(msg);
	}
	
	/**
	 * Order matters: the thumbnail "<folder>/<UID>.jpg" is taken while the stream still runs, then
	 * the listener and player are released and the monitor detached, then the blocking stops run
	 * on a worker thread that posts the final quit.
	 */
	private void quit(){
		
		if(mCamera!=null) {
        	String jpg = checkCreateTargetFolder() + "/"+ mDevUID + ".jpg";
        	Bitmap bm = (mCamera!=null)?mCamera.Snapshot():null;
        	if(bm!=null)
        		saveImage(jpg, bm);
        }
		
		mCamera.unregisterIOTCListener(this);
		
		/*	不是虚拟rtsp就恢复默认音频模式 	*/
		if(mStreamName.indexOf("/disk/rtsp/")<0){
			// Resets the audio mode to 0|1|2, which is 3, for non-virtual streams.
			mCamera.LastAudioMode = 0;
			mCamera.LastAudioMode |= 1;
			mCamera.LastAudioMode |= 2;
		}
    	
    	if(player!=null){
    		if(player.isPlaying())
            	player.stop();
    		player.release();
    		player = null;
    	}
		
		if(monitor!=null) {
        	monitor.deattachCamera();
        }
		
		showQuitProgress();
		
		// Stop calls can block, so they run off the UI thread; notifyQuit follows only after they
		// return.
		new Thread(new Runnable(){
			@Override
			public void run() {
				if(mCamera!=null){
					if(recordOn)
						mCamera.stopRecord();
					mCamera.stopSpeaking();
					mCamera.stopListening();
					mCamera.stopShow();
				}
				notifyQuit();
			}
		}).start();
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back first leaves a sub-panel. Otherwise it starts the asynchronous quit and keeps
			// the key from the default handling: the quit sets the result and finishes.
			if(mCtrlPnlStat!=CONTROL_PANEL_MAIN) {
				/*	如果处于操作页面，则返回主页	*/
				
				returnToMainView();
				return true;
			}
			quit();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		if(mCamera != camera) return;
		if(avChannel != mSelectedChannel) return;
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, final int avIOCtrlMsgType, byte[] data) {
		if(mCamera != camera) return;
		Bundle bundle = new Bundle();
		bundle.putInt("avChannel", avChannel);
		bundle.putByteArray("data", data);
		Message msg = handler.obtainMessage();
		msg.what = avIOCtrlMsgType;
		handler.sendMessage(msg);
	}
	
	/**
	 * True only when the channel is connected and channel 0 has a non-negative index from either
	 * getRdtIdx or getRDTP2DChIdx; the talk, snapshot, light, music and sound controls refuse to
	 * act otherwise.
	 */
	private boolean checkConnection(){
		if(!mCamera.isChannelConnected())
			return false;
		
		if(mCamera.getRdtIdx(0)>=0 || mCamera.getRDTP2DChIdx(0)>=0){
			return true;
		}
		return false;
	}

	@Override
	public void receiveSessionInfo(Camera camera, final int resultCode) {
		if(mCamera != camera) return;
		Bundle bundle = new Bundle();
		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, final int resultCode) {
		if(mCamera != camera) return;
		if(avChannel != mSelectedChannel) return;
		Bundle bundle = new Bundle();
		bundle.putInt("avChannel", avChannel);
		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm) {
		if(mCamera != camera) return;
		if(avChannel != mSelectedChannel) return;
    }

	@Override
	public void receiveSnapshot(Camera camera, int avChannel, Bitmap bmp) {

	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,
			Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
			// Restarts video and the audio directions that were on when that request returns.
			case REQUEST_CODE_CAMERA_VIEW:{
				// Camera View Activity
				
				if (mCamera != null) {
					//恢复喊话监听
					mCamera.startShow();
					if(mIsListening)
						mCamera.startListening();
					if(mIsSpeaking)
						mCamera.startSpeaking();
				}
				break;
			}
		}
	}
}

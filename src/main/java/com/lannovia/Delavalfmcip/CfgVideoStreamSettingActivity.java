/*
 * Shows and changes one camera stream's video settings through the camera's URL-command interface.
 * onCreate finds the camera by UID in MainActivity.CameraList, fixes the stream index, disables
 * both spinners and fills the labels with "Failed". The first time the window gains focus,
 * queryConfig loads the settings on a worker thread. Each worker thread runs mCamera.mUrlCfg
 * commands and passes every result to the UI-thread handler through urlCmd_refresh_ui, then waits
 * until the handler marks it done. setQuality turns a quality level into size, frame-rate and
 * bitrate presets in the shared mCamera.mUrlCfg.CameraCfg, and getQuality maps a bitrate back to a
 * level.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgVideoStreamSettingActivity extends Activity {

	/**
	 * Message code that makes the handler close the progress popup. notifyDestroyProgressDlg posts
	 * it once a worker thread has finished its commands.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x00100001;
	public static final int GET_CMD_INTERVAL_TIME	= 100;
	public static final int SET_CMD_INTERVAL_TIME	= 100;
	/**
	 * mUrlCmdUpdateUIStat holds one of these two values, and they are only compared for equality.
	 * START means a result is waiting for the handler, and END means the handler has dealt with it
	 * and the waiting worker may go on.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
	public static final int URL_CMD_UPDATE_UI_END = 0xa5a5;
	
	private Camera mCamera = null;
	/**
	 * 0 selects the primary stream. onCreate turns any intent value above 1 into 0, and setQuality
	 * uses the secondary presets for every value other than 0.
	 */
	private int mStreamId = -1;
	/**
	 * Level the camera last confirmed, either loaded by getStream or written by a successful
	 * setStream. setConfig compares it with mQualityLevel so it can skip a send that changes
	 * nothing.
	 */
	private int mRealQuality = -1;
	private int mQualityLevel = -1;	// 0~3, 0 is the highest bitrate
	private int mPreRecording = -1;	// 0~3 -> prerecord 0,3,5,10
	/**
	 * A single Toast is reused, so a new message replaces the text on screen instead of queueing
	 * behind the last one.
	 */
	private Toast mToast = null;
	/**
	 * Reads mCamera.getUID(), so it must only be called once mCamera has been resolved.
	 */
	private void log_err(String s) {
		System.err.println("CfgVideoStreamSettingActivity[UID-" + mCamera.getUID() + ",Stream-" + mStreamId + "]:" + s);
	}
	private void log_info(String s) {
	}
	private void toastMsg(CharSequence text) {
		if (mToast != null) {
			mToast.setText(text);
		} else {
			mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
	/**
	 * volatile because the handler writes it on the UI thread while a worker thread polls it in
	 * urlCmd_refresh_ui.
	 */
	private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Command whose result the handler will process next. The worker sets it before posting, and
	 * the handler tells commands apart by it.
	 */
	private String curCmd = null;
	/**
	 * Allows a single config query per activity. onCreate clears it when the channel is down or
	 * the firmware lacks URL-command support, and the first focus change clears it after starting
	 * the query.
	 */
	private boolean mGetConfig = true;
	
	private TextView tvImageSize;
	private TextView tvFramePerSec;
	private TextView tvBitRate;
	private Spinner spinStreamLevel;
	private Spinner spinPreRecording;

	/**
	 * Runs on every selection while the spinner is enabled, including the programmatic setSelection
	 * after a config load. It writes the level's preset into the shared config right away, so the
	 * labels preview values before anything is sent. The selection the first layout reports, while
	 * the spinner is still disabled, is ignored.
	 */
	private OnItemSelectedListener spinStreamLevelItemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			if (!spinStreamLevel.isEnabled())
				return;
			mQualityLevel = position;
			// setQuality reads mQualityLevel and mStreamId, so the position has to be stored
			// first.
			setQuality();
			tvImageSize.setText(translateImageSize());
			tvFramePerSec.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.framerate));
			tvBitRate.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate));
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	
	private OnItemSelectedListener spinPreRecordingItemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	
	private Button btnOK;
	private OnClickListener btnOKOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
        	setConfig();
		}
	};
	
	private Button btnBack;
	private OnClickListener btnBackOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
        	quit();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this page is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cfg_video_stream_setting);
		Bundle bundle = this.getIntent().getExtras();
		String dev_uid = bundle.getString("dev_uid");
		mStreamId = bundle.getInt("stream_id");
		// Only indexes 0 and 1 are meaningful; larger values fall back to the primary stream.
		if (mStreamId > 1)
			mStreamId = 0;
		String streamName = "";
		if (mStreamId == 0) {
			streamName = "Primary";
		} else {
			streamName = "Secondary";
		}
		setTitle(getText(R.string.txtVideoSetting)+"(" + streamName + ")");
		mCamera = null;
		// Matches the UID case-insensitively and takes the first match. If nothing matches, the
		// activity finishes before any view is bound.
		for (Camera camera : MainActivity.CameraList) {
			if (dev_uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
		if (mCamera == null) {
			finish();
			return;
		}
		
		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		tvImageSize = (TextView)findViewById(R.id.tvImageSize);
		tvFramePerSec = (TextView)findViewById(R.id.tvFramePerSec);
		tvBitRate = (TextView)findViewById(R.id.tvBitRate);
		spinStreamLevel = (Spinner)findViewById(R.id.spinStreamLevel);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(
                this, R.array.video_quality, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinStreamLevel.setAdapter(adapter1);
        // The selection is set before the listener is attached. The listener's isEnabled guard
        // still covers the callback the first layout reports.
        spinStreamLevel.setSelection(0);
        spinStreamLevel.setOnItemSelectedListener(spinStreamLevelItemSelectedListener);
		spinPreRecording = (Spinner)findViewById(R.id.spinPreRecording);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
                this, R.array.prerecording, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinPreRecording.setAdapter(adapter2);
		spinPreRecording.setSelection(0);
		spinPreRecording.setOnItemSelectedListener(spinPreRecordingItemSelectedListener);
		
		// A query is allowed only when the channel is connected and the firmware supports URL
		// commands. In every other case a toast explains why, and mGetConfig stops queryConfig
		// from running.
		if (mCamera.isChannelConnected()) {
			if (!mCamera.isSupportUrlCmd(0)) {
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		} else {
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
		// These placeholders stay until a successful getStream result replaces them in the
		// handler.
		tvImageSize.setText("Failed");
		tvFramePerSec.setText("Failed");
		tvBitRate.setText("Failed");
		// The spinners stay disabled until loaded values exist, so the stream-level listener
		// ignores every selection until then.
		spinStreamLevel.setEnabled(false);
		spinPreRecording.setEnabled(false);
	}

	@Override
	protected void onStart() { 
		super.onStart();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mGetConfig) {
			mGetConfig = false;
			queryConfig();
		}
	}
	
	@Override
	protected void onDestroy() {
    	// Dismisses any progress popup that is still showing while the activity goes away.
    	quit();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets the cancelled result before the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
		}
        return super.onKeyDown(keyCode, event);
	}
	
	private void quit() {
		closeProgress();
		Intent intent = new Intent();
		// The result is always RESULT_CANCELED, even after a setStream has succeeded.
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Runs only on worker threads. It publishes the command name and outcome and posts what 11 for
	 * success or 12 for failure to the handler. It then blocks, so the next command cannot
	 * overwrite curCmd before the handler has read it. An interrupt only prints its stack trace,
	 * and the wait goes on.
	 */
	private void urlCmd_refresh_ui(String url_cmd, boolean success) {
		curCmd = url_cmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		Message m = handler.obtainMessage();
		m.what = (success) ? 11 : 12;
		handler.sendMessage(m);
		// wait up to ~10s for the UI thread to handle the result
		int retry = 100;
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && --retry > 0);
	}
	
	public PopupWindow mInProgressWindow;
	private ProgressDialog progressDialog;
	/**
	 * Each call creates a new focusable popup centred on the root layout and replaces
	 * mInProgressWindow. closeProgress only dismisses the popup currently referenced.
	 */
	private void showProgress() {
        LayoutInflater mLayoutInflater = getLayoutInflater();
        View contentView = mLayoutInflater.inflate(R.layout.in_progress, null);

        mInProgressWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mInProgressWindow.setTouchable(true);
        mInProgressWindow.setOutsideTouchable(true);
        mInProgressWindow.setFocusable(true);
        mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_video_stream_setting), Gravity.CENTER, 0, 0);
        return;
	}
	
	/**
	 * Can be called when nothing is shown, because each dismiss is guarded by a null or isShowing
	 * check.
	 */
	private void closeProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (mInProgressWindow != null && mInProgressWindow.isShowing()) {
			mInProgressWindow.dismiss();
		}
	}
	
	/**
	 * Made with the no-argument constructor while the activity is being built, so it runs on the
	 * main thread's looper. That is why all view updates go through it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:	// success
				// Compared by reference. This matches because every caller of urlCmd_refresh_ui
				// passes one of these literals, and Java interns string literals.
				if (curCmd == "getStream") {
					// Frame rate, bitrate and pre-recording need only VideoStream. The size label
					// and the quality level also need the sensor size from VideoMisc.
					if (mCamera.mUrlCfg.CameraCfg.VideoStream.isValid) {
						if (mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid) {
							tvImageSize.setText(translateImageSize());
							// Example: on an HD1080P primary stream with bitrate 3000, the value
							// is below 4096 but at least 2048, so the level is 1. A -1 result
							// keeps the level spinner disabled.
							mQualityLevel = getQuality();
							mRealQuality = mQualityLevel;
							if (mQualityLevel >= 0 && mQualityLevel < 4) {
								// After this selection is reported, the enabled listener applies
								// that level's preset. In the example above, the stored bitrate
								// becomes 2048 and the frame rate 30.
								spinStreamLevel.setSelection(mQualityLevel);
								spinStreamLevel.setEnabled(true);
							} else {
								spinStreamLevel.setEnabled(false);
							}
						} else {
							tvImageSize.setText("Failed");
							spinStreamLevel.setEnabled(false);
							mQualityLevel = -1;
							mPreRecording = -1;
						}
						tvFramePerSec.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.framerate));
						tvBitRate.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate));
						// Maps the prerecord seconds to a spinner index as the field comment
						// describes. Any other value falls back to index 0.
						if (mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord == 0)
							mPreRecording = 0;
						else if (mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord == 3)
							mPreRecording = 1;
						else if (mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord == 5)
							mPreRecording = 2;
						else if (mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord == 10)
							mPreRecording = 3;
						else
							mPreRecording = 0;
						spinPreRecording.setEnabled(true);
						spinPreRecording.setSelection(mPreRecording);
					} else {
						tvImageSize.setText("Failed");
						tvFramePerSec.setText("Failed");
						tvBitRate.setText("Failed");
						spinStreamLevel.setEnabled(false);
						spinPreRecording.setEnabled(false);
						mQualityLevel = -1;
						mPreRecording = -1;
						log_err(curCmd + "failed");
					}
					// Releases the worker thread waiting in urlCmd_refresh_ui.
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else if (curCmd == "getVideo") {
					// A successful getVideo changes nothing on screen. Its VideoMisc data is used
					// when the getStream result arrives.
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else if (curCmd == "setStream") {
					// From here on, the level just sent counts as the camera's level, so pressing
					// OK again with the same choices is reported as identical. The labels show the
					// values setQuality wrote.
					mRealQuality = mQualityLevel;
					tvImageSize.setText(translateImageSize());
					tvFramePerSec.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.framerate));
					tvBitRate.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate));
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else {
					// An unknown command does not set END, so its worker waits out the full
					// polling limit.
					log_err("not my cmd:" + curCmd);
				}
				break;
			case 12:	// failure
				// A failed load or set disables both spinners and resets both levels to -1.
				// Because mGetConfig allows only one query, they stay disabled for the rest of
				// this activity.
				if (curCmd == "getStream") {
					tvImageSize.setText("Failed");
					tvFramePerSec.setText("Failed");
					tvBitRate.setText("Failed");
					spinStreamLevel.setEnabled(false);
					spinPreRecording.setEnabled(false);
					mQualityLevel = -1;
					mPreRecording = -1;
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else if (curCmd == "getVideo") {
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else if (curCmd == "setStream") {
					tvImageSize.setText("Failed");
					tvFramePerSec.setText("Failed");
					tvBitRate.setText("Failed");
					spinStreamLevel.setEnabled(false);
					spinPreRecording.setEnabled(false);
					mQualityLevel = -1;
					mPreRecording = -1;
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else {
					log_err("not my cmd:" + curCmd);
					super.handleMessage(msg);
					return;
				}
				// Names the failed command, for example "setStream:failed!".
				toastMsg(curCmd + ":failed!");
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;
			case DESTORY_PROGRESS_MESSAGE:
				closeProgress();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Posted after the last urlCmd_refresh_ui returns. The handler queue runs messages in order,
	 * so the popup closes only after those results were handled or the wait ran out.
	 */
	private void notifyDestroyProgressDlg() {
		Message m = handler.obtainMessage();
		m.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(m);
	}
	
	/**
	 * getVideoMisc runs first because the getStream handling checks VideoMisc. A failed getVideo
	 * does not stop getStream from running.
	 */
	private void queryConfig() {
		if (mCamera == null)
			return;
		showProgress();
		Thread getConfig = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ret = false;
				ret = mCamera.mUrlCfg.cmd_getVideoMisc();
				urlCmd_refresh_ui("getVideo", ret);
				// Picks which stream cmd_getStream reads.
				mCamera.mUrlCfg.CameraCfg.VideoStream.idx = mStreamId;
				ret = mCamera.mUrlCfg.cmd_getStream();
				urlCmd_refresh_ui("getStream", ret);
				notifyDestroyProgressDlg();
			}
		});
		getConfig.start();
	}

	/**
	 * Overwrites imagesize, framerate and h264bitrate in the shared VideoStream with the preset
	 * for the sensor size, the stream and mQualityLevel. Example: on HD720P at level 1, stream 0
	 * gets HDSIZE, 15 and 1024, and other streams get FSIZE, 10 and 256. An unlisted sensor size,
	 * or a level outside 0 to 3, leaves the fields unchanged. It is called on the UI thread from
	 * the listener and on a worker thread from setConfig.
	 */
	private void setQuality() {
		log_info("setQuality. mQualityLevel-"+mQualityLevel + ",sensorSize-"+mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize);
		if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P")) {
			if (mQualityLevel == 0) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "HHDSIZE" : "FSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 15;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 4096 : 512;
			} else if (mQualityLevel == 1) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "HDSIZE" : "FSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 30 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 2048 : 256;
			} else if (mQualityLevel == 2) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "FSIZE" : "QSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 512 : 128;
			} else if (mQualityLevel == 3) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "QSIZE" : "QQSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 10 : 5;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 256 : 64;
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P")) {
			if (mQualityLevel == 0) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "HDSIZE" : "FSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 30 : 15;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 2048 : 512;
			} else if (mQualityLevel == 1) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "HDSIZE" : "FSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 1024 : 256;
			} else if (mQualityLevel == 2) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "FSIZE" : "QSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 512 : 128;
			} else if (mQualityLevel == 3) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "QSIZE" : "QQSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 10 : 5;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 256 : 64;
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA")) {
			if (mQualityLevel == 0) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "FSIZE" : "FSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 30 : 15;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 2048 : 512;
			} else if (mQualityLevel == 1) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "FSIZE" : "QSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 1024 : 256;
			} else if (mQualityLevel == 2) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "QSIZE" : "QSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 512 : 128;
			} else if (mQualityLevel == 3) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "QSIZE" : "QQSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 10 : 5;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 256 : 64;
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("PAL")
				|| mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("NTSC")) {
			if (mQualityLevel == 0) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "FSIZE" : "FSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 30 : 15;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 2048 : 512;
			} else if (mQualityLevel == 1) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "FSIZE" : "QSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 1024 : 256;
			} else if (mQualityLevel == 2) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "QSIZE" : "QSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 512 : 128;
			} else if (mQualityLevel == 3) {
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "QSIZE" : "QQSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 10 : 5;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 256 : 64;
			}
		}
		return;
	}
	
	/**
	 * Sends only when both config parts are valid; otherwise it just logs. The worker applies the
	 * quality preset and the pre-record seconds, selects the stream and runs cmd_setStream. On
	 * success it calls waitAndReconnect(2000) before reporting, so the handler updates the labels
	 * only after that call returns.
	 */
	private void setConfig() {
		if (mCamera == null)
			return;
		boolean bothValid = mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid && mCamera.mUrlCfg.CameraCfg.VideoStream.isValid;
		if (bothValid) {
			// mQualityLevel already holds the spinner position, set by the listener. Example:
			// loaded level 2, the user picks 2 and leaves pre-recording unchanged, so only the
			// toast appears and nothing is sent.
			if (mQualityLevel == mRealQuality && mPreRecording == spinPreRecording.getSelectedItemPosition()) {
				toastMsg(getText(R.string.tips_identical_cfg_already));
				return;
			}
			mQualityLevel = spinStreamLevel.getSelectedItemPosition();
			mPreRecording = spinPreRecording.getSelectedItemPosition();
			showProgress();
			Thread setConfig = new Thread(new Runnable() {
				@Override
				public void run() {
					setQuality();
					// Turns the spinner index back into seconds, the reverse of the mapping in the
					// handler. An index outside 0 to 3 leaves prerecord unchanged.
					if (mPreRecording == 0)
						mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord = 0;
					else if (mPreRecording == 1)
						mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord = 3;
					else if (mPreRecording == 2)
						mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord = 5;
					else if (mPreRecording == 3)
						mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord = 10;
					// Picks which stream cmd_setStream writes.
					mCamera.mUrlCfg.CameraCfg.VideoStream.idx = mStreamId;
		        	boolean cmd_setStream = mCamera.mUrlCfg.cmd_setStream();
		        	if (cmd_setStream)
		        		mCamera.waitAndReconnect(2000);
					urlCmd_refresh_ui("setStream", cmd_setStream);
					notifyDestroyProgressDlg();
				}
			});
			setConfig.start();
		} else {
			log_err("invalid.VideoMisc-VideoStream:"+mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid + "-" + mCamera.mUrlCfg.CameraCfg.VideoStream.isValid);
		}
	}

	/**
	 * Returns the first level whose bitrate threshold is met, or -1 for an unlisted sensor size or
	 * a stream other than 0 or 1. The thresholds match the preset bitrates, so a preset maps back
	 * to its own level. Example: HD1080P stream 0 at level 2 writes 512, and 512 reads back as 2.
	 * For the secondary stream, a bitrate of 100 gives 3.
	 */
	private int getQuality() {
		int quality = -1;
		if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P")) {
			if (mStreamId == 0) {
				if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 4096)
					quality = 0;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 2048)
					quality = 1;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 512)
					quality = 2;
				else
					quality = 3;
			} else if (mStreamId == 1) {
				if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 512)
					quality = 0;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 256)
					quality = 1;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 128)
					quality = 2;
				else
					quality = 3;
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P")) {
			if (mStreamId == 0) {
				if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 2048)
					quality = 0;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 1024)
					quality = 1;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 512)
					quality = 2;
				else
					quality = 3;
			} else if (mStreamId == 1) {
				if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 512)
					quality = 0;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 256)
					quality = 1;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 128)
					quality = 2;
				else
					quality = 3;
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA")) {
			if (mStreamId == 0) {
				if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 2048)
					quality = 0;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 1024)
					quality = 1;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 512)
					quality = 2;
				else
					quality = 3;
			} else if (mStreamId == 1) {
				if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 512)
					quality = 0;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 256)
					quality = 1;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 128)
					quality = 2;
				else
					quality = 3;
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("PAL")) {
			// PAL and NTSC repeat the VGA thresholds in branches of their own.
			if (mStreamId == 0) {
				if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 2048)
					quality = 0;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 1024)
					quality = 1;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 512)
					quality = 2;
				else
					quality = 3;
			} else if (mStreamId == 1) {
				if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 512)
					quality = 0;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 256)
					quality = 1;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 128)
					quality = 2;
				else
					quality = 3;
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("NTSC")) {
			if (mStreamId == 0) {
				if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 2048)
					quality = 0;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 1024)
					quality = 1;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 512)
					quality = 2;
				else
					quality = 3;
			} else if (mStreamId == 1) {
				if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 512)
					quality = 0;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 256)
					quality = 1;
				else if (mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate >= 128)
					quality = 2;
				else
					quality = 3;
			}
		}
		return quality;
	}

	/**
	 * Builds the resolution label from the image-size code together with the sensor size, both
	 * compared case-insensitively. "Unrecognized" is returned when no pair matches, for example
	 * HDSIZE on a VGA sensor.
	 */
	private String translateImageSize() {
		String result = "Unrecognized";
		if (mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("FSIZE")) {
			if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA")) {
				result = "640x480";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("PAL")) {
				result = "720x576";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("NTSC")) {
				result = "720x480";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P")) {
				// 1080P
				result = "768x432";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P")) {
				// 720P
				result = "768x432";
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("HHDSIZE")) {	// 1080P
			// HHDSIZE and HDSIZE get a label only on stream 0. On other streams the result stays
			// "Unrecognized".
			if (mStreamId == 0) {
				if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P")) {
					result = "1920x1080";
				}
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("HDSIZE")) {	// 720P
			if (mStreamId == 0) {
				if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P")) {
					result = "1280x720";
				} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P")) {
					result = "1280x720";
				}
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("HSIZE")) {
			if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA")) {
				result = "480x360";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P")) {
				// 1080P
				result = "768x432";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P")) {
				// 720P
				result = "768x432";
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("QHSIZE")) {	// 270P
			if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P")) {
				// 1080P
				result = "480x270";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P")) {
				// 720P
				result = "480x270";
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("QSIZE")) {
			if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA")) {
				result = "320x240";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("PAL")) {
				result = "352x288";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("NTSC")) {
				result = "352x240";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P")) {
				// 1080P
				result = "512x288";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P")) {
				// 720P
				result = "512x288";
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("QQSIZE")) {
			if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA")) {
				result = "160x120";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("PAL")) {
				result = "176x144";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("NTSC")) {
				result = "176x120";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P")) {
				// 1080P
				result = "256x144";
			} else if (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P")) {
				// 720P
				result = "256x144";
			}
		} else if (mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("QCIF")) {
			// QCIF gives the same label whatever the sensor size.
			result = "176x144";
		}
		
		return result;
	}
}

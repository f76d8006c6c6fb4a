/*
 * Shows and edits one camera's alarm-recording settings: an on/off choice, a stream choice, a
 * post-recording length and a file-split length. The camera is found in MainActivity.CameraList by
 * the dev_uid extra. On the first window focus, queryConfig runs cmd_getAlarmRecording on a worker
 * thread, and OK runs setConfig, which copies the fields into
 * mCamera.mUrlCfg.CameraCfg.AlarmRecording and sends cmd_setAlarmRecording. Each worker reports
 * through urlCmd_refresh_ui, which posts message 11 or 12 to the main-thread handler and polls
 * until the handler sets mUrlCmdUpdateUIStat back to END, then asks the handler to close the
 * progress popup.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgAlarmRecordSettingActivity extends Activity {

	/**
	 * Values of mUrlCmdUpdateUIStat: START while a worker thread waits for the handler, END once
	 * the handler has applied the result.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
	public static final int URL_CMD_UPDATE_UI_END = 0xa5a5;
	/**
	 * Sleep between polls in urlCmd_refresh_ui; with 100 tries the wait gives up after about 100 ×
	 * 100 ms = 10 seconds.
	 */
	public static final int GET_CMD_INTERVAL_TIME = 100; //ms
	/**
	 * Used here only to derive the reconnect wait in setConfig: 100 × 10 + 1000 = 2000 ms.
	 */
	public static final int SET_CMD_INTERVAL_TIME = 100; //ms

	/**
	 * Message code for closing the progress popup, kept apart from the result codes 11 and 12 that
	 * the handler also receives.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;
	private Camera mCamera = null;
	private Spinner spinAlarmRecording;
	private Spinner spinRecordStream;
	
	private EditText edtPostRecording;
	private EditText edtFileSplit;

	private Button btnOK;
	private Button btnBack;
	public PopupWindow mInProgressWindow;
	private ProgressDialog progressDialog;
	private Toast mToast = null;
	
	/**
	 * volatile because the handler writes it on the main thread while a worker thread reads it in
	 * the polling loop.
	 */
	private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Set by the worker thread before it posts a result; the handler picks its branch from this
	 * value.
	 */
	private String   curCmd = null;
	/**
	 * True until the first focus change. onCreate clears it when the channel is not connected or
	 * URL commands are not supported, so no query is made then.
	 */
	private boolean  mGetConfig = true;
	private void log_err(String str) {
		System.err.println("CfgAlarmRecordSettingActivity[UID-"+mCamera.getUID()+"]:"+str);
	}

	/**
	 * Reuses one Toast, so a new message replaces the text already showing instead of queuing
	 * behind it.
	 */
	private void toastMsg(CharSequence charSequence) {
		if(mToast!=null) {
			mToast.setText(charSequence);
		}
		else
			mToast=Toast.makeText(this, charSequence, Toast.LENGTH_SHORT);
		mToast.show();
	}

	/**
	 * Both spinner listeners do nothing; the selections are read only when saving, in
	 * setAlarmRecordParam.
	 */
	private AdapterView.OnItemSelectedListener spinAlarmRecordingItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};
	
	private AdapterView.OnItemSelectedListener spinRecordStreamItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setConfig();
		}

	};

	private View.OnClickListener btnBackOnClickListener  = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			quit();
		}

	};

	/**
	 * Runs on the main thread. Code 11 means the command succeeded and 12 that it failed. In both
	 * cases mUrlCmdUpdateUIStat is set to END so the waiting worker thread can continue.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				if (curCmd == "getStorageAlarmRecord") {
					// A spinner shows index 0 when the value is 0 and index 1 otherwise; for
					// example, streamid 2 selects index 1.
					if (mCamera.mUrlCfg.CameraCfg.AlarmRecording.isValid) {
						spinAlarmRecording.setSelection(mCamera.mUrlCfg.CameraCfg.AlarmRecording.enable == 0 ? 0 : 1);
						spinRecordStream.setSelection(mCamera.mUrlCfg.CameraCfg.AlarmRecording.streamid == 0 ? 0 : 1);
						edtPostRecording.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.AlarmRecording.duration));
						edtFileSplit.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.AlarmRecording.splitduration));

						spinAlarmRecording.setEnabled(true);
						spinRecordStream.setEnabled(true);
						edtPostRecording.setEnabled(true);
						edtFileSplit.setEnabled(true);
					}
					else {
						// The fields stay disabled, and because isValid is false, setConfig will
						// not save anything.
						spinAlarmRecording.setEnabled(false);
						spinRecordStream.setEnabled(false);
						edtPostRecording.setEnabled(false);
						edtFileSplit.setEnabled(false);
						log_err(curCmd+"failed");
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if (curCmd == "setStorageAlarmRecord") {
					// A successful save changes no views; it only releases the worker thread.
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}else
					log_err("not my cmd:"+curCmd);
				break;			
			// Any failed get or set disables all four fields, so the user cannot edit values that
			// were not loaded.
			case 12:
				if (curCmd == "getStorageAlarmRecord" || curCmd == "setStorageAlarmRecord") {
                    spinAlarmRecording.setEnabled(false);
                    spinRecordStream.setEnabled(false);
                    edtPostRecording.setEnabled(false);
                    edtFileSplit.setEnabled(false);

					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					toastMsg(curCmd+":failed!");
				}else
					log_err("not my cmd:"+curCmd);
				break;
			case DESTORY_PROGRESS_MESSAGE:
				closeProgress();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getText(R.string.txtAlarmRecording));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.cfg_alarm_record_setting);

		//get selected Device
		Bundle bundle = this.getIntent().getExtras();
		String strUID = bundle.getString("dev_uid");

		for (Camera camera: MainActivity.CameraList) {
			if (strUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}

		// No camera matched the UID; returning here stops the view setup from running.
		if (mCamera == null) {
			finish();
			return;
		}

		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		
        edtPostRecording = (EditText)findViewById(R.id.edtPostRecording);
        edtFileSplit = (EditText)findViewById(R.id.edtFileSplit);
		
		spinAlarmRecording = (Spinner) findViewById(R.id.spinAlarmRecording);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinAlarmRecording.setAdapter(adapter);
		spinAlarmRecording.setSelection(0);
		spinAlarmRecording.setOnItemSelectedListener(spinAlarmRecordingItemSelectedListener);
		
		spinRecordStream = (Spinner) findViewById(R.id.spinRecordStream);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.stream_type, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinRecordStream.setAdapter(adapter2);
		spinRecordStream.setSelection(0);
		spinRecordStream.setOnItemSelectedListener(spinRecordStreamItemSelectedListener);

		// Decides only whether the first-focus query will run; the result is shown in a toast.
		if (mCamera.isChannelConnected()) {
			if (!mCamera.isSupportUrlCmd(0)) {
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		}
		else {
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}

		// The controls start disabled and are enabled only by a get that succeeds with valid data.
		spinAlarmRecording.setEnabled(false);
		spinRecordStream.setEnabled(false);
		edtPostRecording.setEnabled(false);
		edtFileSplit.setEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Focus changes can happen many times, so the flag limits the query to the first one. By
		// then the window is shown, so the popup from showProgress can be anchored to the layout
		// view.
		if (mGetConfig) {
			mGetConfig = false;
			queryConfig();
		}

	}
    @Override
    protected void onDestroy() {
    	// Closes any progress popup that is still showing before the activity goes away.
    	quit();
        super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// quit finishes the activity, and super then handles the back key as usual.
			case KeyEvent.KEYCODE_BACK:
				quit();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void quit() {
		closeProgress();

		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

    /**
     * Runs on a worker thread and blocks it until the handler has processed the result or the
     * 10-second limit passes.
     */
    private void urlCmd_refresh_ui(String CmdStr, boolean result) {
		curCmd = CmdStr;
		// START is set before the message is sent, so the handler's END write cannot be
		// overwritten afterwards.
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		int msg_what = 11;
		if (result==false) {
			msg_what = 12;
		}
		Message msg = handler.obtainMessage();
		msg.what=msg_what;
		handler.sendMessage(msg);
		int count_down = 100;
		// wait until the handler has updated the UI, or give up after count_down tries
		while(true) {
			try {
                Thread.sleep(GET_CMD_INTERVAL_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
			// The pre-decrement stops the loop at the 100th check even if the handler never
			// answers.
			if (mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && --count_down>0) {	
			}else
				break;
		};
	}

	/**
	 * Creates a new focusable PopupWindow on each call and centres it over the settings layout.
	 */
	private void showProgress() {
		LayoutInflater li = getLayoutInflater();
		View root = li.inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_alarm_record_setting), Gravity.CENTER, 0, 0);
	}

	/**
	 * Dismisses the popup only if it is showing, so repeated calls from quit and the handler do
	 * nothing extra.
	 */
	private void closeProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (mInProgressWindow != null) {
			if (mInProgressWindow.isShowing()) {
				mInProgressWindow.dismiss();
			}
		}
	}

	/**
	 * Worker threads must not touch views, so closing the popup goes through the handler. It is
	 * queued after the result message, so the fields are filled before the popup closes.
	 */
	private void notifyDestroyProgressDlg() {
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}

	private void queryConfig() {
		if (mCamera==null)
			return;

		showProgress();

		// The get runs off the main thread because the command blocks. urlCmd_refresh_ui then
		// waits for the fields to be updated before the popup is closed.
		new Thread(new Runnable() {
			public void run() {
				boolean result = mCamera.mUrlCfg.cmd_getAlarmRecording();
				urlCmd_refresh_ui("getStorageAlarmRecord", result);
				notifyDestroyProgressDlg();
			}
		}).start();
	}
	
    /**
     * Copies the UI values into the shared config. isValid is false while the copy is partial and
     * is set again if either number fails to parse, so a later save can send the corrected values.
     */
    private boolean setAlarmRecordParam() {
    	mCamera.mUrlCfg.CameraCfg.AlarmRecording.isValid = false;
		// Spinner positions are stored as they are: index 0 or 1 becomes enable and streamid 0 or
		// 1.
		mCamera.mUrlCfg.CameraCfg.AlarmRecording.enable = spinAlarmRecording.getSelectedItemPosition();
		mCamera.mUrlCfg.CameraCfg.AlarmRecording.streamid = spinRecordStream.getSelectedItemPosition();
        try {
        	mCamera.mUrlCfg.CameraCfg.AlarmRecording.duration=Integer.parseInt(edtPostRecording.getText().toString());
        }
        catch(Exception e) {
        	log_err("setAlarmRecordParam,invalid edtPostRecording:"+edtPostRecording.getText());
        	mCamera.mUrlCfg.CameraCfg.AlarmRecording.isValid = true;
        	return false;
        }
        try {
        	mCamera.mUrlCfg.CameraCfg.AlarmRecording.splitduration=Integer.parseInt(edtFileSplit.getText().toString());
        }
        catch(Exception e) {
        	log_err("setAlarmRecordParam,invalid edtFileSplit:"+edtFileSplit.getText());
        	mCamera.mUrlCfg.CameraCfg.AlarmRecording.isValid = true;
        	return false;
        }

    	mCamera.mUrlCfg.CameraCfg.AlarmRecording.isValid = true;
    	return true;
	}

	private void setConfig() {
		
		if (mCamera == null)
			return;
		
		showProgress();

		new Thread(new Runnable() {
			public void run() {
				// Saving is allowed only after a successful get. Otherwise the thread just closes
				// the progress popup, and no toast or UI change follows. A number that fails to
				// parse is not sent, and a toast says so.
				if (mCamera.mUrlCfg.CameraCfg.AlarmRecording.isValid) {
					// isValid is true only after a successful get, and setAlarmRecordParam keeps
					// it true even when parsing fails.
					if (setAlarmRecordParam()) {
						boolean result = mCamera.mUrlCfg.cmd_setAlarmRecording();
						if (result){
							// After a successful set, the camera reconnects with a 2000 ms wait
							// before the handler is told the result.
							mCamera.waitAndReconnect((SET_CMD_INTERVAL_TIME*10)+1000);
						}
						urlCmd_refresh_ui("setStorageAlarmRecord", result);
					}
					else {
						// The toast must be shown from the main thread, so it is posted to the
						// handler.
						handler.post(new Runnable() {
							public void run() {
								toastMsg("Post-recording or file split invalid!");
							}
						});
					}
				}
				// Runs on every path, including when saving was skipped, so the popup always
				// closes.
				notifyDestroyProgressDlg();
			}
		}).start();
	}

}

/*
 * Shows and edits a camera's alarm snapshot settings (switch, stream, duration, interval) over the
 * camera's URL-command channel. onCreate finds the Camera in MainActivity.CameraList by the
 * "dev_uid" extra, fills the two spinners and disables all four inputs; the first window focus
 * then runs queryConfig once. queryConfig and the OK button's setConfig each run on a worker
 * thread, which posts its result to the handler and then polls mUrlCmdUpdateUIStat until the UI
 * thread marks the step done or about ten seconds pass. The values live in
 * mCamera.mUrlCfg.CameraCfg.AlarmSnapshot, which both the worker and the UI thread read and write.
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
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgAlarmSnapshotSettingActivity extends Activity {
    /**
     * Stays null when no camera matches the uid, and onCreate then finishes.
     */
    private Camera mCamera = null;
    private Toast mToast = null;
    
    public PopupWindow mInProgressWindow;
	private ProgressDialog progressDialog;
	
    /**
     * urlCmd_refresh_ui uses this both as the loop count and the sleep in ms, so it waits at most
     * 100 × 100 ms = 10 s.
     */
    public static final int GET_CMD_INTERVAL_TIME = 100;
    public static final int SET_CMD_INTERVAL_TIME = 100;
    
    public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
    public static final int URL_CMD_UPDATE_UI_END = 0xa5a5;
    /**
     * Volatile because the worker thread polls it while the UI thread's handler resets it to END.
     */
    private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
    /**
     * The handler compares this by reference (==) with the same literals the callers pass; it
     * matches because Java interns string literals.
     */
    private String curCmd = null;
    
    /**
     * Kept apart from 11 and 12, the success and failure codes the handler also receives.
     */
    public static final int DESTORY_PROGRESS_MESSAGE 			  	= 0x100001;
    
    private EditText edtSnapshotDuration;
    private EditText edtSnapshotInterval;
    private Spinner spinAlarmSnapshot;
    private Spinner spinSnapshotStream;

    /**
     * True until the first query runs; onCreate clears it when the channel is down or URL commands
     * are unsupported, so no query is sent.
     */
    private boolean mGetConfig = true;
    
    /**
     * Reads mCamera's UID, so it is only called once onCreate has found the camera.
     */
    private void log_err(String text){
    	System.err.println("CfgAlarmSnapshotSettingActivity[UID-"+mCamera.getUID()+"]:"+text);
    }

    /**
     * Reuses one Toast so a new message replaces the one showing instead of queueing behind it.
     */
    private void toastMsg(CharSequence msg){
        if (mToast != null) {
            mToast.setText(msg);
        } else {
            mToast = Toast.makeText(CfgAlarmSnapshotSettingActivity.this, msg, Toast.LENGTH_SHORT);
        }
        mToast.show();
    }
    
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DESTORY_PROGRESS_MESSAGE:
                closeProgress();
                break;
            // Only this screen's commands lock the inputs and end the worker's wait; any other
            // curCmd is just logged and the worker waits out the full timeout.
            case 12: // url command failed
            	if((curCmd == "getStorageAlarmSnapshot") || (curCmd == "setStorageAlarmSnapshot")){
            		spinAlarmSnapshot.setEnabled(false);
            		spinSnapshotStream.setEnabled(false);
                    edtSnapshotDuration.setEnabled(false);
                    edtSnapshotInterval.setEnabled(false);
            		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
            		toastMsg(curCmd+":failed!");
            	}else{
            		log_err("not my cmd:"+curCmd);
            	}
                break;
            case 11: // url command succeeded
                if(curCmd == "getStorageAlarmSnapshot"){
                    // isValid decides whether the fetched values can be shown; without it the
                    // inputs stay disabled so nothing stale is sent back.
                    if(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.isValid){
                        // Any nonzero enable maps to position 1 and a nonzero streamid to position
                        // 1; e.g. enable=1, streamid=0 selects positions 1 and 0.
                        spinAlarmSnapshot.setSelection((mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.enable == 0) ? 0 : 1);
                        spinSnapshotStream.setSelection((mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.streamid != 0) ? 1 : 0);
                        edtSnapshotDuration.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.duration));
                        edtSnapshotInterval.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.interval));
                        spinAlarmSnapshot.setEnabled(true);
                        spinSnapshotStream.setEnabled(true);
                        edtSnapshotDuration.setEnabled(true);
                        edtSnapshotInterval.setEnabled(true);
                    } else {
                    	spinAlarmSnapshot.setEnabled(false);
                    	spinSnapshotStream.setEnabled(false);
                        edtSnapshotDuration.setEnabled(false);
                        edtSnapshotInterval.setEnabled(false);
                        log_err(curCmd+"failed");
                    }
                    mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                }else if(curCmd == "setStorageAlarmSnapshot"){
                    mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                }else{
                	log_err("not my cmd:"+curCmd);
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(getText(R.string.txtAlarmSnapshot));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.cfg_alarm_snapshot_setting);

        // Assumes the starting intent carries extras with a "dev_uid" string.
        String uid = this.getIntent().getExtras().getString("dev_uid");
        for (Camera camera : MainActivity.CameraList) {
            if (uid.equalsIgnoreCase(camera.getUID())) {
                mCamera = camera;
                break;
            }
        }
        // Return after finish so the rest of onCreate does not dereference a null camera.
        if (mCamera == null){
           	finish();
    		return;
        }
        
        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(btnOKOnClickListener);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBackOnClickListener);
        
        edtSnapshotDuration = (EditText) findViewById(R.id.edtSnapshotDuration);
        edtSnapshotInterval = (EditText) findViewById(R.id.edtSnapshotInterval);

        spinAlarmSnapshot = (Spinner) findViewById(R.id.spinAlarmSnapshot);
        ArrayAdapter<CharSequence> alarmAdapter = ArrayAdapter.createFromResource(this,
                R.array.switch_mode, android.R.layout.simple_spinner_item);
        alarmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinAlarmSnapshot.setAdapter(alarmAdapter);
        spinAlarmSnapshot.setSelection(0);
        
        spinSnapshotStream = (Spinner) findViewById(R.id.spinSnapshotStream);
        ArrayAdapter<CharSequence> streamAdapter = ArrayAdapter.createFromResource(this,
                R.array.stream_type, android.R.layout.simple_spinner_item );
        streamAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSnapshotStream.setAdapter(streamAdapter);
        spinSnapshotStream.setSelection(0);
        
        if(mCamera.isChannelConnected()){
            if(mCamera.isSupportUrlCmd(0)==false){
            	mGetConfig = false;
            	toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
            }
        } else {
            mGetConfig = false;
            toastMsg(getText(R.string.connstus_connection_failed));
        }
        
        // Inputs stay disabled until a get succeeds with valid values.
        spinAlarmSnapshot.setEnabled(false);
        spinSnapshotStream.setEnabled(false);
        edtSnapshotDuration.setEnabled(false);
        edtSnapshotInterval.setEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Running the query on focus, not in onCreate, means the activity's window exists before
        // showProgress anchors its popup to a view; clearing the flag first keeps later focus
        // changes from querying again.
        if(mGetConfig){
            mGetConfig = false;
            queryConfig();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress popup so it does not outlive the activity.
        quit();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            quit();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Reports RESULT_CANCELED on every exit, including after a successful save.
     */
    private void quit() {
        closeProgress();
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i);
        finish();
    }

    /**
     * Runs on a worker thread and blocks it until the UI thread has applied the result or the
     * timeout ends.
     */
    private void urlCmd_refresh_ui(String cmd,boolean succ){
        curCmd = cmd;
        // START is set before the message is sent so the handler's reset to END cannot come first
        // and be overwritten.
        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
        Message msg = handler.obtainMessage();
        msg.what = succ?11:12;
        handler.sendMessage(msg);
            
        // wait until the UI thread has handled the result, or time out
        int i;
        for(i=0;i<GET_CMD_INTERVAL_TIME;i++){
        	try {
                Thread.sleep(GET_CMD_INTERVAL_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Leaves the loop as soon as the handler sets END; if it does so within the first
            // sleep, the worker resumes after about 100 ms.
            if(mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START){
            }else{
                break;
            }
        }
    }

    private void showProgress() {
        LayoutInflater inflater = getLayoutInflater();
        View customProgressView = inflater.inflate(R.layout.in_progress, null);
        mInProgressWindow = new PopupWindow(customProgressView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true); 
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_alarm_snapshot_setting), Gravity.CENTER, 0, 0);
    }
    
	/**
	 * Can be called more than once, since each dismissal is guarded by a null or isShowing check.
	 */
	private void closeProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		if(mInProgressWindow != null && mInProgressWindow.isShowing()) {
			mInProgressWindow.dismiss();
		}
	}

    /**
     * The worker posts this rather than calling closeProgress, because views may only be touched
     * on the UI thread.
     */
    private void notifyDestroyProgressDlg() {
        Message msg = handler.obtainMessage();
        msg.what = DESTORY_PROGRESS_MESSAGE;
        handler.sendMessage(msg);
    }

    private void queryConfig(){
        if(mCamera == null){
            return;
        }
        
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret;

                /* get alarm snapshot config */
                ret = mCamera.mUrlCfg.cmd_getAlarmSnapshot();
                // The popup is closed only after this returns, so it stays up until the UI shows
                // the fetched values or the wait times out.
                urlCmd_refresh_ui("getStorageAlarmSnapshot",ret);

                notifyDestroyProgressDlg();
            }
        }).start();

    }
    
    /**
     * Runs on the worker thread; copies the inputs into the shared config and returns true only if
     * a field changed. A parse failure returns false before the config is touched. isValid is
     * false while fields are written. E.g. stored enable=0 with the spinner at 1 and other fields
     * equal sets enable to 1 and returns true.
     */
    private boolean setAlarmSnapshotParam(){
        boolean change = false;
        int duration;
        int interval;

        try {
            duration = Integer.parseInt(edtSnapshotDuration.getText().toString());
        } catch (Exception e) {
            return change;
        }
        try {
            interval = Integer.parseInt(edtSnapshotInterval.getText().toString());
        } catch (Exception e) {
            return change;
        }
            

        mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.isValid = false;

        // Compares the stored value directly with the spinner position, so a stored enable of 2,
        // shown as position 1, counts as a change.
        if(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.enable != spinAlarmSnapshot.getSelectedItemPosition()){
            mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.enable = spinAlarmSnapshot.getSelectedItemPosition();
            change = true;
        }

        if(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.streamid != spinSnapshotStream.getSelectedItemPosition()){
            mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.streamid = spinSnapshotStream.getSelectedItemPosition();
            change = true;
        }
        if(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.duration != duration){
            mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.duration = duration;
            change = true;
        }
        if(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.interval != interval){
            mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.interval = interval;
            change = true;
        }

        mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.isValid = true;

        return change;
    }

    /**
     * Validates both fields on the UI thread before starting the worker, so nothing out of range
     * is sent.
     */
    private void setConfig(){
        int duration;
        int interval;

        if(mCamera == null){
            return;
        }

        try {
            // If either field fails to parse, the method returns with the same message as out of
            // range.
            duration = Integer.parseInt(edtSnapshotDuration.getText().toString());
        } catch (Exception e) {
            toastMsg(getText(R.string.txtSnapshotDuration).toString() + " invalid! (1-20)");
            return;
        }

        // Duration must be 1 to 20 inclusive; "0" or "21" is rejected with a toast and nothing is
        // sent.
        if(duration < 1 || duration > 20){
            toastMsg(getText(R.string.txtSnapshotDuration).toString() + " invalid! (1-20)");
            return;
        }

        try {
            interval = Integer.parseInt(edtSnapshotInterval.getText().toString());
        } catch (Exception e) {
            toastMsg(getText(R.string.txtSnapshotInterval).toString() + " invalid! (0-86400)");
            return;
        }
        
        // Interval must be 0 to 86400 inclusive.
        if(interval < 0 || interval > 86400){
            toastMsg(getText(R.string.txtSnapshotInterval).toString() + " invalid! (0-86400)");
            return;
        }
            
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret;

                /* set alarm snapshot config */
                if(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.isValid && setAlarmSnapshotParam()){
                    ret = mCamera.mUrlCfg.cmd_setAlarmSnapshot();
                    if(ret){
                        // The reconnect happens before the result is posted, so the progress popup
                        // stays up through it.
                        mCamera.waitAndReconnect(2*1000);
                    }
                    urlCmd_refresh_ui("setStorageAlarmSnapshot", ret);
                }

                notifyDestroyProgressDlg();
            }
        }).start();
    }

    private Button btnOK;
    private Button btnBack;

    /**
     * OK validates and sends but does not leave the screen; only back does.
     */
    private OnClickListener btnOKOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            setConfig();
        }
    };
    /**
     * The Back button exits the same way as the hardware back key.
     */
    private OnClickListener btnBackOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            quit();
        }
    };
}

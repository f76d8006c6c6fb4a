/*
 * Shows a camera's FTP upload settings, loads them from the device and writes edited values back.
 * onCreate finds the Camera in MainActivity.CameraList by the "dev_uid" extra and disables every
 * input. It leaves mGetConfig true only when the channel is connected and supports URL commands,
 * and the first window focus change then runs queryConfig. queryConfig and setConfig each start a
 * worker thread that runs an mUrlCfg command, then calls urlCmd_refresh_ui, which posts message 11
 * or 12 to the handler and polls mUrlCmdUpdateUIStat until the UI thread marks the update done.
 * Both threads end by posting DESTORY_PROGRESS_MESSAGE, so the progress popup is closed on the UI
 * thread; the worker threads and the UI share the FtpUpload struct inside
 * mCamera.mUrlCfg.CameraCfg.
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
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgFtpUploadActivity extends Activity {
	
	/**
	 * Set in onCreate from the shared camera list; if no UID matches, the activity finishes before
	 * any view or listener is wired.
	 */
	private Camera mCamera = null;
	
	private Toast mToast = null;
	
	/**
	 * Prefixes the message with the camera UID, so it can only be called once mCamera is set.
	 */
	private void log_err(String err_msg) {
		System.err.println("CfgFtpUploadActivity[UID-"+mCamera.getUID()+"]:"+err_msg);
	}
	
	private void log_info(String info_msg) {
	}
	/**
	 * Reuses one Toast, so a new message replaces the text of the one already showing instead of
	 * queuing another.
	 */
	private void toastMsg(CharSequence msg) {
		if(mToast != null)
	        mToast.setText(msg);  
	    else  
	    	mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);  
		mToast.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtFtpUpload));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cfg_ftp_upload);

		// The UID match is case-insensitive and the first matching camera wins.
		String uid = this.getIntent().getExtras().getString("dev_uid");
		for (Camera camera : MainActivity.CameraList) {
			if(uid.equalsIgnoreCase(camera.getUID())){
				mCamera = camera;
				break;
			}
		}
		if (mCamera == null) {
			finish();
			return;
		}
		
		this.btnOK = (Button)this.findViewById(R.id.btnOK);
		this.btnOK.setOnClickListener(btnOKOnClickListener);
		
		this.btnBack = (Button)this.findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(btnBackOnClickListener);
		
		this.edtServer = (EditText)this.findViewById(R.id.edtServer);
		this.edtPort = (EditText)this.findViewById(R.id.edtPort);
		this.edtAccount = (EditText)this.findViewById(R.id.edtAccount);
		this.edtPassword = (EditText)this.findViewById(R.id.edtPassword);
		this.edtRemotePath = (EditText)this.findViewById(R.id.edtFtpRemotePath);
		
		this.spinFtpUpload = (Spinner)this.findViewById(R.id.spinFtpUpload);
        ArrayAdapter<CharSequence> adapter_ftpupload = ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
        adapter_ftpupload.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinFtpUpload.setAdapter(adapter_ftpupload);
        spinFtpUpload.setSelection(0);
        spinFtpUpload.setOnItemSelectedListener(spinFtpUploadSelectedListener);
        
		this.spinAuthentication = (Spinner)this.findViewById(R.id.spinAuthentication);
        ArrayAdapter<CharSequence> adapter_authentication = ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
        adapter_authentication.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinAuthentication.setAdapter(adapter_authentication);
        spinAuthentication.setSelection(0);
        spinAuthentication.setOnItemSelectedListener(spinAuthenticationItemSelectedListener);
		
		// Decides whether queryConfig will run. Legacy firmware or a dropped connection clears
		// mGetConfig, so the inputs stay disabled and only a toast explains why.
		if(this.mCamera.isChannelConnected()){
			if(!this.mCamera.isSupportUrlCmd(0)){
				this.mGetConfig = false;
				this.toastMsg(this.getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		}
		else{
			this.mGetConfig = false;
			this.toastMsg(this.getText(R.string.connstus_connection_failed));
		}
		
		// Every input starts disabled; only a successful getStorageFtpSending reply with isValid
		// set enables them again.
		this.spinFtpUpload.setEnabled(false);
		this.spinAuthentication.setEnabled(false);
		this.edtServer.setEnabled(false);
		this.edtPort.setEnabled(false);
		this.edtAccount.setEnabled(false);
		this.edtPassword.setEnabled(false);
		this.edtRemotePath.setEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Clearing the flag before queryConfig means the query runs on the first focus change
		// after onCreate and never again.
		if(this.mGetConfig){
			this.mGetConfig = false;
			queryConfig();
		}
	}

	@Override
	protected void onDestroy() { 
		// quit also runs here, so any progress popup is dismissed when the activity is torn down.
		this.quit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs quit and is still passed to super.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
					quit();
				}
				break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Always returns RESULT_CANCELED, even after a save that succeeded.
	 */
	private  void quit(){
		closeProgress();
	    
	    Intent intent = new Intent();
	    setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	public static final int SET_CMD_INTERVAL_TIME = 100; //check count
	/**
	 * Used as a poll count by urlCmd_refresh_ui: 100 checks of 100 ms bound the wait at about 10
	 * seconds.
	 */
	public static final int GET_CMD_INTERVAL_TIME = 100; //check count
	/**
	 * Message code for closing the progress popup; it differs from the 11 and 12 used for command
	 * results.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;
	private ProgressDialog progressDialog;
	public PopupWindow mInProgressWindow;
    
    public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
    public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;
    /**
     * Marked volatile because the handler writes it on the UI thread while the worker thread polls
     * it.
     */
    private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
    private String curCmd = null;
    /**
     * Runs on a worker thread and blocks it until the handler has applied the result to the UI or
     * the poll count runs out.
     */
    private void urlCmd_refresh_ui(String url_cmd,boolean result){
    	this.curCmd = url_cmd;
    	this.mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
    	
    	Message message = handler.obtainMessage();
		// 11 tells the handler the command succeeded, and 12 that it failed.
		message.what = result ? 11 : 12;
		handler.sendMessage(message);
		
		//wait until the handler has updated the UI, or give up after the check count
		int check_count = GET_CMD_INTERVAL_TIME;
		// Example: if the handler sets END after about 350 ms, the fourth check sees it and the
		// loop exits. If the handler never sets it, the loop exits after 100 sleeps.
		while(true){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// An interrupt only prints the stack trace; the loop keeps counting.
			if(mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START){
				check_count--;
				if(check_count <= 0)
					break;
				continue;
			}
			else
				break;
		}
    }
	
    /**
     * Created during construction on the UI thread, so handleMessage runs there and may touch
     * views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	switch(msg.what){
        		case 11:
        		{
        			//url cmd is ok, update ui
        			if(CfgFtpUploadActivity.this.curCmd == "getStorageFtpSending"){
        				// The inputs become editable only when the camera's reply marked the
        				// config valid.
        				boolean isValid = CfgFtpUploadActivity.this.mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid;
        				CfgFtpUploadActivity.this.spinFtpUpload.setEnabled(isValid);
        				CfgFtpUploadActivity.this.spinAuthentication.setEnabled(isValid);
        				CfgFtpUploadActivity.this.edtServer.setEnabled(isValid);
        				CfgFtpUploadActivity.this.edtPort.setEnabled(isValid);
        				CfgFtpUploadActivity.this.edtAccount.setEnabled(isValid);
        				CfgFtpUploadActivity.this.edtPassword.setEnabled(isValid);
        				CfgFtpUploadActivity.this.edtRemotePath.setEnabled(isValid);
        				if(CfgFtpUploadActivity.this.mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid){
        					// enable and auth map 0 to item 0 and any nonzero value to item 1 of
        					// the switch_mode array; setFtpUploadParam stores the item position
        					// back.
        					CfgFtpUploadActivity.this.spinFtpUpload.setSelection(CfgFtpUploadActivity.this.mCamera.mUrlCfg.CameraCfg.FtpUpload.enable == 0 ? 0 : 1);
        					CfgFtpUploadActivity.this.edtServer.setText(CfgFtpUploadActivity.this.mCamera.mUrlCfg.CameraCfg.FtpUpload.servername);
        					// The port is shown as text and parsed back with Integer.parseInt when
        					// saving.
        					CfgFtpUploadActivity.this.edtPort.setText(String.valueOf(CfgFtpUploadActivity.this.mCamera.mUrlCfg.CameraCfg.FtpUpload.port));
        					CfgFtpUploadActivity.this.spinAuthentication.setSelection(CfgFtpUploadActivity.this.mCamera.mUrlCfg.CameraCfg.FtpUpload.auth == 0 ? 0 : 1);
        					CfgFtpUploadActivity.this.edtAccount.setText(CfgFtpUploadActivity.this.mCamera.mUrlCfg.CameraCfg.FtpUpload.username);
        					CfgFtpUploadActivity.this.edtPassword.setText(CfgFtpUploadActivity.this.mCamera.mUrlCfg.CameraCfg.FtpUpload.password);
        					CfgFtpUploadActivity.this.edtRemotePath.setText(CfgFtpUploadActivity.this.mCamera.mUrlCfg.CameraCfg.FtpUpload.remotepath);
        				}
        				// Setting END releases the worker thread that is polling in
        				// urlCmd_refresh_ui.
        				CfgFtpUploadActivity.this.mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
        			}
        			else if(CfgFtpUploadActivity.this.curCmd == "setStorageFtpSending"){
        				//UI do nothing.
        				CfgFtpUploadActivity.this.mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
        			}
        			else{
        				// In this branch the state stays START, so the worker waits out its full
        				// poll count.
        				CfgFtpUploadActivity.this.log_err("not my cmd:"+CfgFtpUploadActivity.this.curCmd);
        			}
                    break;
        		}
        		case 12:
        		{
        			// A failed read or a failed save locks every input.
        			if(CfgFtpUploadActivity.this.curCmd == "getStorageFtpSending" || CfgFtpUploadActivity.this.curCmd == "setStorageFtpSending"){ 
        	        	CfgFtpUploadActivity.this.spinFtpUpload.setEnabled(false);        	        	

        	        	CfgFtpUploadActivity.this.spinAuthentication.setEnabled(false);
        	        	
        	        	CfgFtpUploadActivity.this.edtServer.setEnabled(false);
        	        	
        	        	CfgFtpUploadActivity.this.edtPort.setEnabled(false);
        	        	
        	        	CfgFtpUploadActivity.this.edtAccount.setEnabled(false);
        	        	
        	        	CfgFtpUploadActivity.this.edtPassword.setEnabled(false);
        	        	
        	        	CfgFtpUploadActivity.this.edtRemotePath.setEnabled(false);
        	        	
        				CfgFtpUploadActivity.this.mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
        				
        				
        				// The toast shows the command name followed by ":failed!".
        				CfgFtpUploadActivity.this.toastMsg(CfgFtpUploadActivity.this.curCmd+":failed!");
                    }
                    else{
    					CfgFtpUploadActivity.this.log_err("not my cmd:"+CfgFtpUploadActivity.this.curCmd);
    				}
        			break;
        		}
        		// Closes the progress popup on the UI thread at the worker's request.
        		case DESTORY_PROGRESS_MESSAGE:
        		{
        			closeProgress();
        			break;
        		}
        		default:
        			break;
        	}
        	super.handleMessage(msg);
		}
	};
    
	private Button btnBack = null;
	private Button btnOK = null;
	
	private Spinner spinFtpUpload = null;
	private Spinner spinAuthentication = null;
	
	private EditText edtServer = null;
	private EditText edtPort = null;
	private EditText edtAccount = null;
	private EditText edtPassword = null;
	private EditText edtRemotePath = null;
	
	/**
	 * True until the first focus change triggers the query, or until onCreate finds the camera
	 * cannot answer URL commands.
	 */
	private boolean mGetConfig = true;

    /**
     * Selections are not acted on when they change; setFtpUploadParam reads both spinners through
     * getSelectedItemPosition at save time.
     */
    private AdapterView.OnItemSelectedListener spinFtpUploadSelectedListener = new AdapterView.OnItemSelectedListener(){
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    private AdapterView.OnItemSelectedListener spinAuthenticationItemSelectedListener = new AdapterView.OnItemSelectedListener(){
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * OK starts the save through setConfig.
     */
    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			CfgFtpUploadActivity.this.setConfig();
		}
    };
    
   	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			CfgFtpUploadActivity.this.quit();
		}
    };
	
    /**
     * Builds a new focusable popup on each call and centres it over the layout root; the field
     * keeps only the latest one.
     */
    private void showProgress() {
		LayoutInflater inflate = this.getLayoutInflater();
		View contentView = inflate.inflate(R.layout.in_progress,null);
		this.mInProgressWindow = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,true);
        this.mInProgressWindow.setTouchable(true);
        this.mInProgressWindow.setOutsideTouchable(true);
        this.mInProgressWindow.setFocusable(true);
		View rootView = findViewById(R.id.layout_cfg_ftp_upload);
		this.mInProgressWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        
    }
    
    /**
     * Dismisses whichever indicators exist, so it can be called when nothing is showing.
     */
    private void closeProgress() {
    	if (this.progressDialog != null) {
    		this.progressDialog.dismiss();
    	}
    	if(this.mInProgressWindow != null && this.mInProgressWindow.isShowing()){
    		this.mInProgressWindow.dismiss();
    	}
    }
    
    /**
     * Worker threads post this message instead of calling closeProgress, because a view may only
     * be touched on the UI thread.
     */
    private void notifyDestroyProgressDlg(){
    	Message message = this.handler.obtainMessage();
		message.what = DESTORY_PROGRESS_MESSAGE;
		this.handler.sendMessage(message);
    }
    
    /**
     * Shows the progress popup on the UI thread, then starts the blocking read on a worker thread.
     */
    private void queryConfig() {
    	if (this.mCamera == null) {
    		return;
    	}
    	
    	this.showProgress();
    	Thread queryConfigThread = new Thread(new Runnable(){
    		public void run() {
    			// When this returns true, FtpUpload is expected to be filled, and the handler
    			// reads it in case 11.
    			boolean result = CfgFtpUploadActivity.this.mCamera.mUrlCfg.cmd_getFtpUpload();
    			CfgFtpUploadActivity.this.urlCmd_refresh_ui("getStorageFtpSending", result);
    			CfgFtpUploadActivity.this.notifyDestroyProgressDlg();
    		}
    	});
    	queryConfigThread.start();
    	
    }
    
    /**
     * Copies the inputs into FtpUpload. isValid is cleared first and set again only at the end.
     * Example: a port of "21x" makes parseInt throw, so the method returns false with isValid
     * false, while enable and servername are already overwritten.
     */
    private boolean setFtpUploadParam(){
    	{
    		this.mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid = false;
    		
    		// Spinner position 0 or 1 becomes enable, mirroring the mapping used when loading.
    		this.mCamera.mUrlCfg.CameraCfg.FtpUpload.enable = this.spinFtpUpload.getSelectedItemPosition();
    		
    		this.mCamera.mUrlCfg.CameraCfg.FtpUpload.servername = this.edtServer.getText().toString();
    		try{
    			this.mCamera.mUrlCfg.CameraCfg.FtpUpload.port = Integer.parseInt(this.edtPort.getText().toString());
    		}
    		catch(Exception e){
    			this.log_err("setFtpUpload,invalid edtPort:"+this.edtPort.getText());
    			return false;
    		}
    		
    		this.mCamera.mUrlCfg.CameraCfg.FtpUpload.auth = this.spinAuthentication.getSelectedItemPosition();
    		
    		this.mCamera.mUrlCfg.CameraCfg.FtpUpload.username = this.edtAccount.getText().toString();
    		this.mCamera.mUrlCfg.CameraCfg.FtpUpload.password = this.edtPassword.getText().toString();
    		
    		this.mCamera.mUrlCfg.CameraCfg.FtpUpload.remotepath = this.edtRemotePath.getText().toString();
    		
    		this.mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid = true;
    	};
    	
    	return true;
    }
    
    /**
     * Runs the save on a worker thread, because the command and waitAndReconnect block.
     */
    private void setConfig(){
    	if (this.mCamera == null) {
    		return;
    	}
    	this.showProgress();
    	Thread setConfigThread = new Thread(new Runnable(){
    		public void run() {
    			// The save goes ahead only if the last read produced valid config. Since a bad
    			// port clears isValid, later saves are skipped until a new read sets it again.
    			if(CfgFtpUploadActivity.this.mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid){
    				if(CfgFtpUploadActivity.this.setFtpUploadParam()){
	    				boolean result = CfgFtpUploadActivity.this.mCamera.mUrlCfg.cmd_setFtpUpload();
	    				// On success, waitAndReconnect(2000) runs before the UI refresh, so the
	    				// progress popup stays up through the reconnect.
	    				if(result){
	        				//wait reconnect for config is changed.
	        				CfgFtpUploadActivity.this.mCamera.waitAndReconnect(2000);
	    				}
	    				CfgFtpUploadActivity.this.urlCmd_refresh_ui("setStorageFtpSending", result);
    				}
    			}
    			// Always posted, even when the save was skipped or the port was invalid, so the
    			// popup is always closed.
    			CfgFtpUploadActivity.this.notifyDestroyProgressDlg();
    		}
    	});
    	setConfigThread.start();
    }
    
}

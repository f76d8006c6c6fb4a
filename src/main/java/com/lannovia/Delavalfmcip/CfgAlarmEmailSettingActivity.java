/*
 * Shows and edits the alarm-email settings of one camera, chosen from MainActivity.CameraList by
 * the UID passed in the launching Intent. onCreate wires the views and disables every input. On
 * the first window-focus gain, queryConfig reads the settings on a worker thread, but only if the
 * channel is connected and supports URL commands. Worker threads call the camera's mUrlCfg get or
 * set command, then urlCmd_refresh_ui posts message 11 or 12 to handler and waits until the UI
 * thread sets mUrlCmdUpdateUIStat back to END. Both sides share curCmd, that status flag and the
 * camera's AlarmEmail block: the handler reads the block into the form, and setAlarmEmailParam
 * writes the form back into it.
 */
package com.lannovia.Delavalfmcip;

import java.util.Iterator;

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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgAlarmEmailSettingActivity extends Activity {
		
	public static final int SET_CMD_INTERVAL_TIME	=	100;
	/**
	 * Sleep in milliseconds between checks in urlCmd_refresh_ui. With its 100 tries, a worker
	 * waits at most about 10 seconds for the UI thread.
	 */
	public static final int GET_CMD_INTERVAL_TIME	=	100;
	//
	private	Camera	mCamera = null;
	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queueing
	 * another toast.
	 */
	private	Toast 	mToast = null;
	
	private Button btnOK;
	private Button btnBack;
	private EditText edtEmailInterval;
	private EditText edtServer;
	private EditText edtPort;
	private EditText edtAccount;
	private EditText edtPassword;
	private EditText edtSender;
	private EditText edtReceiver1;
	private EditText edtReceiver2;
	private EditText edtReceiver3;
	private EditText edtSubject;
	private EditText edtMessage;
	private	Spinner spinEmailSend;
	private	Spinner spinSnapshotStream;
	private	Spinner spinSslConnetcion;
	private	Spinner spinAuthentication;
	
	/**
	 * A new popup is created on each showProgress call. closeProgress dismisses only the latest
	 * one.
	 */
	public PopupWindow	mInProgressWindow;
	private void log_err(String err){
		System.err.println("CfgAlarmEmailSettingActivity["+
							"UID-"+mCamera.getUID()+
							"]:"+err);
	}
	
	private void toastMsg(CharSequence s){
		if(mToast!=null){
			mToast.setText(s);
		}
		else{
			mToast = Toast.makeText(this, s, Toast.LENGTH_SHORT);		
		}
		mToast.show();
	}
	
    private ProgressDialog progressDialog;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	setTitle(getText(R.string.txtAlarmEmail));
        
		// Keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.cfg_alarm_email_setting);
		
		// The launching Intent must carry a "dev_uid" string extra, because the loop below calls
		// equalsIgnoreCase on it directly.
		Bundle bundle = this.getIntent().getExtras();
		String UID = bundle.getString("dev_uid");
		
		// Matching ignores case and stops at the first camera whose UID matches.
		for (Iterator iterator = MainActivity.CameraList.iterator(); iterator.hasNext();) {
			 Camera camera = (Camera) iterator.next();
			 if (UID.equalsIgnoreCase(camera.getUID())) {
				 mCamera = camera;
				 break; 
			 }
		 }		
		
		if(mCamera == null){
	    	finish();
	    	return;
		}
		
		////////// Start to init all UI component ///////////////
        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this.btnOKOnClickListener);

        btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this.btnBackOnClickListener);
        
        edtEmailInterval = (EditText)findViewById(R.id.edtEmailInterval);
        edtServer = (EditText)findViewById(R.id.edtServer);
        edtPort = (EditText)findViewById(R.id.edtPort);
        edtAccount = (EditText)findViewById(R.id.edtAccount);
        edtPassword = (EditText)findViewById(R.id.edtPassword);
        edtSender = (EditText)findViewById(R.id.edtSender);
        edtReceiver1 = (EditText)findViewById(R.id.edtReceiver1);
        edtReceiver2 = (EditText)findViewById(R.id.edtReceiver2);
        edtReceiver3 = (EditText)findViewById(R.id.edtReceiver3);
        edtSubject = (EditText)findViewById(R.id.edtSubject);
        edtMessage = (EditText)findViewById(R.id.edtMessage);
        
        spinEmailSend	= (Spinner) findViewById(R.id.spinEmailSend);
    	ArrayAdapter<CharSequence> adapterEmailSend = ArrayAdapter.createFromResource(
    			this, R.array.switch_mode, android.R.layout.simple_spinner_item);            	
    	adapterEmailSend.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinEmailSend.setAdapter(adapterEmailSend);
    	// Position 0 is shown until a successful query fills in the real value. The listener only
    	// logs the choice.
    	spinEmailSend.setSelection(0);
    	spinEmailSend.setOnItemSelectedListener(spinEmailSendItemSelectedListener);  
    	
    	spinSnapshotStream	= (Spinner)findViewById(R.id.spinSnapshotStream);
    	ArrayAdapter<CharSequence> adapterSnapshotStream = ArrayAdapter.createFromResource(
    			this, R.array.stream_type, android.R.layout.simple_spinner_item);            	
    	adapterSnapshotStream.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinSnapshotStream.setAdapter(adapterSnapshotStream);
    	spinSnapshotStream.setSelection(0);
    	spinSnapshotStream.setOnItemSelectedListener(spinSnapshotStreamItemSelectedListener);
    	
    	spinSslConnetcion	= (Spinner)findViewById(R.id.spinSslConnetcion);
    	ArrayAdapter<CharSequence> adapterSslConnetcion = ArrayAdapter.createFromResource(
    			this, R.array.switch_mode, android.R.layout.simple_spinner_item);            	
    	adapterSslConnetcion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinSslConnetcion.setAdapter(adapterSslConnetcion);
    	spinSslConnetcion.setSelection(0);
    	spinSslConnetcion.setOnItemSelectedListener(spinSslConnetcionItemSelectedListener);
    	
    	spinAuthentication	= (Spinner)findViewById(R.id.spinAuthentication);
    	ArrayAdapter<CharSequence> adapterAuthentication = ArrayAdapter.createFromResource(
    			this, R.array.switch_mode, android.R.layout.simple_spinner_item);            	
    	adapterAuthentication.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinAuthentication.setAdapter(adapterAuthentication);
    	spinAuthentication.setSelection(0);
    	spinAuthentication.setOnItemSelectedListener(spinAuthenticationItemSelectedListener);
    	
    	// mGetConfig stays true, which lets onWindowFocusChanged query automatically, only when
    	// the channel is connected and channel 0 reports URL-command support. Otherwise a toast
    	// explains why nothing loads.
    	boolean bIsSupportUrlCmd = false;
    	if (mCamera.isChannelConnected()) {
    		bIsSupportUrlCmd = mCamera.isSupportUrlCmd(0);
    		if(!bIsSupportUrlCmd){
    			mGetConfig = false;
    			toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
    		}
        }
		else{
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
    	
        ////////// Enabling/Disabling all UI component first ///////////////
        spinEmailSend.setEnabled(false);
        spinSnapshotStream.setEnabled(false);
        spinSslConnetcion.setEnabled(false);
        spinAuthentication.setEnabled(false);
        edtServer.setEnabled(false);
        edtPort.setEnabled(false);
        edtAccount.setEnabled(false);
        edtPassword.setEnabled(false);
        edtSender.setEnabled(false);
        edtReceiver1.setEnabled(false);
        edtReceiver2.setEnabled(false);
        edtReceiver3.setEnabled(false);
        edtSubject.setEnabled(false);
        edtMessage.setEnabled(false);
        edtEmailInterval.setEnabled(false);        
    }

	/**
	 * The spinner listeners only log. setAlarmEmailParam reads the selected positions when OK is
	 * pressed.
	 */
	private OnItemSelectedListener spinEmailSendItemSelectedListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	log_info("EmailSend: "+((position==0)?"OFF":"ON"));
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    private OnItemSelectedListener spinSnapshotStreamItemSelectedListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	log_info("SnapshotStream: "+((position==0)?"0":"1"));
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    private OnItemSelectedListener spinSslConnetcionItemSelectedListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	log_info("SSL: "+((position==0)?"OFF":"ON"));
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    private OnItemSelectedListener spinAuthenticationItemSelectedListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	log_info("Authentic: "+((position==0)?"OFF":"ON"));
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flag is cleared before queryConfig runs. The focusable progress popup changes window
		// focus, and without the clear each change would start another query.
		if(mGetConfig){  
			mGetConfig = false;
			queryConfig();
		}
	}
	
	@Override
    protected void onDestroy() {
		// Runs quit so any progress popup is dismissed before the activity's window goes away.
		quit();
        super.onDestroy();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// The key event is still passed to super afterwards, so the default back handling also
			// runs.
			quit();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void quit() {
    	closeProgress();
        // The result is RESULT_CANCELED with an empty Intent on every exit path, including after a
        // successful save.
        setResult(RESULT_CANCELED, new Intent());  
		finish();
	}
	
    private OnClickListener btnOKOnClickListener = new OnClickListener() {
    	public void onClick(View v) {
    		setConfig();
    	}
    }; 

    private OnClickListener btnBackOnClickListener = new OnClickListener() {
    	public void onClick(View v) {
    		quit();
    	}
    };    
	
    /**
     * True while the automatic first query is still pending. onCreate clears it when the camera
     * cannot take URL commands.
     */
    private boolean	mGetConfig = true;
    
    /**
     * Only equality with these two markers is tested.
     */
    public static final int URL_CMD_UPDATE_UI_START	=	0x5a5a;
    public static final int URL_CMD_UPDATE_UI_END	=	0xa5a5;
    
    /**
     * volatile because the handler writes it on the UI thread while a worker thread reads it in
     * its polling loop.
     */
    private volatile int	mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
    
    /**
     * Set by the worker before it posts a message, and read by the handler to decide which command
     * the message reports on.
     */
    private String	curCmd = null;
    
    /**
     * Runs on a worker thread and blocks until the handler marks the UI update finished. timeOut
     * starts at 100, and after the k-th sleep the loop continues only while 100 - k > 0. That
     * allows at most 100 sleeps of 100 ms, about 10 seconds, before the worker goes on.
     */
    private void urlCmd_refresh_ui(String cmd, boolean bSuccess){
		curCmd = cmd;
		// START is set before the message is sent, so the handler's END cannot be overwritten by a
		// late START.
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
        Message msg = handler.obtainMessage();
        // 11: command succeeded, 12: command failed
        msg.what = bSuccess?11:12;
        handler.sendMessage(msg);
        
        int timeOut = 100;
        do {
        	try {
    			Thread.sleep(GET_CMD_INTERVAL_TIME);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
        } while(mUrlCmdUpdateUIStat==URL_CMD_UPDATE_UI_START && --timeOut > 0);
    }
    
    @SuppressWarnings("deprecation")
	private void showProgress() {
		View layout = getLayoutInflater().inflate(R.layout.in_progress,  null);

		// The popup is focusable and accepts outside touches, so it takes input while a command
		// runs.
		mInProgressWindow = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);  

		mInProgressWindow.setTouchable(true);  
		mInProgressWindow.setOutsideTouchable(true);  
		mInProgressWindow.setFocusable(true);  

		// Centered over the root view of this screen's layout.
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_alarm_email_setting), Gravity.CENTER, 0, 0);
	}

    /**
     * Checks isShowing, so repeated calls from the handler and from quit do nothing extra.
     */
    private void closeProgress(){
        if(progressDialog!=null){
        	progressDialog.dismiss();
        }
        if(mInProgressWindow!=null){
        	if(mInProgressWindow.isShowing()){
        		mInProgressWindow.dismiss();
        	}
        }
    }
    
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;

    /**
     * Created as a field while the activity is constructed on the UI thread, so handleMessage runs
     * there. Every view change driven by a worker goes through this handler.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what){    
            case DESTORY_PROGRESS_MESSAGE:
                closeProgress();
                break;
            case 11:
        		// Matching with == works here because curCmd is only ever assigned these same
        		// string literals, which Java interns.
        		if(curCmd=="getEmailAlarmSending"){
	            	// The inputs follow isValid. A get that succeeds but leaves the block invalid
	            	// keeps the form disabled and unfilled.
	            	boolean bIsValid = mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid;
	            	spinEmailSend.setEnabled(bIsValid);
	            	spinSnapshotStream.setEnabled(bIsValid);
	            	spinSslConnetcion.setEnabled(bIsValid);
	            	spinAuthentication.setEnabled(bIsValid);
	                edtServer.setEnabled(bIsValid);
	                edtPort.setEnabled(bIsValid);
	                edtAccount.setEnabled(bIsValid);
	                edtPassword.setEnabled(bIsValid);
	                edtSender.setEnabled(bIsValid);
	                edtReceiver1.setEnabled(bIsValid);
	                edtReceiver2.setEnabled(bIsValid);
	                edtReceiver3.setEnabled(bIsValid);
	                edtSubject.setEnabled(bIsValid);
	                edtMessage.setEnabled(bIsValid);
	                edtEmailInterval.setEnabled(bIsValid);
	            	
	            	if(mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid){
	            		// Each 0/1 field maps 0 to position 0 and any nonzero value to position 1.
	            		// For example, a streamid of 2 shows as position 1, and saving then stores
	            		// 1.
	            		spinEmailSend.setSelection((mCamera.mUrlCfg.CameraCfg.AlarmEmail.enable==0)?0:1);
	            		spinSnapshotStream.setSelection((mCamera.mUrlCfg.CameraCfg.AlarmEmail.streamid==0)?0:1);
	            		edtEmailInterval.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.AlarmEmail.interval));
	                    edtServer.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.servername);
	                    edtPort.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.AlarmEmail.port));
	                    spinSslConnetcion.setSelection((mCamera.mUrlCfg.CameraCfg.AlarmEmail.ssl==0)?0:1);
	                    spinAuthentication.setSelection((mCamera.mUrlCfg.CameraCfg.AlarmEmail.auth==0)?0:1);
	                    edtAccount.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.username);
	                    edtPassword.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.password);
	                    edtSender.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.sender);
	                    edtReceiver1.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.receiver1);
	                    edtReceiver2.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.receiver2);
	                    edtReceiver3.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.receiver3);
	                    edtSubject.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.subject);
	                    edtMessage.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.message);	                
	            	}
	            	// END is set only after every field is filled, so the worker closes the
	            	// progress popup after the form shows the camera's values.
	            	mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
        		}
        		else if(curCmd=="setEmailAlarmSending"){
        			// A successful set changes no views and only releases the waiting worker.
        			mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
        		}
        		else
        			log_err("not my cmd:"+curCmd);
                break;
            case 12:
        		// A failed get or set disables every input and shows the command name in a toast.
        		if(curCmd=="getEmailAlarmSending" || curCmd=="setEmailAlarmSending"){
	            	spinEmailSend.setEnabled(false);
	            	spinSnapshotStream.setEnabled(false);
	            	spinSslConnetcion.setEnabled(false);
	            	spinAuthentication.setEnabled(false);
	                edtServer.setEnabled(false);
	                edtPort.setEnabled(false);
	                edtAccount.setEnabled(false);
	                edtPassword.setEnabled(false);
	                edtSender.setEnabled(false);
	                edtReceiver1.setEnabled(false);
	                edtReceiver2.setEnabled(false);
	                edtReceiver3.setEnabled(false);
	                edtSubject.setEnabled(false);
	                edtMessage.setEnabled(false);
	                edtEmailInterval.setEnabled(false);
	            	mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	            	toastMsg(curCmd+":failed!");
        		}
        		else
        			log_err("not my cmd:"+curCmd);
                break;            
            }
            super.handleMessage(msg);   
        }
    };
    
    /**
     * Posts to the handler rather than closing directly, because it is called from worker threads
     * and the popup must be dismissed on the UI thread.
     */
    private void notifyDestroyProgressDlg(){
    	Message msg = handler.obtainMessage();
    	msg.what = DESTORY_PROGRESS_MESSAGE;
        handler.sendMessage(msg);    	
    }
    
    /**
     * The worker runs get, then the blocking UI refresh, then the popup close. The popup therefore
     * stays up until the form is filled or the wait times out.
     */
    private void queryConfig(){
    	if(mCamera==null)
    		return;
    	
    	showProgress();
    	
        new Thread(new Runnable() {
            public void run() {
        		boolean bResult;
        		
                bResult = mCamera.mUrlCfg.cmd_getAlarmEmail();
                urlCmd_refresh_ui("getEmailAlarmSending", bResult);
                
            	notifyDestroyProgressDlg();
            }
        }).start();
    }
    
	/**
	 * Copies the form into the camera's AlarmEmail block. isValid is cleared first and set again
	 * at the end, or when parsing fails partway, so that a later OK press can send the corrected
	 * form.
	 */
	private	boolean	setAlarmEmailParam(){
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid = false;
		// Spinner positions are stored as they stand: position 0 becomes 0 and position 1 becomes
		// 1.
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.enable = spinEmailSend.getSelectedItemPosition();
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.streamid = spinSnapshotStream.getSelectedItemPosition();
		
	    int interval;
		try {
			// Blank text, non-digits or a number beyond int range, such as "99999999999", throw
			// NumberFormatException and end the method early. Fields assigned before that point,
			// here enable and streamid, stay changed in the block.
			interval = Integer.parseInt(edtEmailInterval.getText().toString());
		} catch (Exception e) {
			log_err("setAlarmEmailParam,invalid edtEmailInterval:"+edtEmailInterval.getText());
			mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid = true;
			return false;
		}
		// Negative or zero intervals pass parseInt and are stored unchanged.
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.interval = interval;
		
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.servername = edtServer.getText().toString();
	    int serverport;
		try {
			// A port failure returns after interval and servername have already been written into
			// the block.
			serverport = Integer.parseInt(edtPort.getText().toString());
		} catch (Exception e) {
			log_err("setAlarmEmailParam,invalid edtPort:"+edtPort.getText());
			mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid = true;
			return false;
		}
		// No range check is made: "70000" is stored as 70000.
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.port = serverport;
		
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.ssl = spinSslConnetcion.getSelectedItemPosition();
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.auth = spinAuthentication.getSelectedItemPosition();
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.username = edtAccount.getText().toString();
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.password = edtPassword.getText().toString();
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.sender = edtSender.getText().toString();
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.receiver1 = edtReceiver1.getText().toString();
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.receiver2 = edtReceiver2.getText().toString();
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.receiver3 = edtReceiver3.getText().toString();
		// URLCmds percent-encodes every value when it sends the command.
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.subject = edtSubject.getText().toString();
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.message = edtMessage.getText().toString();
		mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid = true;
		return true;
	}
	
	private void setConfig(){
    	if(mCamera==null)
    		return;
    	
    	showProgress();
    	
        new Thread(new Runnable() {
            public void run() {
        		boolean bResult;
    			// isValid is read before the form is parsed. It is false only when the last get
    			// did not produce a valid block, and then nothing is sent.
    			boolean bIsValid = mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid;
        		if(bIsValid){
    				// If the interval or port text is not a number, nothing is sent and a toast
    				// says so. The progress popup is still closed.
    				if(!setAlarmEmailParam()){
    					handler.post(new Runnable() {
    						public void run() {
    							toastMsg("Interval or port invalid!");
    						}
    					});
    					notifyDestroyProgressDlg();
    					return;
    				}
    				
                	bResult = mCamera.mUrlCfg.cmd_setAlarmEmail();
                	if(bResult){
                		// Only after a successful set does the worker call waitAndReconnect(2000).
                		// The UI refresh and popup close wait until that call returns.
                		mCamera.waitAndReconnect(2000);
                	}
					urlCmd_refresh_ui("setEmailAlarmSending", bResult);
        		}
        		
            	// Also reached when isValid was false. In that case only the popup closes, with no
            	// toast.
            	notifyDestroyProgressDlg();
            }
        }).start();
    }
	
    private void log_info(String info){
    }
}

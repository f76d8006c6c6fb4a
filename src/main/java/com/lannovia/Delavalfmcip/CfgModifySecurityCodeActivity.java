/*
 * Changes a camera's security code. It checks the three entered codes against the stored
 * DeviceInfo, sends a set-password IO control to the camera, and on a success reply updates the
 * DeviceInfo, the Camera and the database. onCreate resolves both the Camera and the DeviceInfo by
 * the "dev_uid" extra and registers the activity as the camera's IOTC listener; receiveIOCtrlData
 * forwards each IO control from that camera to the handler as a Message whose what is the IO
 * control type. A 5-second TimerTask posts IO_CTRL_CMD_TIMEOUT to the same handler, and the
 * handler decides what to tell the user from the reply or the timeout. quit unregisters the
 * listener and reports RESULT_OK only after a successful change.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Timer;
import java.util.TimerTask;

public class CfgModifySecurityCodeActivity  extends Activity implements IRegisterIOTCListener  {
	
	/**
	 * Message code for the timeout; it shares the handler's what values with IO control types, so
	 * it must differ from the types handled there.
	 */
	public static final int IO_CTRL_CMD_TIMEOUT = 0xEEEEEEEE;
	
	
	/**
	 * Left null if no camera matches; unlike the FTP screen, the activity does not finish in that
	 * case.
	 */
	private Camera mCamera = null;
	/**
	 * Holds the stored View_Password that the old code is checked against, and the NickName
	 * written back to the database.
	 */
	private DeviceInfo mDevice = null;
	
	private Toast mToast = null;
	
	/**
	 * Reads mCamera.getUID(), so it needs mCamera set.
	 */
	private void log_err(String err_msg) {
		System.err.println("CfgModifySecurityCodeActivity[UID-"+mCamera.getUID()+"]:"+err_msg);
	}
	
	private void log_info(String info_msg) {
	}
	
	/**
	 * Reuses one Toast, so each message replaces the text of the one already showing.
	 */
	private void toastMsg(CharSequence msg) {
		if(this.mToast != null)
	        this.mToast.setText(msg);
	    else  
	    	this.mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		this.mToast.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.dialog_ModifySecurityCode));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.modify_security_code);

		String uid = this.getIntent().getExtras().getString("dev_uid");
		for (Camera camera : MainActivity.CameraList) {
			if(uid.equalsIgnoreCase(camera.getUID())){
				mCamera = camera;
				// Registering here is paired with the unregister call in quit.
				mCamera.registerIOTCListener(this);
				break;
			}
		}
		for (DeviceInfo device : MainActivity.DeviceList) {
			if(uid.equalsIgnoreCase(device.UID)){
				this.mDevice = device;
				break;
			}
		}

		this.edtOldPassword = (EditText)this.findViewById(R.id.edtOldPassword);
		this.edtNewPassword = (EditText)this.findViewById(R.id.edtNewPassword);
		this.edtConfirmPassword = (EditText)this.findViewById(R.id.edtConfirmPassword);
		
		this.btnCancel = (Button)this.findViewById(R.id.btnCancel);
		this.btnCancel.setOnClickListener(this.btnCancelOnClickListener);
		this.btnOK = (Button)this.findViewById(R.id.btnOK);
		this.btnOK.setOnClickListener(btnOKOnClickListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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

	@Override
	protected void onDestroy() { 
		this.quit();
		super.onDestroy();
	}
	
	/**
	 * Reached from Cancel, the back key, the handler after a reply, and onDestroy; the result code
	 * reflects isModifyPassword.
	 */
	private void quit(){
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
		
	    Intent intent = new Intent();
	    setResult(this.isModifyPassword ? RESULT_OK : RESULT_CANCELED, intent);
		finish();
	}
	
	private Button btnOK = null;
	private Button btnCancel = null;
	
	private EditText edtOldPassword;
	private EditText edtNewPassword;
	private EditText edtConfirmPassword;
	
    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			CfgModifySecurityCodeActivity.this.quit();
		}
    };

    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			String old_security_code = CfgModifySecurityCodeActivity.this.edtOldPassword.getText().toString();
			String new_security_code = CfgModifySecurityCodeActivity.this.edtNewPassword.getText().toString();
			String confirm_security_code = CfgModifySecurityCodeActivity.this.edtConfirmPassword.getText().toString();
			// All three fields must be non-empty before anything else is checked.
			if(old_security_code.length() == 0 || new_security_code.length() == 0 || confirm_security_code.length() == 0){
				CfgModifySecurityCodeActivity.this.toastMsg(CfgModifySecurityCodeActivity.this.getText(R.string.tips_all_field_can_not_empty).toString());
				return;
			}
			// The old-code and confirm checks ignore case; for example, a stored "Abc1" accepts
			// "abc1".
			if(!old_security_code.equalsIgnoreCase(CfgModifySecurityCodeActivity.this.mDevice.View_Password)){
				CfgModifySecurityCodeActivity.this.toastMsg(CfgModifySecurityCodeActivity.this.getText(R.string.tips_old_password_is_wrong).toString());
				return;
			}
			if(!new_security_code.equalsIgnoreCase(confirm_security_code)){
				CfgModifySecurityCodeActivity.this.toastMsg(CfgModifySecurityCodeActivity.this.getText(R.string.tips_new_passwords_do_not_match).toString());
				return;
			}
			
			if(CfgModifySecurityCodeActivity.this.mCamera == null){
				return;
			}
			CfgModifySecurityCodeActivity.this.log_info("old-"+old_security_code+",new-"+new_security_code);
			// Stored for the handler, which applies it only when the reply reports success.
			CfgModifySecurityCodeActivity.this.newPassword =  new_security_code;
			CfgModifySecurityCodeActivity.this.showProgress();
			
			// The timer fires once after 5000 ms; the reply branch cancels the task.
			Timer ioctrl_timer = new Timer();
			CfgModifySecurityCodeActivity.this.ioCtrlTimerTask = new TimerTask(){
				public void run() {
					Message message = CfgModifySecurityCodeActivity.this.handler.obtainMessage();
					message.what = IO_CTRL_CMD_TIMEOUT;
					CfgModifySecurityCodeActivity.this.handler.sendMessage(message);
				}
			};
			
			ioctrl_timer.schedule(CfgModifySecurityCodeActivity.this.ioCtrlTimerTask, 1000*5);
			
			// The request carries both the old and the new code; the reply comes back through
			// receiveIOCtrlData.
			CfgModifySecurityCodeActivity.this.mCamera.sendIOCtrl(
				AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ,
				AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(old_security_code,new_security_code));
			
		}
    };
    
    /**
     * Set only after a success reply; quit turns it into RESULT_OK.
     */
    private boolean isModifyPassword = false;
    private String newPassword = null;
    private Handler handler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
            
            switch (msg.what) {
	            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP:
	            {
	            	Bundle bundle = msg.getData();
    				byte[] data = bundle.getByteArray("data");
    				// A first data byte of 0 means success; any other value is reported as a
    				// failure.
    				if(data[0] == 0){
    					CfgModifySecurityCodeActivity.this.toastMsg(CfgModifySecurityCodeActivity.this.getText(R.string.tips_modify_security_code_ok).toString());
    					CfgModifySecurityCodeActivity.this.mDevice.View_Password = CfgModifySecurityCodeActivity.this.newPassword;
    					CfgModifySecurityCodeActivity.this.mCamera.setPwd(CfgModifySecurityCodeActivity.this.newPassword);
    					DatabaseManager dm = new DatabaseManager(CfgModifySecurityCodeActivity.this);
    					// The database row is written with the fixed account "admin" and the new
    					// password.
    					dm.updateDeviceBasicByUID(CfgModifySecurityCodeActivity.this.mDevice.UID, CfgModifySecurityCodeActivity.this.mDevice.NickName, "admin", CfgModifySecurityCodeActivity.this.mDevice.View_Password);
    					CfgModifySecurityCodeActivity.this.isModifyPassword = true;
    				}
    				else{
    					CfgModifySecurityCodeActivity.this.toastMsg(CfgModifySecurityCodeActivity.this.getText(R.string.tips_modify_security_code_failed).toString());
    				}
    				// Cancelling the task stops the timeout from also posting a failure after the
    				// reply has been handled.
    				CfgModifySecurityCodeActivity.this.ioCtrlTimerTask.cancel();
	    			CfgModifySecurityCodeActivity.this.closeProgress();
	                
	                // The activity closes after any reply, whether it succeeded or failed.
	                CfgModifySecurityCodeActivity.this.quit();
	                
	                break;
	            }
	            
	            // On timeout, the popup closes and a failure toast shows, but the activity stays
	            // open with the fields still filled.
	            case CfgModifySecurityCodeActivity.IO_CTRL_CMD_TIMEOUT:
	            {
	            	CfgModifySecurityCodeActivity.this.closeProgress();
	            	
	            	CfgModifySecurityCodeActivity.this.toastMsg(CfgModifySecurityCodeActivity.this.getText(R.string.tips_modify_security_code_failed).toString());
					CfgModifySecurityCodeActivity.this.log_err("Modify Security code timeout!");
	            	break;
	            }

                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

	private ProgressDialog progressDialog;
	public PopupWindow mInProgressWindow;
	public TimerTask ioCtrlTimerTask;
    /**
     * Builds a new focusable popup each time and centres it over the layout root.
     */
    private void showProgress() {
		LayoutInflater inflate = this.getLayoutInflater();
		View contentView = inflate.inflate(R.layout.in_progress,null);
		this.mInProgressWindow = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,true);
        this.mInProgressWindow.setTouchable(true);
        this.mInProgressWindow.setOutsideTouchable(true);
        this.mInProgressWindow.setFocusable(true);
		View rootView = findViewById(R.id.layout_modify_security_code);
		this.mInProgressWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        
    }
    
    /**
     * Dismisses whichever indicators exist, so it is harmless when nothing is showing.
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
	 * These callbacks are required by IRegisterIOTCListener but do nothing here.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm) {
		
	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
		// Only IO controls from this activity's camera are forwarded; the handler reads the bytes
		// back under the key "data".
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);

			Message message = new Message();
			message.what = type;
			message.setData(bundle);
			this.handler.sendMessage(message);
		}
	}

	@Override
	public void receiveSnapshot(Camera camera, int sessionChannel,
			Bitmap snapshot) {
		
	}
}

/*
 * Lets the user view and change a camera's global alarm switch, task switch and minimum motion
 * length through URL commands. onCreate finds the camera in the shared camera list by the UID
 * extra and leaves every control disabled. The first window-focus change starts queryConfig, whose
 * worker thread runs the get command and hands the result to the UI thread through the handler.
 * Pressing OK runs setConfig on a worker thread, which copies the controls into the camera's
 * GlobalOnOff record, sends the set command and reports back the same way. Each worker blocks in
 * urlCmd_refresh_ui until the handler marks the UI update done, then posts the message that closes
 * the progress popup.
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
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgAlarmGlobalSettingActivity extends Activity{
	private Button btnOK;	
	private Button btnBack;	
	private EditText edtMinMotionLen;
	private Spinner spinGlobalAlarmOn;
	private Spinner spinGlobalTaskOn;

	private Camera mCamera = null;

	private Toast mToast = null;
	/**
	 * Reuses one Toast, so quick successive messages replace the shown text instead of queuing
	 * behind it.
	 */
	private void toastMsg(CharSequence s)
	{
		if(mToast != null)
		{
			mToast.setText(s);
		}
		else
		{
			mToast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * Message code that closes the progress popup, kept apart from the result codes 11 and 12.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 1024*1024 + 1;
	public static final int SET_CMD_INTERVAL_TIME = 100; //ms
	public static final int GET_CMD_INTERVAL_TIME = 100; //ms
	public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
	public static final int URL_CMD_UPDATE_UI_END = 0xa5a5;

	/**
	 * Volatile because a worker thread writes START and then polls it, while the UI thread writes
	 * END.
	 */
	private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	private String curCmd = null;
	private ProgressDialog progressDialog;
	public PopupWindow mInProgressWindow;
	/**
	 * Stays true only when the channel is connected and supports URL commands, and is cleared once
	 * the query starts so it runs a single time.
	 */
	private boolean mGetConfig = true;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtGlobalSetting));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cfg_alarm_global_setting);

		// UIDs are compared ignoring case; if none matches, the activity finishes before any view
		// is looked up.
		String UID = getIntent().getExtras().getString("dev_uid");
		for(Camera camera : MainActivity.CameraList)
		{
			if(UID.equalsIgnoreCase(camera.getUID()))
			{
				mCamera = camera;
				break;
			}
		}

		if(mCamera == null)
		{
			finish();
			return ;
		}

		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);

		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		edtMinMotionLen = (EditText)findViewById(R.id.edtMinMotionLen);
		spinGlobalAlarmOn = (Spinner) findViewById(R.id.spinGlobalAlarmOn);
		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(
				this, R.array.switch_mode,android.R.layout.simple_spinner_item);  
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinGlobalAlarmOn.setAdapter(adapter1);
		spinGlobalAlarmOn.setSelection(0);
		
		spinGlobalTaskOn = (Spinner) findViewById(R.id.spinGlobalTaskOn);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
				this, R.array.switch_mode,android.R.layout.simple_spinner_item);  
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinGlobalTaskOn.setAdapter(adapter2);
		spinGlobalTaskOn.setSelection(0);

		if(mCamera.isChannelConnected() == true)
		{
			if(mCamera.isSupportUrlCmd(0) == false)
			{
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}	
		}
		else
		{
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
		
		// Controls stay disabled until a successful get fills them in.
		spinGlobalAlarmOn.setEnabled(false);
		spinGlobalTaskOn.setEnabled(false);
		edtMinMotionLen.setEnabled(false);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The query is deferred from onCreate to the first focus change; clearing the flag keeps
		// later focus changes from querying again.
		if(mGetConfig == true)
		{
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
		// quit runs before the default handling, which still gets the key through super.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			quit();
		}
		return super.onKeyDown(keyCode, event);
	}
	private View.OnClickListener btnOKOnClickListener = new Button.OnClickListener(){
		public void onClick(View v) {
			setConfig();
		}
	};	
	private View.OnClickListener btnBackOnClickListener = new Button.OnClickListener(){
		public void onClick(View v) {
			quit();
		}
	};	

	private void quit()
	{
		closeProgress();
		// Both the back key and the back button report RESULT_CANCELED; onDestroy calls quit
		// again, which closeProgress tolerates.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// A nonzero stored value maps to spinner position 1, so alarmOn 3 shows position 1. A
			// negative motionLength shows "0" with the field disabled.
			case 11: // URL command succeeded
						if(curCmd == "getGlobalOnOff")
						{
							if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid == true)
							{
								spinGlobalAlarmOn.setSelection(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.alarmOn == 0 ? 0 : 1);
								spinGlobalAlarmOn.setEnabled(true);
								
								spinGlobalTaskOn.setSelection(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.taskOn == 0 ? 0 : 1);
								spinGlobalTaskOn.setEnabled(true);
								
								if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength >= 0)
								{
									edtMinMotionLen.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength));
									edtMinMotionLen.setEnabled(true);
								}
								else
								{
									edtMinMotionLen.setText("0");
									edtMinMotionLen.setEnabled(false);
								}
							}
							else
							{
								spinGlobalAlarmOn.setEnabled(false);
								spinGlobalTaskOn.setEnabled(false);
								edtMinMotionLen.setEnabled(false);
							}
							// Setting END releases the worker waiting in urlCmd_refresh_ui.
							mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;

						}
						else if(curCmd == "setGlobalOnOff")
						{
							// Shows the length as stored, so a typed 25 appears as the capped 10.
							if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength >= 0)
							{
								edtMinMotionLen.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength));
							}
							mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
						}
						else
						{
							log_err("not my cmd:"+curCmd);
						}
				break;
			case 12: // URL command failed
				// On failure every control is disabled and the waiting worker is released.
				if((curCmd == "getGlobalOnOff") || (curCmd == "setGlobalOnOff"))
				{
					spinGlobalAlarmOn.setEnabled(false);
					spinGlobalTaskOn.setEnabled(false);
					edtMinMotionLen.setEnabled(false);					
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					toastMsg(curCmd+":failed!");
				}
				else
				{
					log_err("not my cmd:"+curCmd);
				}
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
	private void log_err(String str)
	{
	}

	/**
	 * Runs on a worker thread. curCmd and START are set before posting, so the handler sees them.
	 * It then sleeps 100 per round until END. waitCnt is incremented before the compare, so at
	 * most 100 sleeps happen, about ten seconds.
	 */
	private void urlCmd_refresh_ui(String cmd, boolean bSuccess)
	{
		int waitCnt = 0;
		curCmd = cmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		Message m = handler.obtainMessage();
		m.what= bSuccess ? 11 : 12;
		handler.sendMessage(m);
		// wait until the UI thread has handled the result, or give up after 100 rounds
		do
		{
			try
			{
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}while((mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) && (++waitCnt < GET_CMD_INTERVAL_TIME));		
	}


	private void showProgress()
	{
		View in_progressView = getLayoutInflater().inflate(R.layout.in_progress, null);
		// Focusable popup centred on the layout root; it covers the screen while a command runs.
		mInProgressWindow = new PopupWindow(in_progressView,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		//设置PopupWindow是否能响应点击事件  
		mInProgressWindow.setTouchable(true);  
		//设置PopupWindow是否能响应外部点击事件  
		mInProgressWindow.setOutsideTouchable(true);  
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_alarm_global_setting),
				Gravity.CENTER, 0, 0);  
	}

	private void closeProgress()
	{
		// Each view is checked before dismissal, so this can run when nothing is showing.
		if(progressDialog != null)
			progressDialog.dismiss();
		if((mInProgressWindow != null) && (mInProgressWindow.isShowing()))
			mInProgressWindow.dismiss();
	}

	/**
	 * Posting instead of calling closeProgress keeps the dismissal on the UI thread, because the
	 * callers are worker threads.
	 */
	private void notifyDestroyProgressDlg()
	{
		Message m = handler.obtainMessage();
		m.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(m);
	}	

	private void queryConfig()
	{
		if(mCamera == null)
		{
			return ;
		}
		showProgress();

		new Thread(new Runnable()
		{
			public void run()
			{
				boolean bRet;
				// The handler reads the outcome back from mCamera.mUrlCfg.CameraCfg.GlobalOnOff.
				bRet = mCamera.mUrlCfg.cmd_getGlobalOnOff();
				urlCmd_refresh_ui("getGlobalOnOff", bRet);
				notifyDestroyProgressDlg();	
			}
		}).start();	
	}

	/**
	 * Returns true only when a value changed and was written into the shared record. It returns
	 * false on an unparsable length or when nothing changed, and then nothing is sent. The length
	 * is read only when the stored one is non-negative. Example: stored 1, 0, 5 with positions 1,
	 * 0 and typed 25 gives a length capped to 10, which differs from 5, so the record becomes 1,
	 * 0, 10. Spinner positions are compared raw, so stored 3 against position 1 counts as a
	 * change.
	 */
	private boolean setAlarmGlobalParam()
	{
		int motionLength = -1;
		int alarmOn = spinGlobalAlarmOn.getSelectedItemPosition();
		int taskOn = spinGlobalTaskOn.getSelectedItemPosition();

		if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength >= 0)
		{
			try
			{
				motionLength = Integer.parseInt(edtMinMotionLen.getText().toString());
			}
			catch (Exception e)
			{
				return false;
			}
			if(motionLength > 10)
				motionLength = 10;
		}

		if( (motionLength != mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength) ||
			(alarmOn != mCamera.mUrlCfg.CameraCfg.GlobalOnOff.alarmOn) ||
			(taskOn != mCamera.mUrlCfg.CameraCfg.GlobalOnOff.taskOn) )
		{
			// isValid is false while fields are rewritten. If the second parse fails, it stays
			// false, so later setConfig runs stop at their first check.
			mCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid = false;
			mCamera.mUrlCfg.CameraCfg.GlobalOnOff.alarmOn = alarmOn;
			mCamera.mUrlCfg.CameraCfg.GlobalOnOff.taskOn = taskOn;
			if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength >= 0)
			{
				
				try
				{
					mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength = Integer.parseInt(edtMinMotionLen.getText().toString());
				}
				catch (Exception e)
				{
					return false;
				}
				if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength > 10)
					mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength = 10;
			}
			mCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid = true;
		}
		else
		{
			return false;
		}	
		return true;
	} 
	
	private void setConfig()
	{
		if(mCamera == null)
		{
			return ;
		}
		showProgress();

		new Thread(new Runnable()
		{
			public void run()
			{
				boolean bRet;
				do
				{
					// Stops when no valid configuration is loaded, for example after a failed get.
					if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid == false)
					{
						break;
					}
					
					if(setAlarmGlobalParam() == false)
					{
						break;
					}

					bRet= mCamera.mUrlCfg.cmd_setGlobalOnOff();
					if(bRet == true)
					{
						// After a successful set, the connection is re-established through
						// waitAndReconnect before the UI refresh.
						mCamera.waitAndReconnect(2000);
					}
					urlCmd_refresh_ui("setGlobalOnOff", bRet);
				}while(false);
				notifyDestroyProgressDlg();	
			}
		}).start();	
		
	}	
}

/*
 * Lets the user view and change a camera's Wi-Fi settings. After the window first gains focus, a
 * background thread reads the camera's current Wi-Fi parameters, scans for access points, finds
 * the one whose SSID matches the configured SSID and runs a link test on it. Tapping an access
 * point opens a password dialog whose OK button starts another thread that sends a quick-set
 * request, polls its result, rereads the parameters and repeats the link test. Worker threads
 * report each step through urlCmd_refresh_ui, which posts a success or failure message; the
 * handler then rebuilds the list or shows a toast on the UI thread, while ssidMatchIdx, linkTested
 * and linkedAP, written by the workers, decide how the matched row is marked.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

import java.util.ArrayList;

public class CfgWifiSettingActivity extends Activity {
    /**
     * Code posted by notifyDestroyProgressDlg; the handler reacts to it by closing the progress
     * popup on the UI thread.
     */
    public final static int DESTROY_PROGRESS_MESSAGE = 0x100001;
	private Camera mCamera = null;
	
    private Button btnBack;
    
    /**
     * Display strings backing the list adapter, cleared and rebuilt from the camera's scanned
     * access point list on every reloadWifiAPList call.
     */
    public ArrayList<String> mSSIDList = new ArrayList<String>();
    private ListView lstWifiAPList;
    
    ArrayAdapter<String> adapter; 
    public PopupWindow mInProgressWindow;
    private ProgressDialog progressDialog;
    
    /**
     * ssidMatchIdx is the scanned entry whose SSID equals the configured SSID, or -1 when none
     * matches; the quick-set thread also sets it to the tapped row so that row carries the status
     * mark.
     */
    private int ssidMatchIdx = -1;
    private int choosenSsidIdx = -1;
    /**
     * linkTested becomes true once a link test or quick-set result has finished, and linkedAP is
     * true only when that result was non-negative; together they choose the Linking, Linked or
     * Failed label.
     */
    private boolean linkTested = false;
    private boolean linkedAP = false;
    
	private Toast mToast = null;
	/**
	 * Reuses one Toast so a new message replaces the text of the current one instead of queueing
	 * another toast.
	 */
	private void toastMsg(CharSequence msg) {
		if (mToast != null) {
			mToast.setText(msg);
		} else {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
    
	/**
	 * Handshake values for mUrlCmdUpdateUIStat: a worker sets START before posting, the handler
	 * sets END after processing, and urlCmd_refresh_ui keeps waiting while it is START. The field
	 * is volatile so the worker's polling sees the UI thread's write.
	 */
	public final static int URL_CMD_UPDATE_UI_END = 0xa5a5;
	public final static int URL_CMD_UPDATE_UI_START = 0x5a5a;
 	private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	private String curCmd = null;
	/**
	 * Password most recently submitted through quick-set; the dialog uses it to prefill the
	 * matched row when the last test did not end linked.
	 */
	private String lastFailedPwd = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getText(R.string.txtWiFiSetting));
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.cfg_wifi_setting);

		Bundle bundle = this.getIntent().getExtras();
		String devUID = bundle.getString("dev_uid");
		
		// The camera is found by case-insensitive UID match; with no match the activity finishes
		// before any view is wired.
		for (Camera camera : MainActivity.CameraList) {

			if (devUID.equalsIgnoreCase(camera.getUID())) {

				mCamera = camera;
				break;
			}
		}
		
		if (mCamera == null)
		{
			this.finish();
			return;
		}
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		lstWifiAPList = (ListView)findViewById(R.id.lstWifiAP);
		lstWifiAPList.setOnItemClickListener(wifiApListItemClickListener);
	
		// With the channel down, mGetConfig is cleared so onWindowFocusChanged never starts
		// queryConfig; only a toast is shown and the list stays empty.
		if (mCamera.isChannelConnected() == false)
		{
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		
		}
		
    }
    /**
     * True until the first focus change, so queryConfig runs once per activity instance, after the
     * window is showing and the popup has a view to anchor to.
     */
    private boolean mGetConfig = true;
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		//是否获取配置
		if (mGetConfig) {
			// Cleared before the query so later focus changes, such as after the password dialog
			// closes, do not start another query.
			mGetConfig = false;
			
			queryConfig();
		}
	}

	@Override
	protected void onDestroy() {
		quit();
		super.onDestroy();
	}

	/**
	 * quit closes the progress popup and sets RESULT_CANCELED before the default back handling
	 * runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
		}
		return super.onKeyDown(keyCode, event);
	}
	
    private void quit() {
	    closeProgress();
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
    
    private OnItemClickListener wifiApListItemClickListener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			
			// Kept separately and copied into ssidMatchIdx only when the quick-set thread starts,
			// so cancelling the dialog leaves the current mark unchanged.
			choosenSsidIdx = position;
			
			final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(
					new ContextThemeWrapper(CfgWifiSettingActivity.this,
                            R.style.HoloAlertDialog)).create();


			dlg.setTitle(R.string.txtWifiPassword);

	        LayoutInflater inflate = dlg.getLayoutInflater();

	        View formElementsView = inflate.inflate(R.layout.set_wifi_pwd, null,false);
	        
	        dlg.setView(formElementsView);
	        final TextView txtSSID = (TextView)formElementsView.findViewById(R.id.txtSSIDsel);
	        final EditText edtNewSSIDPassword = (EditText) formElementsView.findViewById(R.id.edtSSIDPass);
	        // For the matched row the dialog shows the configured SSID and key if the last test
	        // linked, otherwise the scanned SSID and the last submitted password or configured
	        // key; other rows start empty. Example: security "WPA2PSK" contains "WPA", so wpaKey
	        // is used.
	        if(position ==ssidMatchIdx)
	        {
	        	if(linkTested && linkedAP)
	        	{
	        		txtSSID.setText(mCamera.mUrlCfg.CameraCfg.WifiParam.ssid);
	        		if(mCamera.mUrlCfg.CameraCfg.WifiParam.security.contains("WPA"))
	        		{
	        			edtNewSSIDPassword.setText(mCamera.mUrlCfg.CameraCfg.WifiParam.wpaKey);
	        		}
	        		else if(mCamera.mUrlCfg.CameraCfg.WifiParam.security.contains("WEP"))
	        		{
	        			edtNewSSIDPassword.setText(mCamera.mUrlCfg.CameraCfg.WifiParam.wepKey);
	        		}
	        		else
	        		{
	        			edtNewSSIDPassword.setText("");
	        		}
	        	}else
	        	{
	        		txtSSID.setText(mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(position).ssid);
	        		
	        		if(lastFailedPwd.isEmpty())
	        		{
		        		if(mCamera.mUrlCfg.CameraCfg.WifiParam.security.contains("WPA"))
		        		{
		        			edtNewSSIDPassword.setText(mCamera.mUrlCfg.CameraCfg.WifiParam.wpaKey);
		        		}
		        		else if(mCamera.mUrlCfg.CameraCfg.WifiParam.security.contains("WEP"))
		        		{
		        			edtNewSSIDPassword.setText(mCamera.mUrlCfg.CameraCfg.WifiParam.wepKey);
		        		}
		        		else
		        		{
		        			edtNewSSIDPassword.setText("");
		        		}
	        		}else
	        		{
	        			edtNewSSIDPassword.setText(lastFailedPwd);
	        		}
	        	}
	        }else
	        {
	        	txtSSID.setText(mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(position).ssid);
	        	edtNewSSIDPassword.setText("");
	        }
	        
	        
	        Button btnCancel = (Button) formElementsView.findViewById(R.id.btnCancel);
	        Button btnOK = (Button) formElementsView.findViewById(R.id.btnOK);
	        btnCancel.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {	        	            	
	            	dlg.dismiss();
	            }
	        });
	        
	        btnOK.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {	        	            	
	            	
	            	// Read before the dialog is dismissed, and captured as final for the worker
	            	// thread.
	            	final String pwd = edtNewSSIDPassword.getText().toString();
	            	
	            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    			imm.hideSoftInputFromWindow(edtNewSSIDPassword.getWindowToken(),0);
	    			
					// Every exit path of the thread below calls notifyDestroyProgressDlg, so the
					// popup shown here is always closed.
					showProgress();
					
					new Thread(new Runnable() {
	    				
	    	     	   
	    	     	    public void run() {
	    	                
	    	     	    	// Makes reloadWifiAPList put the status mark on the tapped row during
	    	     	    	// and after this attempt.
	    	     	    	ssidMatchIdx = choosenSsidIdx;
	    	     	    	
	    	     	    	lastFailedPwd = pwd;
	    	     	    	
	    	     	    	//快速配置
							if(!mCamera.mUrlCfg.cmd_WifiQuickSet(txtSSID.getText().toString(), pwd))
							{
								// Reported as wirelessSetupStart, which the handler turns into the
								// quick-set failure toast.
								urlCmd_refresh_ui("wirelessSetupStart",false);
								
								//停止进度窗口
								notifyDestroyProgressDlg();
								return;
							}
							
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							int retries = 0;
							int result = 0;
							result = mCamera.mUrlCfg.cmd_WifiQuickSetResult();
							// -101: the request is still in progress, poll again
							if(result == -101)
							{
								// Up to 20 more polls 2 s apart, so about 3 + 40 = 43 s at most; a
								// result still -101 after that falls into the negative branch
								// below.
								retries = 20;
								while(result == -101 && retries-- > 0)
								{
									try {
										Thread.sleep(2000);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									result = mCamera.mUrlCfg.cmd_WifiQuickSetResult();
								}
								
							}
							
							// A negative final result, including a timed-out -101, marks the row
							// as tested and failed; the handler reloads the list and toasts.
							if(result < 0)
							{
								linkTested = true;
								linkedAP = false;
								urlCmd_refresh_ui("getWirelessSetupResult",false);
								
								//停止进度窗口
								notifyDestroyProgressDlg();
								return;
							}
							
							// Both flags are reset so the row shows the Linking mark while
							// parameters are reread and the link test runs.
							linkTested = false;
							linkedAP = false;
							// Failure here is reported as setDate, which the handler shows as a
							// quick-set failure.
							if(!mCamera.mUrlCfg.cmd_setDateDummy())
							{
								urlCmd_refresh_ui("setDate",false);
								
								//停止进度窗口
								notifyDestroyProgressDlg();
								return;
							}
							
							if(!mCamera.mUrlCfg.cmd_getWifiParams())
							{
								urlCmd_refresh_ui("getWlan",false);
								
								//停止进度窗口
								notifyDestroyProgressDlg();
								return;
							}
							// Success reloads the list with the fresh parameters; since linkTested
							// is false the matched row reads Linking.
							urlCmd_refresh_ui("getWlan",true);
							
							//开始连接测试
							if(!mCamera.mUrlCfg.cmd_startWifiLinkTest())
							{
								urlCmd_refresh_ui("wlanTestStart",false);
								
								//停止进度窗口
								notifyDestroyProgressDlg();
								return;
							}
							
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							retries = 0;
							result = 0;
							result = mCamera.mUrlCfg.cmd_getWifiLinkTestResult();
							if(result == -101)
							{
								// Same polling budget as the quick-set result: 3 s, then at most
								// 20 polls 2 s apart.
								retries = 20;
								while(result == -101 && retries-- > 0)
								{
									try {
										Thread.sleep(2000);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									result = mCamera.mUrlCfg.cmd_getWifiLinkTestResult();
								}
								
							}
							// The test counts as finished whatever the result; for
							// getWlanTestStatus the handler reloads the list on both outcomes and
							// also toasts on failure.
							linkTested = true;
							if(result >= 0)
							{
								
								linkedAP = true;
							}
							urlCmd_refresh_ui("getWlanTestStatus",result >= 0);
							//停止进度窗口
							notifyDestroyProgressDlg();
							
							
	    	     	    }
	    	     	}).start();
					
	            	// The dialog closes at once; the worker thread continues and reports only
	            	// through the handler.
	            	dlg.dismiss();
	            	
	            }
	        });

	        dlg.show();

		}
		
	};
	
	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			quit();
		}
	};
	
	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity
	 * and handleMessage runs there, where views may be touched.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			byte[] byteContent = data.getByteArray("data");

			switch (msg.what) {
			// Code 11 is the success code sent by urlCmd_refresh_ui; success of getWlanList,
			// getWlan or getWlanTestStatus rebuilds the list, and other steps only release the
			// worker.
			case 11:

				if(curCmd == "wlanScan"){

                }else if(curCmd ==  "getWlanList"){
                	reloadWifiAPList();

                }else if(curCmd == "getWlan"){
                	reloadWifiAPList();
                    
                }else if(curCmd == "wlanTestStart"){
                    
                }else if (curCmd == "getWlanTestStatus")
                {
                	reloadWifiAPList();
                }else if(curCmd == "wirelessSetupStart"){
                	
                }
				 
				// Releases the worker thread waiting in urlCmd_refresh_ui.
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;
				
			// Code 12 is the failure code: each step gets its own toast, and getWlanTestStatus and
			// getWirelessSetupResult also reload the list so the matched row reads Failed.
			case 12:
			
				if(curCmd == "wlanScan"){
					toastMsg(getText(R.string.tips_scan_wifi_failed));
                }else if(curCmd ==  "getWlanList"){
                	toastMsg(getText(R.string.tips_scan_wifi_failed));
                }else if(curCmd == "getWlan"){
                	toastMsg(getText(R.string.tips_get_wifi_params_failed));
                }else if(curCmd == "setDate")
                {
                	toastMsg(getText(R.string.tips_wifi_quick_set_failed));
                }else if(curCmd == "wlanTestStart"){
                	toastMsg(getText(R.string.tips_wifi_link_test_failed));
                }else if (curCmd == "getWlanTestStatus")
                {
                	reloadWifiAPList();
                	toastMsg(getText(R.string.tips_wifi_link_test_failed));
                }else if(curCmd == "wirelessSetupStart"){
                	toastMsg(getText(R.string.tips_wifi_quick_set_failed));
                }
                else if(curCmd == "getWirelessSetupResult")
                {
                	reloadWifiAPList();
                	toastMsg(getText(R.string.tips_wifi_quick_set_failed));
                }
				
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;

			case DESTROY_PROGRESS_MESSAGE:
				
				closeProgress();
				break;

			// The shown senders post only 11, 12 or DESTROY_PROGRESS_MESSAGE, so this branch
			// covers any other code.
			default:
				toastMsg("set wifi failed!");
				break;
			}

			super.handleMessage(msg);
		}

	};
	
	private void log_err(String msg)
	{
		System.err.println("CfgWifiSettingActivity[UID-" + mCamera.getUID() + "]:" + msg);
	}
	
	private void log_info(String msg)
	{
	}
	
	/**
	 * Lists WifiList.cnt entries only when WifiList.isValid, else the list becomes empty. Example:
	 * entry "Home" with signal 80, matched, tested and linked, reads "Home  [80%]  " followed by
	 * the linked text.
	 */
	private void reloadWifiAPList()
	{
		mSSIDList.clear();
		
		if (mCamera.mUrlCfg.CameraCfg.WifiList.isValid) {

			for (int wifiAPIdx=0; wifiAPIdx < mCamera.mUrlCfg.CameraCfg.WifiList.cnt; wifiAPIdx++) {
				 
				 if(ssidMatchIdx == wifiAPIdx)
				 {
					 if(!linkTested)
					 mSSIDList.add(mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(wifiAPIdx).ssid + "  ["
					    		+ mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(wifiAPIdx).signal + "%]  " + getText(R.string.tips_mark_Wifi_Linking));
					 else
					 mSSIDList.add(mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(wifiAPIdx).ssid + "  ["
							    		+ mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(wifiAPIdx).signal + "%]  " 
							    		+ (linkedAP ?getText(R.string.tips_mark_Wifi_Linked):getText(R.string.tips_mark_Wifi_Failed)));

				 } else
					 mSSIDList.add(mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(wifiAPIdx).ssid + "  ["
					    		+ mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(wifiAPIdx).signal + "%]");

			}
		}
		// 绑定到适配器
		adapter = new ArrayAdapter<String>(this,
				R.layout.account_list_row, mSSIDList);
		lstWifiAPList.setAdapter(adapter);
	}
	
	/**
	 * Called from worker threads; blocking after the post keeps the next step from overwriting
	 * curCmd or the status flags before the handler has used them.
	 */
	private void urlCmd_refresh_ui(String cmd, boolean result)
    {

    	curCmd = cmd;
    	mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
    	
    	// 0x0b is 11 for success and 0x0c is 12 for failure, matching the handler's two cases.
    	int mes = 0x0b;
    	if(!result)
    		mes = 0x0c;
    	
		 Message msg = handler.obtainMessage();
		 msg.what = mes;
		 handler.sendMessage(msg);

    	// wait up to about 10 s for the UI thread to handle the message
    	int i = 100;
    	do {

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} while ((mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) && (--i > 0));

    }
	
	/**
	 * Each call creates a new PopupWindow and replaces the reference, so closeProgress can dismiss
	 * only the latest one.
	 */
	private void showProgress() {
		View progressView = getLayoutInflater().inflate(R.layout.in_progress, null, false);
		mInProgressWindow = new PopupWindow(progressView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);

		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) CfgWifiSettingActivity.this
				.findViewById(R.id.layout_cfg_wifi_setting), Gravity.CENTER, 0, 0);
	}
	
	private void closeProgress()
	{
		if (null != progressDialog) {
			progressDialog.dismiss();
		}
		
		/* 关闭进度显示 */
		if (null != mInProgressWindow && mInProgressWindow.isShowing()) {
			mInProgressWindow.dismiss();
		}
		
	}
	
	private void notifyDestroyProgressDlg()
	{
		Message msg;
    	// Workers post this instead of calling closeProgress so the popup is dismissed on the
    	// handler's thread.
    	msg = handler.obtainMessage();
    	msg.what = DESTROY_PROGRESS_MESSAGE;

    	handler.sendMessage(msg);
	}
	
	 /**
     * 获取配置参数
     */
    private void queryConfig()
    {
        if (null == mCamera)
        {
            return;
        }
        //界面上显示进度
        showProgress();
        
    	new Thread(new Runnable() {
    		   
    	    public void run() {	    
    	    	
    	    	int result = 0;
    	    	// Clears the status so no row is marked until a match is found and tested.
    	    	ssidMatchIdx = -1;
    	    	linkTested = false;
    	    	linkedAP = false;
    	    	 
    	     	// Parameters are read first because the match loop compares scanned SSIDs with
    	     	// WifiParam.ssid.
    	     	if(!mCamera.mUrlCfg.cmd_getWifiParams())
    	     	{
    	     		urlCmd_refresh_ui("getWlan",false);
    	     		//停止进度窗口
    				notifyDestroyProgressDlg();
    	     		
    	     		return;
    	     	}
    	     	
    	     	if(!mCamera.mUrlCfg.cmd_scanWifi())
		     	{
    	     		urlCmd_refresh_ui("wlanScan",false);
    	     		
    	     		//停止进度窗口
    				notifyDestroyProgressDlg();
		     		return;
		     	}
				
    	     	try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
    	     	int retries = 0;
    					
    			result = mCamera.mUrlCfg.cmd_scanWifiResult();
    			// -101: the scan is still in progress, poll again
    			if(result == -101)
    			{
    				retries = 20;
    				while(result == -101 && retries-- > 0)
    				{
    					try {
    						Thread.sleep(2000);
    					} catch (InterruptedException e1) {
    						e1.printStackTrace();
    					}
    					result = mCamera.mUrlCfg.cmd_scanWifiResult();
    				}
    				
    			}
				
				// result is the scanned entry count after polling, and a negative result skips the
				// loop. Example: result 5 with entry 2 equal to the configured SSID gives
				// ssidMatchIdx 2; the first match wins.
				for (int wifiAPIdx=0; wifiAPIdx < result; wifiAPIdx++) {
					 
					
					if(mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(wifiAPIdx).ssid.contentEquals(mCamera.mUrlCfg.CameraCfg.WifiParam.ssid))
					{
						ssidMatchIdx = wifiAPIdx;
						break;
					}
			    }
				urlCmd_refresh_ui("getWlanList",result >= 0);
				// The link test runs only if the configured SSID was found in the scan; otherwise
				// the progress closes with no row marked.
				if(ssidMatchIdx >= 0)
				{
					//开始连接测试
					if(!mCamera.mUrlCfg.cmd_startWifiLinkTest())
					{
						urlCmd_refresh_ui("wlanTestStart",false);
						
						//停止进度窗口
						notifyDestroyProgressDlg();
						return;
					}
					
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					retries = 0;
	
					result = mCamera.mUrlCfg.cmd_getWifiLinkTestResult();
					if(result == -101)
					{
						retries = 20;
						while(result == -101 && retries-- > 0)
						{
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							result = mCamera.mUrlCfg.cmd_getWifiLinkTestResult();
						}
						
					}
					linkTested = true;
					if(result >= 0)
					{
						
						linkedAP = true;
					}
					urlCmd_refresh_ui("getWlanTestStatus",result >= 0);
				}
				
				//停止进度窗口
				notifyDestroyProgressDlg();
								
    	    }
    	}).start();
    }
    
    private void setConfig()
    {
        if (null == mCamera)
        {
            return;
        }
    }

 }

/*
 * Lets the user view and change a camera's voice-detection switch and sensitivity through the
 * camera's URL-command configuration. onCreate matches the camera and device by UID, and the first
 * window-focus event starts a worker thread that reads the settings. queryConfig and setConfig
 * each run the camera command on a worker thread and then call urlCmd_refresh_ui. That method
 * passes the result to the UI-thread handler through curCmd and a volatile status flag, then
 * blocks until the handler finishes or times out. A final message from the worker closes the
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
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgVoiceDetectionSettingActivity extends Activity
{

    /**
     * Message code that makes the handler close the progress popup on the UI thread.
     */
    public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;

    /**
     * Used by urlCmd_refresh_ui both as the sleep in milliseconds and as the maximum number of
     * sleeps.
     */
    public static final int GET_CMD_INTERVAL_TIME = 100;
    public static final int SET_CMD_INTERVAL_TIME = 100;
    
    private Camera mCamera = null;
    private DeviceInfo mDevice = null;
    private Button btnBack = null;
    private Button btnOK = null;
    private Spinner spinVoiceDetectionOn = null;
    private SeekBar sbSensitivity = null;
    private Toast mToast = null;
    private ProgressDialog progressDialog = null;
    public PopupWindow mInProgressWindow = null;

    
    /**
     * Handshake values: the worker sets START before posting a result, and the handler sets END
     * once the UI reflects it.
     */
    public static final int URL_CMD_UPDATE_UI_START = 0x5a5a; 
    public static final int URL_CMD_UPDATE_UI_END   = 0xa5a5; 
    /**
     * Volatile because the UI-thread handler writes it while a worker thread polls it.
     */
    private volatile int mUrlCmdUpdateUIStat   =URL_CMD_UPDATE_UI_END;
    
    /**
     * Tells the handler which command a message 11 or 12 belongs to; set by the worker just before
     * posting.
     */
    private String curCmd = new String();

    /**
     * Stays true only when the channel is connected and supports URL commands, so the query runs
     * once at most.
     */
    private boolean mGetConfig = true;
    
    private void log_info(String string) 
    {
    }
    private void log_err(String string) 
    {
       // Reads mCamera, so it must only be called after onCreate has found the camera.
       System.err.println("CfgVoiceDetectionSettingActivity[UID-"+mCamera.getUID()+"]:"+string);
    }

    /**
     * Reuses one Toast, so a newer message replaces the text of one still on screen instead of
     * queuing behind it.
     */
    private void toastMsg(CharSequence msg) 
    {
        if (mToast != null) 
        {
            mToast.setText(msg);
        } 
        else 
        {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setTitle(getText(R.string.txtVoiceDetection));

        // Keeps the screen on while the settings page is open.
        getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON , LayoutParams.FLAG_KEEP_SCREEN_ON );
        setContentView(R.layout.cfg_voice_detection);
        
        Bundle bundle = getIntent().getExtras();
        String UID = bundle.getString("dev_uid");
        
        // UIDs are matched ignoring case against the lists kept by MainActivity; the first match
        // wins.
        for(Camera camera : MainActivity.CameraList)    
        {
            if (UID.equalsIgnoreCase(camera.getUID()) == true) 
            {
                mCamera = camera;
                break;
            }
        }

        for(DeviceInfo device : MainActivity.DeviceList)    
        {
            if (UID.equalsIgnoreCase(device.UID) == true) 
            {
                mDevice = device;
                break;
            }
        }

        // Without both a camera and its device record there is nothing to configure, so the
        // activity closes at once.
        if( (mDevice == null) || (mCamera == null) ) 
        {
            finish();
            return;
        }


        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(btnOKOnClickListener);

        btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBackOnClickListener);

        spinVoiceDetectionOn = (Spinner)findViewById(R.id.spinVoiceDetectionOn);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.switch_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinVoiceDetectionOn.setAdapter(adapter);
        // Both controls start disabled and only become usable after a successful read in the
        // handler.
        spinVoiceDetectionOn.setSelection(0);
        spinVoiceDetectionOn.setEnabled(false);

        sbSensitivity = (SeekBar)findViewById(R.id.sbSensitivity);
        // Ten steps; the handler and setConfig convert between these and the camera's 0 to 100
        // sensitivity.
        sbSensitivity.setMax(10);
        sbSensitivity.setProgress(0);
        sbSensitivity.setEnabled(false);

        if(mCamera.isChannelConnected()) 
        {
            if(mCamera.isSupportUrlCmd(0)) 
            {
            }
            else
            {
            	// Firmware without URL-command support or a lost connection skips the query
            	// entirely and only shows a toast.
            	mGetConfig = false;
                toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
            }
        }
        else 
        {
        	mGetConfig = false;
            toastMsg(getText(R.string.connstus_connection_failed));        
        }
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);

        // Cleared before querying so later focus changes, such as closing the popup, do not start
        // another read.
        if(mGetConfig) 
        {
        	mGetConfig = false;
            queryConfig();
        }
    }

    @Override
    protected void onDestroy() 
    {
        // Dismisses the popup so it is not left attached to a window that is going away.
        quit();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
            // Returns true or false from super, so the key still reaches the default Back handling
            // after quit.
            quit();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void quit()
    {
        closeProgress();
        // Every way out reports RESULT_CANCELED, even after a successful save.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
        
    // Posts the command result to the UI handler and waits until it has been handled (or times out).
    private void urlCmd_refresh_ui(String cmd, boolean success)
    {
        // Runs on a worker thread; it waits at most 100 sleeps of 100 ms, about ten seconds, for
        // the handler.
        int iWaitCnt = 0; 
        this.curCmd = cmd;
        
        iWaitCnt = GET_CMD_INTERVAL_TIME;

        // Set before sending so the handler's reset to END cannot be overwritten afterward.
        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
        
        Message message = handler.obtainMessage();
        if(success) {
            message.what = 11;
        }
        else {
            message.what = 12;                
        }
        handler.sendMessage(message);

        // The counter is decremented before the test, so the loop sleeps at most 100 times; it
        // stops early once the handler sets END.
        do 
        {
        	try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	
        }while((mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) && (--iWaitCnt > 0));
    }

    
    private Handler handler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
                case 11:
                {
                    // Compared by reference with the same literals passed in queryConfig and
                    // setConfig.
                    if(curCmd == "getVad")
                    {
                      if( mCamera.mUrlCfg.CameraCfg.VoiceDetection.isValid == true)
                      {
                          spinVoiceDetectionOn.setEnabled(true);
                          // The enable value is used directly as the spinner position from the
                          // switch_mode array.
                          spinVoiceDetectionOn.setSelection(mCamera.mUrlCfg.CameraCfg.VoiceDetection.enable);

                          sbSensitivity.setEnabled(true);
                          // Reverses the scale: a sensitivity of 70 gives 10 - 7 = 3, and 75 also
                          // gives 3 because integer division drops the remainder.
                          sbSensitivity.setProgress(10 - (mCamera.mUrlCfg.CameraCfg.VoiceDetection.sensitivity / 10));
                      }
                      else
                      {
                          spinVoiceDetectionOn.setEnabled(false);
                          
                          sbSensitivity.setEnabled(false);

                          log_err(curCmd + "failed");                          
                      }
                      
                      mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                    }
                    else if(curCmd == "setVad")
                    {
                        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                    }                      
                    else
                    {
                        // The status is not reset here, so the waiting worker runs until its
                        // timeout.
                        log_err("not my cmd:"+curCmd);                        
                    }
                    
                }break;
                case 12:
                {
                    if((curCmd == "getVad") 
                        || (curCmd == "setVad") )
                    {
                        // Any failure, even of a save, locks the controls, so the user must reopen
                        // the page to try again.
                        spinVoiceDetectionOn.setEnabled(false);                      
                        sbSensitivity.setEnabled(false);

                         mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;

                        toastMsg(curCmd + ":failed!");
                    }
                    else
                    {
                        log_err("not my cmd:"+curCmd);                        
                    }
                    
                }break;
                case DESTORY_PROGRESS_MESSAGE:
                {
                    closeProgress();
                }break;
                default:
                    break;
            }
            // The popup is closed on this thread, since PopupWindow must be dismissed from the UI
            // thread.
            super.handleMessage(msg);
        }
    };

    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() 
    {   
        @Override
        public void onClick(View v) 
        {
            setConfig();
        }
    };

    private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() 
    {   
        @Override
        public void onClick(View v) 
        {
            quit();
        }
    };

    private void showProgress() 
    {
    	View view = getLayoutInflater().inflate(R.layout.in_progress, null);
    	// Each call builds a new focusable popup, centered on the layout's root view, which takes
    	// input while it shows.
    	mInProgressWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
    	mInProgressWindow.setTouchable(true);
    	mInProgressWindow.setOutsideTouchable(true);
    	mInProgressWindow.setFocusable(true);
    	mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_voice_detection), Gravity.CENTER, 0, 0);
    }

    private void closeProgress() 
    {
        // Each object is checked for null before use; the popup is dismissed only while it is
        // showing.
        if (null != progressDialog) 
        {    
            progressDialog.dismiss();
        } 
    	
        if (null != mInProgressWindow) 
        {    
        	if(mInProgressWindow.isShowing())
        	{
        		mInProgressWindow.dismiss();
        	}
        } 
    }

    private void notifyDestroyProgressDlg() 
    {
    	// Sent only after urlCmd_refresh_ui returns, so the popup stays up until the UI has been
    	// updated or the wait has timed out.
    	Message message = handler.obtainMessage();
        message.what = DESTORY_PROGRESS_MESSAGE;
        handler.sendMessage(message);
    }

    
    private void queryConfig() 
    {
        if(mCamera == null)
            return;
              
        showProgress();
        new Thread(new Runnable() 
        {
            @Override
            public void run() 
            {
                // Blocking network call; the result fills
                // mCamera.mUrlCfg.CameraCfg.VoiceDetection, which the handler then reads.
                boolean result = mCamera.mUrlCfg.cmd_getVoiceDetection();
                urlCmd_refresh_ui("getVad", result);
                
                notifyDestroyProgressDlg();
            }
        }).start();
    }

    private void setConfig() 
    {       
        if(mCamera == null)
            return;
        
        showProgress();
        new Thread(new Runnable() 
        {
            @Override
            public void run() 
            {
                boolean result = false;
                boolean bChangeCfg = false;
                // If no valid configuration was read, nothing is sent and only the popup is
                // closed.
                if(mCamera.mUrlCfg.CameraCfg.VoiceDetection.isValid== true)
                {
                    // The widgets are read from this worker thread, and the shared config object
                    // is changed before the command is sent.
                    if(mCamera.mUrlCfg.CameraCfg.VoiceDetection.enable != spinVoiceDetectionOn.getSelectedItemPosition())
                    {
                        mCamera.mUrlCfg.CameraCfg.VoiceDetection.enable = spinVoiceDetectionOn.getSelectedItemPosition();
                        bChangeCfg = true;
                    }

                    // Progress 3 becomes 100 - 30 = 70; a value read as 75 differs from 70, so
                    // saving sends 70 even if the user changed nothing.
                    if(mCamera.mUrlCfg.CameraCfg.VoiceDetection.sensitivity != (100-(sbSensitivity.getProgress() * 10)) )
                    {
                        mCamera.mUrlCfg.CameraCfg.VoiceDetection.sensitivity = (100-(sbSensitivity.getProgress() * 10));
                        bChangeCfg = true;
                    }

                    // With no differences, no command is sent and no result message is posted.
                    if(bChangeCfg)
                    {
                        result = mCamera.mUrlCfg.cmd_setVoiceDetection();

                        if(result )
                        {
                            // On success the camera is reconnected with a 2000 argument before the
                            // handler is told.
                            mCamera.waitAndReconnect(2000);
                        }

                        urlCmd_refresh_ui("setVad", result);
                    }
                }                
                
                notifyDestroyProgressDlg();
            }
        }).start();
    }
}

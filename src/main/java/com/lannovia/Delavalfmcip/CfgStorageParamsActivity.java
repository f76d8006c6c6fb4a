/*
 * Lets the user view and change a camera's storage settings through the camera's URL configuration
 * commands: storage switch, NAS or SD device, directory, space and file limits, and NAS path and
 * credentials. onCreate finds the camera by the UID passed in the intent and builds every row and
 * spinner hidden and disabled. On first window focus, queryConfig fetches the settings on a worker
 * thread. That worker posts a result message to the handler, then polls a volatile flag until the
 * handler has applied the result to the views, and only then posts the message that closes the
 * progress popup. OK runs setConfig, which copies the views into the camera's StorageParams and
 * sends them in the same way, while the two spinner listeners show or hide rows from the storage
 * switch and device choice.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgStorageParamsActivity extends Activity {
	
	private Button btnOK = null;
	private Button btnBack = null;
	private Spinner spinStorageOn = null;
	private EditText edtStorageDir = null;
	private Spinner spinMaxStoreSpace = null;
	private Spinner spinMaxStoreFile = null;
	private EditText edtNasUrl = null;
	private Spinner spinNasAuth = null;
	private EditText edtNasUser = null;
	private EditText edtNasPass = null;
	private Spinner spinStorageDev = null;
	private RelativeLayout rlStorageDev = null;
	private RelativeLayout rlStorageDir = null;
	private RelativeLayout rlStorageSpace = null;
	private RelativeLayout rlStorageFile = null;
	private RelativeLayout rlNasUrl = null;
	private RelativeLayout rlNasAuth = null;
	private RelativeLayout rlNasUser = null;
	private RelativeLayout rlNasPass = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Created anew by each showProgress call and dismissed by closeProgress, which runs both from
	 * the worker's final message and from quit.
	 */
	public PopupWindow mInProgressWindow;
	private Camera mCamera = null;
	private Toast mToast = null;
	/**
	 * Handshake between a worker thread and the main thread: urlCmd_refresh_ui sets START before
	 * posting its message, and the handler sets END once it has applied the result. Being volatile
	 * makes that write visible to the polling worker.
	 */
	private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Names the command whose result the next message 11 or 12 carries; the worker writes it just
	 * before sending that message.
	 */
	private String curCmd = null;
	/**
	 * One-shot flag. onCreate clears it when the channel is down or the firmware lacks URL
	 * commands, and it is cleared again just before the first query, so later focus changes do not
	 * fetch again.
	 */
	private boolean mGetConfig = true;

	public static final int SET_CMD_INTERVAL_TIME=100;//ms
	/**
	 * Sleep between polls in urlCmd_refresh_ui, used for both get and set results.
	 */
	public static final int GET_CMD_INTERVAL_TIME=100;//ms
	public static final int URL_CMD_UPDATE_UI_START=0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END=0xA5A5;
	/**
	 * Message code 1048577, kept apart from the result codes 11 and 12 that the same handler
	 * receives.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE=1024*1024 + 1;	

	/**
	 * Prefixes each message with the camera UID, so it needs mCamera to be set.
	 */
	private void log_err(String msg){
		String prefix = "CfgStorageParamsActivity["+"UID-"+mCamera.getUID()+"]:";
		System.err.println(prefix+msg);
	}
	private void log_info(String msg){
	}
	/**
	 * Reuses one Toast, so a new message replaces the text on screen instead of queuing another
	 * toast.
	 */
	private void toastMsg(CharSequence text){
		if(mToast!=null){
			mToast.setText(text);
		}else{
			mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			setConfig();
		}
	};
	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			quit();
		}
	};
	/**
	 * Storage switch: position 0 hides every storage and NAS row. Any other position shows the
	 * storage rows, and also the NAS rows while the device spinner is at 0. With another device it
	 * leaves the NAS rows as they are, already hidden by the device listener or by position 0.
	 */
	private AdapterView.OnItemSelectedListener spinStorageOnItemSelectedListener = new AdapterView.OnItemSelectedListener(){
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			if(pos == 0){
				rlNasPass.setVisibility(View.GONE);
				rlNasUser.setVisibility(View.GONE);
				rlNasAuth.setVisibility(View.GONE);
				rlNasUrl.setVisibility(View.GONE);
				rlStorageFile.setVisibility(View.GONE);
				rlStorageSpace.setVisibility(View.GONE);
				rlStorageDir.setVisibility(View.GONE);
				rlStorageDev.setVisibility(View.GONE);
			}else{
				rlStorageDev.setVisibility(View.VISIBLE);
				rlStorageDir.setVisibility(View.VISIBLE);
				rlStorageSpace.setVisibility(View.VISIBLE);
				rlStorageFile.setVisibility(View.VISIBLE);
				if(spinStorageDev.getSelectedItemPosition()==0){
					rlNasUrl.setVisibility(View.VISIBLE);
					rlNasAuth.setVisibility(View.VISIBLE);
					rlNasUser.setVisibility(View.VISIBLE);
					rlNasPass.setVisibility(View.VISIBLE);
				}
			}
		}
		public void onNothingSelected(AdapterView<?> arg0) {}
	};
	/**
	 * Device index 1 hides the NAS rows and any other index shows them while storage is on.
	 */
	private AdapterView.OnItemSelectedListener spinStorageDevItemSelectedListener = new AdapterView.OnItemSelectedListener(){
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			if(pos==1){
				rlNasPass.setVisibility(View.GONE);
				rlNasUser.setVisibility(View.GONE);
				rlNasAuth.setVisibility(View.GONE);
				rlNasUrl.setVisibility(View.GONE);
			}else if(spinStorageOn.getSelectedItemPosition()!=0){
				rlNasUrl.setVisibility(View.VISIBLE);
				rlNasAuth.setVisibility(View.VISIBLE);
				rlNasUser.setVisibility(View.VISIBLE);
				rlNasPass.setVisibility(View.VISIBLE);
			}
		}
		public void onNothingSelected(AdapterView<?> arg0) {}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getText(R.string.txtStorageParams));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.cfg_storage_setting);
        // The caller must pass the camera UID as the extra dev_uid. It is matched
        // case-insensitively against MainActivity.CameraList, and with no match the activity
        // finishes before any view is looked up.
        Bundle bundle = getIntent().getExtras();
		String strDevUID = bundle.getString("dev_uid");
		for(Camera camera : MainActivity.CameraList){
			if(strDevUID.equalsIgnoreCase(camera.getUID())){
				mCamera = camera;
				break;
			}
		}
		if(mCamera==null){
			finish();
			return;
		}
		// Every optional row starts hidden; the spinner listeners reveal them once a fetched or
		// chosen value turns the storage switch on.
		rlStorageDev = (RelativeLayout)findViewById(R.id.rlStorageDev);
		rlStorageDev.setVisibility(View.GONE);
		rlStorageDir = (RelativeLayout)findViewById(R.id.rlStorageDir);
		rlStorageDir.setVisibility(View.GONE);
		rlStorageSpace = (RelativeLayout)findViewById(R.id.rlStorageSpace);
		rlStorageSpace.setVisibility(View.GONE);
		rlStorageFile = (RelativeLayout)findViewById(R.id.rlStorageFile);
		rlStorageFile.setVisibility(View.GONE);
		rlNasUrl = (RelativeLayout)findViewById(R.id.rlNasUrl);
		rlNasUrl.setVisibility(View.GONE);
		rlNasAuth = (RelativeLayout)findViewById(R.id.rlNasAuth);
		rlNasAuth.setVisibility(View.GONE);
		rlNasUser = (RelativeLayout)findViewById(R.id.rlNasUser);
		rlNasUser.setVisibility(View.GONE);
		rlNasPass = (RelativeLayout)findViewById(R.id.rlNasPass);
		rlNasPass.setVisibility(View.GONE);
		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);		
		edtStorageDir = (EditText)findViewById(R.id.edtStorageDir);
		edtNasUrl = (EditText)findViewById(R.id.edtNasUrl);
		edtNasUser = (EditText)findViewById(R.id.edtNasUser);
		edtNasPass = (EditText)findViewById(R.id.edtNasPass);
		spinStorageOn = (Spinner)findViewById(R.id.spinStorageOn);
		// Spinner positions double as config values. The storage switch and NAS auth positions are
		// stored as enable and nasAuth, and the device position maps 0 to nas and anything else to
		// sd. The space and file positions index the conversion tables at the end of the class, so
		// the array resources must keep that order.
		ArrayAdapter<CharSequence> adapterSOn = ArrayAdapter.createFromResource(
				this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapterSOn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinStorageOn.setAdapter(adapterSOn);
		spinStorageOn.setSelection(0);
		spinStorageOn.setOnItemSelectedListener(spinStorageOnItemSelectedListener);
		spinStorageDev = (Spinner)findViewById(R.id.spinStorageDev);
		ArrayAdapter<CharSequence> adapterSDev = ArrayAdapter.createFromResource(
				this, R.array.storage_type, android.R.layout.simple_spinner_item);
		adapterSDev.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinStorageDev.setAdapter(adapterSDev);
		spinStorageDev.setSelection(0);
		spinStorageDev.setOnItemSelectedListener(spinStorageDevItemSelectedListener);
		spinMaxStoreSpace = (Spinner)findViewById(R.id.spinMaxStoreSpace);
		ArrayAdapter<CharSequence> adapterSpace = ArrayAdapter.createFromResource(
				this, R.array.max_store_space, android.R.layout.simple_spinner_item);
		adapterSpace.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinMaxStoreSpace.setAdapter(adapterSpace);
		spinMaxStoreSpace.setSelection(0);
		spinMaxStoreFile = (Spinner)findViewById(R.id.spinMaxStoreFile);
		ArrayAdapter<CharSequence> adapterFile = ArrayAdapter.createFromResource(
				this, R.array.max_store_file, android.R.layout.simple_spinner_item);
		adapterFile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinMaxStoreFile.setAdapter(adapterFile);
		spinMaxStoreFile.setSelection(0);
		spinNasAuth = (Spinner)findViewById(R.id.spinNasAuth);
		ArrayAdapter<CharSequence> adapterNasAuth = ArrayAdapter.createFromResource(
				this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapterNasAuth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinNasAuth.setAdapter(adapterNasAuth);
		spinNasAuth.setSelection(0);
		// Without a connected channel or URL-command support, the query is skipped and the
		// controls disabled below are never enabled.
		if(mCamera.isChannelConnected()){
			if(mCamera.isSupportUrlCmd(0)==false){
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		}else{
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
		// All inputs stay disabled until a successful getStorage result with valid parameters
		// enables them in the handler.
		spinStorageOn.setEnabled(false);
		spinStorageDev.setEnabled(false);
		spinMaxStoreSpace.setEnabled(false);
		spinMaxStoreFile.setEnabled(false);
		spinNasAuth.setEnabled(false);
		edtStorageDir.setEnabled(false);
		edtNasUrl.setEnabled(false);
		edtNasUser.setEnabled(false);
		edtNasPass.setEnabled(false);
	}
	@Override
    protected void onStart() {
    	super.onStart();
    }
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
		if(mGetConfig){
			mGetConfig = false;
			queryConfig();
		}
    }
    @Override
    protected void onDestroy() {    
    	// Calling quit here dismisses the progress popup even when the activity is destroyed while
    	// a command is still running.
    	quit();   	
    	super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {    	
    	// Back closes the popup and sets a canceled result, then the default handling runs as
    	// well.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		quit();
    	}
    	return super.onKeyDown(keyCode, event);
    }
    private void quit(){
    	closeProgress();    	
		// The result is always RESULT_CANCELED, including after a successful save.
		setResult(RESULT_CANCELED, new Intent());
    	finish();
    }

	/**
	 * Runs on a worker thread and blocks it until the main thread has applied the result or about
	 * ten seconds pass. cnt starts at 100 and each 100 ms sleep decrements it, so at most 100
	 * sleeps happen; once END is seen, the short-circuit stops counting.
	 */
	private void urlCmd_refresh_ui(String cmdstr, boolean cmdrst) {
		/**
		 * Notify main-thread to refresh UI
		 */
		int cnt = 100;
		curCmd = cmdstr;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		Message message = handler.obtainMessage();
		// 11 reports a successful command and 12 a failed one.
		message.what = cmdrst ? 11 : 12;
		handler.sendMessage(message);

		/**
		 * Block and wait until updating done.
		 */
		do {
			try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && --cnt>0);

	}

	private void showProgress() {
		View myLayout = this.getLayoutInflater()
				.inflate(R.layout.in_progress, null);
		// The popup is focusable and shown centered over the root layout; each call creates a new
		// window and keeps only the latest in mInProgressWindow.
		mInProgressWindow = new PopupWindow(myLayout, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, true);
		      mInProgressWindow.setTouchable(true);  
		      mInProgressWindow.setOutsideTouchable(true);  
		      mInProgressWindow.setFocusable(true);
		      mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_storage_setting), Gravity.CENTER, 0, 0);
	}

	private void closeProgress() {
		if(progressDialog!=null)progressDialog.dismiss();
		// The isShowing check lets a second close, as when the worker's message and quit both run,
		// do nothing.
		if(mInProgressWindow!=null)if(mInProgressWindow.isShowing())mInProgressWindow.dismiss();
	}
	/**
	 * Posted by the worker after urlCmd_refresh_ui returns, so the popup closes only after the
	 * result has been shown or the wait has timed out.
	 */
	private void notifyDestroyProgressDlg(){
		Message mesg = handler.obtainMessage();

		mesg.what = DESTORY_PROGRESS_MESSAGE;

		handler.sendMessage(mesg);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DESTORY_PROGRESS_MESSAGE:{
					closeProgress();
				}break;
				case 11:{//refresh ui
					// These == tests compare references. They match because queryConfig and
					// setConfig pass the same string literals, which Java interns; a string built
					// at runtime would take the not-my-cmd branch.
					if (curCmd == "getStorage") {							
						// isValid both enables the inputs and gates loading the values, so an
						// invalid block leaves the inputs disabled with their default selections.
						boolean changable = mCamera.mUrlCfg.CameraCfg.StorageParams.isValid;
						spinStorageOn.setEnabled(changable);
						spinStorageDev.setEnabled(changable);
						spinMaxStoreSpace.setEnabled(changable);
						spinMaxStoreFile.setEnabled(changable);
						spinNasAuth.setEnabled(changable);
						edtStorageDir.setEnabled(changable);
						edtNasUrl.setEnabled(changable);
						edtNasUser.setEnabled(changable);
						edtNasPass.setEnabled(changable);							
						if(mCamera.mUrlCfg.CameraCfg.StorageParams.isValid){
							// Any non-zero enable or nasAuth selects position 1, and a device
							// other than nas, in any letter case, selects position 1, the sd
							// entry. A changed selection triggers the spinner listeners, which
							// then set row visibility.
							spinStorageOn.setSelection(mCamera.mUrlCfg.CameraCfg.StorageParams.enable==0 ? 0 : 1);
							spinStorageDev.setSelection(mCamera.mUrlCfg.CameraCfg.StorageParams.device.equalsIgnoreCase("nas")==false ? 1 : 0);
							edtStorageDir.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.StorageParams.dirPath));
							// Values outside the table land on index 0, for example 3000 MB shows
							// as 0. Saving without touching the spinner keeps the camera's value.
							spinMaxStoreSpace.setSelection(maxspace2idx(mCamera.mUrlCfg.CameraCfg.StorageParams.maxSpace));
							spinMaxStoreFile.setSelection(maxfilecnt2idx(mCamera.mUrlCfg.CameraCfg.StorageParams.maxFiles));
							edtNasUrl.setText(mCamera.mUrlCfg.CameraCfg.StorageParams.nasPath);
							spinNasAuth.setSelection(mCamera.mUrlCfg.CameraCfg.StorageParams.nasAuth==0 ? 0 : 1);
							edtNasUser.setText(mCamera.mUrlCfg.CameraCfg.StorageParams.nasUser);
							edtNasPass.setText(mCamera.mUrlCfg.CameraCfg.StorageParams.nasPass);
						}
						// Set only after all fields are written, releasing the worker blocked in
						// urlCmd_refresh_ui.
						mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;								
					} else if (curCmd == "setStorage") {
						mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					} else {
						// Nothing sets END on this path, so the worker keeps polling until its
						// count runs out.
						log_err("not my cmd:" + curCmd);
					}
				}break;
				case 12:{//cmd failed
					// A failed get or set disables every input. Only a later successful getStorage
					// result enables them again, and this activity requests one only once.
					if(curCmd == "getStorage" || curCmd == "setStorage"){
						spinStorageOn.setEnabled(false);
						spinStorageDev.setEnabled(false);
						spinMaxStoreSpace.setEnabled(false);
						spinMaxStoreFile.setEnabled(false);
						spinNasAuth.setEnabled(false);
						edtStorageDir.setEnabled(false);
						edtNasUrl.setEnabled(false);
						edtNasUser.setEnabled(false);
						edtNasPass.setEnabled(false);
						mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
						toastMsg(curCmd + ":failed!");
					}else{
						log_err("not my cmd:" + curCmd);
					}
				}break;
				default:break;
			}
			super.handleMessage(msg);
		}
	};
    private void queryConfig(){
    	// Returns without showing the popup when no camera was matched.
    	if(mCamera==null)return;
    	showProgress();
	new Thread(new Runnable() {
		public void run() {
			// The get runs off the main thread; its result is reported and shown before the
			// progress popup is asked to close.
			boolean cmdrst = mCamera.mUrlCfg.cmd_getStorageParams();
			urlCmd_refresh_ui("getStorage", cmdrst);
			notifyDestroyProgressDlg();
		}
	}).start();	    	
    }
    /**
     * isValid is cleared while the fields are overwritten and set again at the end. Until then the
     * parameter block is marked as partly written. URLCmds percent-encodes the values when it sends
     * the command.
     */
    private boolean setStorageParam() {
		mCamera.mUrlCfg.CameraCfg.StorageParams.isValid = false;
		// enable and nasAuth take the spinner positions directly.
		mCamera.mUrlCfg.CameraCfg.StorageParams.enable = spinStorageOn.getSelectedItemPosition();
		mCamera.mUrlCfg.CameraCfg.StorageParams.device = spinStorageDev.getSelectedItemPosition()==0 ? "nas" : "sd";
		mCamera.mUrlCfg.CameraCfg.StorageParams.dirPath = edtStorageDir.getText().toString();
		// The stored value is mapped through the table before comparing, so a value outside the
		// table is replaced only when the user picks a different position. With maxSpace 5000,
		// position 0 keeps 5000 and position 3 writes 4000, so position 0 can never write 0 over
		// such a value.
		if(spinMaxStoreSpace.getSelectedItemPosition() != maxspace2idx(mCamera.mUrlCfg.CameraCfg.StorageParams.maxSpace))
			mCamera.mUrlCfg.CameraCfg.StorageParams.maxSpace = idx2maxspace(spinMaxStoreSpace.getSelectedItemPosition());
		// Same rule for the file count: 7000 files show as position 0 and survive a save unless
		// another position is chosen.
		if(spinMaxStoreFile.getSelectedItemPosition() != maxfilecnt2idx(mCamera.mUrlCfg.CameraCfg.StorageParams.maxFiles))
			mCamera.mUrlCfg.CameraCfg.StorageParams.maxFiles = idx2maxfilecnt(spinMaxStoreFile.getSelectedItemPosition());
		mCamera.mUrlCfg.CameraCfg.StorageParams.nasPath = edtNasUrl.getText().toString();
		mCamera.mUrlCfg.CameraCfg.StorageParams.nasAuth = spinNasAuth.getSelectedItemPosition();
		mCamera.mUrlCfg.CameraCfg.StorageParams.nasUser = edtNasUser.getText().toString();
		mCamera.mUrlCfg.CameraCfg.StorageParams.nasPass = edtNasPass.getText().toString();
		mCamera.mUrlCfg.CameraCfg.StorageParams.isValid = true;
		return true;
	}
    private void setConfig(){
    	if(mCamera==null)return;
    	showProgress();
		new Thread(new Runnable() {
	    	public void run() {
	    		// The do-while(false) is a breakable block: each break skips straight to closing
	    		// the popup, with cmdrst still false and no result message sent.
	    		boolean cmdrst = false;
	    		do {
	    			// Nothing is sent, and no failure toast appears, unless the camera's
	    			// StorageParams are marked valid, as after a successful get.
	    			if(mCamera.mUrlCfg.CameraCfg.StorageParams.isValid==false)break;
	    			if(setStorageParam()==false)break;
	    			cmdrst = mCamera.mUrlCfg.cmd_setStorageParams();
		    		// waitAndReconnect(2000) runs only after a successful set and before the
		    		// result is reported, so the popup stays up through it.
		    		if(cmdrst)mCamera.waitAndReconnect(2000);
		    		urlCmd_refresh_ui("setStorage", cmdrst);
		    	} while(false);
	    		notifyDestroyProgressDlg();
	    	}
		}).start();	 
	}
    /**
     * Index 0 gives 0, and indexes 1 to 11 give 1000 doubled per step, from 1000 up to 1024000 at
     * index 11; any other index gives 0.
     */
    private int idx2maxspace(int idx){
    	int mb = 0;
    	switch(idx){
    		case 0: mb = 0; break;
    		case 1: mb = 1000; break;
    		case 2: mb = 2000; break;
    		case 3: mb = 4000; break;
    		case 4: mb = 8000; break;
    		case 5: mb = 16000; break;
    		case 6: mb = 32000; break;
    		case 7: mb = 64000; break;
    		case 8: mb = 128000; break;
    		case 9: mb = 256000; break;
    		case 10: mb = 512000; break;
    		case 11: mb = 1024000; break;
    		default: mb = 0; break;
    	}
    	return mb;
    }
    /**
     * Exact inverse of idx2maxspace for the twelve table values; any other amount, such as 3000,
     * maps to 0, the same index as 0 itself.
     */
    private int maxspace2idx(int mb){
    	int idx = 0;
    	switch(mb){
    		case 0: idx = 0; break;
    		case 1000: idx = 1; break;
    		case 2000: idx = 2; break;
    		case 4000: idx = 3; break;
    		case 8000: idx = 4; break;
    		case 16000: idx = 5; break;
    		case 32000: idx = 6; break;
    		case 64000: idx = 7; break;
    		case 128000: idx = 8; break;
    		case 256000: idx = 9; break;
    		case 512000: idx = 10; break;
    		case 1024000: idx = 11; break;
    		default: idx = 0; break;
    	}
    	return idx;
    }
    /**
     * Steps of 1000 from index 1 to 5, then 10000 and 20000 at indexes 6 and 7; out-of-range
     * indexes give 0.
     */
    private int idx2maxfilecnt(int idx){
    	int filecnt = 0;
    	switch(idx){
    		case 0: filecnt = 0; break;
    		case 1: filecnt = 1000; break;
    		case 2: filecnt = 2000; break;
    		case 3: filecnt = 3000; break;
    		case 4: filecnt = 4000; break;
    		case 5: filecnt = 5000; break;
    		case 6: filecnt = 10000; break;
    		case 7: filecnt = 20000; break;
    		default: filecnt = 0; break;
    	}
    	return filecnt;
    }
    /**
     * Inverse of idx2maxfilecnt; counts not in the table, such as 7000, map to index 0.
     */
    private int maxfilecnt2idx(int filecnt){
    	int idx = 0;
    	switch(filecnt){
    		case 0: idx = 0; break;
    		case 1000: idx = 1; break;
    		case 2000: idx = 2; break;
    		case 3000: idx = 3; break;
    		case 4000: idx = 4; break;
    		case 5000: idx = 5; break;
    		case 10000: idx = 6; break;
    		case 20000: idx = 7; break;
    		default: idx = 0; break;
    	}
    	return idx;
    }
}

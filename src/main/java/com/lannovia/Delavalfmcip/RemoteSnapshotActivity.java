/*
 * Shows one snapshot image fetched from a camera that is already in the shared camera list.
 * onCreate reads the device UID, file name and store directory from the launching intent's extras.
 * It looks up the matching Camera and DeviceInfo in MainActivity's static lists and finishes at
 * once if either is absent. Otherwise it points the camera's stream name at the target path,
 * registers as listener and starts receiving. receiveSnapshot keeps the bitmap and posts a message
 * so the handler puts it on the ImageView. quit stops receiving and finishes with RESULT_CANCELED,
 * and onDestroy unregisters the listener.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

public class RemoteSnapshotActivity extends Activity implements IRegisterIOTCListener{
	private Camera mCamera = null;
	private DeviceInfo mDevice = null;
	private String mDevUID;
	/**
	 * Joined to mStoreDir with no separator, so the directory extra must end in one: "dir/" +
	 * "a.jpg" gives "dir/a.jpg", but "dir" + "a.jpg" gives "dira.jpg".
	 */
	private String mFileName;
	private String mStoreDir;
	
	/* View */
	private TextView tvRetrieving;
	private TextView tvSnapName;
	private ImageView ivSnapshot;
	
	private Button btnClose;
	
	private Toast mToast = null;
	
	/**
	 * Written by receiveSnapshot and read by the handler; each new snapshot overwrites it, so the
	 * handler always shows the latest one.
	 */
	private Bitmap bmSnapshot;
	
	private void log_err(String errStr)
	{
		System.err.println("VideoScreenActivity[mDevUID-" + mDevUID + "]:" +errStr);
	}
	
	/**
	 * Reuses a single Toast, created on the first call, so a new message replaces the shown text
	 * instead of queueing another toast.
	 */
	private void toastMsg(CharSequence c)
	{
		if (mToast != null)
			mToast.setText(c);
		else
			mToast = Toast.makeText(this, c, Toast.LENGTH_SHORT);

		mToast.show();
	}
	
	private View.OnClickListener btnCloseOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			quit();
		}
	};
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        // full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        /* load the layout of the snapshot viewer */
        setContentView(R.layout.remote_snapshot);
        
        btnClose = (Button)findViewById(R.id.btnClose);
        btnClose.setOnClickListener(btnCloseOnClickListener);
        
        tvRetrieving = (TextView) findViewById(R.id.tvRetrieving);
        // Hidden from the start; nothing in this class makes it visible again.
        tvRetrieving.setVisibility(View.GONE);
        
        tvSnapName = (TextView)findViewById(R.id.SnapshotName);
        ivSnapshot = (ImageView)findViewById(R.id.imageSnapshot);
        
        /* retrieve the device id from last activity */
        Bundle bundle = getIntent().getExtras();
        mDevUID = bundle.getString("dev_uid");
        
        mFileName = bundle.getString("file_name");
        mStoreDir = bundle.getString("store_directory");
        
        /*
         * find the specific camera abject in the list 
         * according to the device id
         */
        for (Camera camera : MainActivity.CameraList) {
			
			// Case-insensitive match, and the first matching camera wins; the device lookup below
			// follows the same rule.
			if (mDevUID.equalsIgnoreCase(camera.getUID())) {
				
				mCamera = camera;
				break;
			}
        }
        
        /*
         * find the specific device abject in the list  
         * according to the device id 
         */
        for (DeviceInfo device : MainActivity.DeviceList) {
			
			if (mDevUID.equalsIgnoreCase(device.UID)) {
				
				mDevice = device;
				break;
			}
        }
        
        // Both the camera and its device record must exist; a UID present in only one list closes
        // the screen.
        if (mDevice != null && mCamera != null) {
        	
        	/* receive the remote image into the store directory */
        	if (mCamera != null) {
        		
        		mCamera.SetStreamName(mStoreDir+mFileName);
        		// Registering before startRecvImage lets receiveSnapshot reach this activity for
        		// the image that call requests.
        		mCamera.registerIOTCListener(this);
            	mCamera.startRecvImage();
    		} else {
    			
    			log_err("onCreate,no such camera");
    		}
        	
        	tvSnapName.setText(mFileName);
    		tvSnapName.setVisibility(View.VISIBLE);
        } else {
        	
        	// Finishing without setResult leaves the caller with the default RESULT_CANCELED.
        	this.finish();
        }
    }

    @Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// The camera is shared, so this screen stops hearing from it once it is gone.
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void quit()
    {
    	// Stops the transfer started in onCreate before leaving, since the camera object outlives
    	// this screen.
    	mCamera.stopRecvImage();
    	
    	Intent intent = new Intent();
		this.setResult(RESULT_CANCELED, intent);
		this.finish();
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	quit();
        }
        
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm) {}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
			byte[] data) {
	}

	@Override
	public void receiveSnapshot(Camera camera, int avChannel, Bitmap snapshot) {
		
		// The bitmap is kept in a field and the view is not touched here; the handler applies it
		// on the thread that owns the views.
		bmSnapshot = snapshot;
		
		Message msg = handler.obtainMessage();
		msg.what = HANDLE_MESSAGE_UPDATE_IMAGE;
		handler.sendMessage(msg);
	}
	
	/**
	 * It only has to differ from other message codes this handler sees.
	 */
	private static final int HANDLE_MESSAGE_UPDATE_IMAGE = 0x100000;
	
	/**
	 * Created with the activity, so it is bound to the main thread's looper and its handleMessage
	 * can update views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == HANDLE_MESSAGE_UPDATE_IMAGE) {
				
				ivSnapshot.setImageBitmap(bmSnapshot);
			}
			super.handleMessage(msg);
		}
	};
}

/*
 * Lets the user place and size a motion detection window over a camera snapshot and edit its
 * on/off state, sensitivity and threshold, then sends the result to the camera. On first window
 * focus, matchMaskWithPic fits the picture bounds to the letterboxed snapshot and queryConfig
 * fetches window 1 on a worker thread. The UI-thread handler then fills the controls and draws the
 * mask from MotionDetectionWin. Touch drags and pinches reshape the mask inside the shared picture
 * bounds. OK runs setConfig, which writes the controls and the mask back and sends them only when
 * something changed.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgMotionWinSettingActivity extends Activity {
    /**
     * Reads mCamera's UID, so it may only run after onCreate has found a camera; the handler that
     * calls it only receives messages once a command has been started.
     */
    private void log_err(String msg) { System.err.println("CfgMotionWinSettingActivity[UID-" + mCamera.getUID() + "]:" + msg); }
    private void log_info(String msg) { }

	private Camera mCamera = null;
	private DeviceInfo mDevice = null;
	
	private Toast mToast = null;
	/**
	 * Reuses a single Toast, so a new message replaces the text of one still showing instead of
	 * queuing behind it.
	 */
	private void toastMsg(CharSequence  msg) {
		if (mToast != null)
			mToast.setText(msg);
		else
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
	private ImageView ivPic;
	private Button btnOK;
	private Button btnBack;
	private Button btnDefault;
	private ImageView maskView;
	private Spinner spinWindowIdx;
	private Spinner spinDetectionOn;
	private SeekBar  sbSensitivity;
	private SeekBar  sbThreshold;
	
	/**
	 * Pixel size of the snapshot bitmap, or 0 when there is none; used only for its aspect ratio
	 * in matchMaskWithPic.
	 */
	private int imgW;
	private int imgH;

	/**
	 * On-screen edges of the visible picture inside ivPic, in the parent's coordinates; every drag
	 * and zoom clamps to them, and they are the origin for converting between screen and camera
	 * coordinates.
	 */
	private int imgLeft;
	private int imgRight;
	private int imgTop;
	private int imgBottom;
	
	/**
	 * Assumes the picture is centred and fitted inside ivPic and trims the margin on the longer
	 * axis. Example: view 1000x600 and image 640x480 gives 480000 > 384000, so the picture is
	 * 600*640/480 = 800 wide and 100 px is trimmed from each side. With equal aspect ratios, or
	 * imgW and imgH both 0, neither branch runs and the bounds stay the whole view. It needs
	 * finished layout, which is why it runs from onWindowFocusChanged.
	 */
	private void matchMaskWithPic() {
		imgLeft   = ivPic.getLeft();
		imgRight  = ivPic.getRight();
		imgTop    = ivPic.getTop();
		imgBottom = ivPic.getBottom();
		
		int rectWidth = ivPic.getRight()-ivPic.getLeft();
		int rectHeight = ivPic.getBottom()-ivPic.getTop();

		if(rectWidth*imgH > rectHeight*imgW)
		{
			imgLeft = imgLeft + (rectWidth - rectHeight*imgW/imgH)/2;
			imgRight = imgRight -(rectWidth - rectHeight*imgW/imgH)/2;
			
			maskView.layout(imgLeft, imgTop, imgRight, imgBottom);
		}
		else if(rectWidth*imgH < rectHeight*imgW)
		{
			imgTop = imgTop  + (rectHeight - rectWidth*imgH/imgW)/2;
			imgBottom = imgBottom - (rectHeight - rectWidth*imgH/imgW)/2;
			
			maskView.layout(imgLeft, imgTop, imgRight, imgBottom);
		}
	}
	
	/**
	 * Smallest width or height, in screen pixels, that a pinch may shrink the mask to.
	 */
	private static final int MIN_MASK_WIN = 100;
	/**
	 * Divisor applied to the change in finger spread, so the mask resizes more slowly than the
	 * fingers move.
	 */
	private static final int ZOOM_RATIO = 3;
	
	private static final int NONE = 0;  
	private static final int DRAG = 1;  
	private static final int ZOOM = 2;  
	/**
	 * Touch position of the previous drag step; each move event's offset is measured from it.
	 */
	private PointF mStartPoint = new PointF();     
	
	private int   mPinchedMode = NONE; 
	private boolean mMaskMoved = false; // set when the mask is moved; otherwise OK keeps the stored window
	/**
	 * Finger positions and mask bounds captured when a pinch starts; each zoom step measures from
	 * these rather than from the previous step.
	 */
	private PointF mZoomP1Start = new PointF();
	private PointF mZoomP2Start = new PointF();
	private Rect mZoomMaskStart = new Rect();

	/**
	 * Latest finger positions during a pinch, set just before each zoomMaskWin call.
	 */
	private PointF mZoomP1End = new PointF();
	private PointF mZoomP2End = new PointF();
	
	/** Determine the space between the first two fingers */  
	private float spacing(MotionEvent event) {  
	   // Uses pointers 0 and 1, so the event must carry at least two pointers.
	   float x = event.getX(0) - event.getX(1);  
	   float y = event.getY(0) - event.getY(1);  
	   return (float)Math.sqrt(x * x + y * y);  
	}  
	
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);   
        Configuration cfg = getResources().getConfiguration();
        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }
    
    public static final int SET_CMD_INTERVAL_TIME = 100; 
    /**
     * Time of the last zoom step; move events arriving within 33 ms of it are skipped.
     */
    private long mLastActionTime;
    public PopupWindow mInProgressWindow;
    
    /**
     * Converts the mask's on-screen edges into the camera's 640x480 coordinate space and writes
     * them into MotionDetectionWin. Returns true only if at least one edge differs from the stored
     * value. It returns false with nothing changed when the image area has zero width or height,
     * or when the mask has not been moved since the window was loaded (the screen round trip
     * would otherwise shrink the stored window).
     */
    private boolean updateMaskWin() {
    	boolean fConfigChanged = false;
		int x, y;
		int imgWidth  = imgRight  - imgLeft;
		int imgHeight = imgBottom - imgTop;
		
		if (imgWidth==0 || imgHeight==0 || !mMaskMoved) {
			return false;
		}
		
		x = maskView.getLeft();
		// Maps the mask's left edge to the 0..639 range. Example: imgLeft 100, imgWidth 800, mask
		// left 300 gives 200*640/800-1 = 159. The -1 mirrors the +1 added in matchMaskWithCfg.
		x = (x - imgLeft) * 640 / imgWidth - 1;
		if (x < 0) x = 0; 
		if(x != mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left) {
			mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left = x;
			fConfigChanged = true;
		}
		x = maskView.getRight();
		// Same conversion for the right edge: a mask right of 700 gives 600*640/800-1 = 479, and
		// the result is capped at 639.
		x = (x - imgLeft) * 640 / imgWidth - 1;
		if (x > 639) x = 639; 
		if(x != mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right) {
			mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right = x;
			fConfigChanged = true;
		}
		
		y = maskView.getTop();
		// Vertical edges use the 480-row scale and are clamped to 0..479.
		y = (y - imgTop) * 480 / imgHeight - 1;
		if (y < 0) y = 0; 
		if (y != mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top) {
			mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top = y;
			fConfigChanged = true;
		}
		y = maskView.getBottom();
		y = (y - imgTop) * 480 / imgHeight - 1;
		if (y > 479) y = 479; 
		if (y != mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom) {
			mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom = y;
			fConfigChanged = true;
		}
		
		return fConfigChanged;
    }
    
	/**
	 * Moves the mask without resizing it, shrinking the requested offset so that no edge leaves
	 * the picture bounds. Example: imgLeft 100, mask left 120 and offsetX -50 would give 70, so
	 * offsetX becomes -20 and the mask stops flush with the picture.
	 */
	private void moveMaskWin(int offsetX, int offsetY) {
		int l = 0, t = 0, r = 0, b = 0;
		
		l = maskView.getLeft()   + offsetX;
		if (l < imgLeft)
			offsetX = imgLeft - maskView.getLeft();
		
		r = maskView.getRight()  + offsetX;
		if (r > imgRight)
			offsetX = imgRight - maskView.getRight();
		
		// Recomputed after both horizontal clamps so that left and right shift by the same final
		// offset.
		l = maskView.getLeft()   + offsetX;
		r = maskView.getRight()  + offsetX;
		
		t = maskView.getTop()    + offsetY;
		if (t < imgTop)
			offsetY = imgTop - maskView.getTop();
		
		b = maskView.getBottom() + offsetY;
		if (b > imgBottom)
			offsetY = imgBottom - maskView.getBottom();
		
		// Same recomputation for the vertical edges once offsetY has been clamped.
		t = maskView.getTop()    + offsetY;
	    b = maskView.getBottom() + offsetY;
		
		maskView.layout(l, t, r, b);
		// Marks the mask as user-placed so updateMaskWin will write it back when OK is pressed.
		mMaskMoved = true;
	}
	
	/**
	 * Resizes the mask, as it was when the pinch began, symmetrically from the change in finger
	 * spread since then.
	 * Spread changes are divided by ZOOM_RATIO, so a 90 px widening grows the mask by 30 px, 15 px
	 * per side.
	 */
	private void zoomMaskWin() {
		int l = 0, t = 0, r = 0, b = 0;
		int w = mZoomMaskStart.width();
		int h = mZoomMaskStart.height();
		float start = Math.abs(mZoomP1Start.y - mZoomP2Start.y);
		float end = Math.abs(mZoomP1End.y - mZoomP2End.y);
		// The integer cast truncates the spread change before the division, so movements under 3
		// px have no effect.
		int yoffset = (int)(end - start) / ZOOM_RATIO;
		
		start = Math.abs(mZoomP1Start.x - mZoomP2Start.x);
		end = Math.abs(mZoomP1End.x - mZoomP2End.x);
		int xoffset = (int)(end - start) / ZOOM_RATIO;
		
		// Limits shrinking so the width does not drop below MIN_MASK_WIN. Example: width 120 and
		// xoffset -60 becomes -20, leaving 100.
		if (w + xoffset < MIN_MASK_WIN) {
			xoffset = MIN_MASK_WIN - w;
		}
		
		if (h + yoffset < MIN_MASK_WIN) {
			yoffset = MIN_MASK_WIN - h;
		}
		
		// Each edge is clamped to the picture on its own, so a mask growing against a border only
		// grows on the opposite side.
		l = mZoomMaskStart.left - xoffset/2;
		if (l < imgLeft)
			l = imgLeft;
		
		r = mZoomMaskStart.right + xoffset/2;
		if (r > imgRight)
			r = imgRight;
		
		t = mZoomMaskStart.top - yoffset/2;
		if (t < imgTop)
			t = imgTop;
		
		b = mZoomMaskStart.bottom + yoffset/2;
		if (b > imgBottom)
			b = imgBottom;
		
		maskView.layout(l, t, r, b); 
		mMaskMoved = true;
	}

	/**
	 * Handshake between a worker thread and the handler. The worker sets START and waits; the
	 * handler sets END once the UI is updated. It is volatile because the two threads read and
	 * write it.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
	public static final int URL_CMD_UPDATE_UI_END   = 0xa5a5;
	private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Name of the command whose result the handler is about to show; set by urlCmd_refresh_ui
	 * before it posts the message.
	 */
	private String curCmd = new String();
	
    private View.OnTouchListener maskViewOnTouchListener = new View.OnTouchListener() {
        @Override    
        public boolean onTouch(View v, MotionEvent event) {  
            // Masking with ACTION_MASK strips the pointer index, so second-finger down and up
            // events match the POINTER cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {  
            case MotionEvent.ACTION_DOWN:  
                mPinchedMode = DRAG;   
                mStartPoint.set(event.getX(), event.getY());
                break;  

            case MotionEvent.ACTION_MOVE:  
                 if (mPinchedMode == DRAG) {
                     // Drops move events that arrive within 33 ms of the last zoom step.
                     if (System.currentTimeMillis() - mLastActionTime < 33)
                         break;
                    int offsetX, offsetY;
                    
                    PointF p = new PointF();
                    p.set(event.getX(), event.getY());
                    
                    // Offsets are whole pixels, taken from the previous drag position.
                    offsetX = (int) p.x - (int) mStartPoint.x;
                    offsetY = (int) p.y - (int) mStartPoint.y;
                    
                    moveMaskWin(offsetX, offsetY);
                    
                    mStartPoint = p;
                }  
                 else if(mPinchedMode == ZOOM)  
                 {  
                     if (System.currentTimeMillis() - mLastActionTime < 33)
                         break;

                     // A pinch can briefly report one pointer; reading pointer 1 then would fail,
                     // so the event is skipped.
                     if (event.getPointerCount() == 1)
                         break;
                     
                     mZoomP1End.set(event.getX(0), event.getY(0));
                     mZoomP2End.set(event.getX(1), event.getY(1));
                     
                     zoomMaskWin();
                     
                     mLastActionTime = System.currentTimeMillis();
                }
                break;  

            // Lifting any finger ends the gesture; the remaining finger moves nothing until it is
            // pressed down again.
            case MotionEvent.ACTION_POINTER_UP:  
            case MotionEvent.ACTION_UP:  
                mPinchedMode = NONE;  
                break;  
                
            case MotionEvent.ACTION_POINTER_DOWN:  
                // Only a second finger placed more than 10 px from the first switches to zoom. The
                // start positions and the mask recorded here are the reference for every later
                // zoomMaskWin call in this pinch.
                if(spacing(event) > 10f)	// 两个手指点下屏幕的间距大于10px，则识别为zoom操作 
                {
                    mPinchedMode = ZOOM;
                    
                    mZoomP1Start.set(event.getX(0), event.getY(0));
                    mZoomP2Start.set(event.getX(1), event.getY(1));
                    mZoomMaskStart.set(maskView.getLeft(), maskView.getTop(), maskView.getRight(), maskView.getBottom());
                }
                break;  
            }
            
            // Consuming every event keeps the MOVE and POINTER events coming to this listener.
            return true;  
        }  
    };
    
    private Button.OnClickListener btnOKOnClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			setConfig();
		}
    };  

    private Button.OnClickListener btnBackOnClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			quit();
		}
    };  

    /**
     * Overwrites the stored window with a preset for the selected index, in 640x480 camera
     * coordinates, and redraws the mask from it. Index 0 covers the whole frame; the other presets
     * cover quarters.
     */
    private Button.OnClickListener btnDefaultOnClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(spinWindowIdx.getSelectedItemPosition()) {
			case 0:
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left = 0;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right = 639;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top = 0;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom = 479;
				break;
				
			case 1: // top right
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left = 320;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right = 639;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top = 0;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom = 240;
				break;
				
			case 2: // bottom left
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left = 0;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right = 320;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top = 240;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom = 479;
				break;
			case 3:	// bottom right
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left = 320;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right = 639;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top = 240;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom = 479;
				break;
			}
			matchMaskWithCfg();
			// Marks the preset as user-placed so OK converts the mask back and sends it.
			mMaskMoved = true;
		}
    };  

    private AdapterView.OnItemSelectedListener spinWindowIdxItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long id) {
			// Windows are numbered from 1, the spinner from 0. The settings are fetched again only
			// when the selected window differs from the stored one.
			if (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window != idx+1) {
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window = idx+1;
				showProgress();
				new Thread(new Runnable() {
					@Override
					public void run() {
						/* get config from IPC */
						boolean fGetUrlCmdRet = mCamera.mUrlCfg.cmd_getMotion();
						urlCmd_refresh_ui("getMotion", fGetUrlCmdRet);
						notifyDestroyProgressDlg();
					}
				}).start();
			}
		}
		@Override
        public void onNothingSelected(AdapterView<?> arg0) {
		}
    };

	/**
	 * Runs on the UI thread. It receives code 11 or 12 from urlCmd_refresh_ui and the
	 * progress-close message from worker threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11: /* URL command succeeded */
				if (curCmd == "getMotion" || curCmd == "setMotion") {
					if (curCmd == "getMotion") {
						// isValid is read here after getMotion. setConfig also requires it before
						// it sends anything.
						if (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid) {
							spinDetectionOn.setEnabled(true);
							// An enable value of 0 selects item 0; any other value selects item 1.
							if (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable == 0)
								spinDetectionOn.setSelection(0);
							else
								spinDetectionOn.setSelection(1);
							
							sbSensitivity.setEnabled(true);
							sbSensitivity.setProgress(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.sensitivity);
							sbThreshold.setEnabled(true);
							sbThreshold.setProgress(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.threshold);
							matchMaskWithCfg();
							// Cleared after drawing the fetched window, so pressing OK without
							// touching the mask keeps the stored coordinates.
							mMaskMoved = false;
						} else {
							spinDetectionOn.setEnabled(false);
							sbSensitivity.setEnabled(false);
							sbThreshold.setEnabled(false);
							log_err(curCmd + "failed");
						}
					}
					// Releases the worker thread that is polling in urlCmd_refresh_ui.
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else {
					log_err("not my cmd:" + curCmd);
				}
				break;

			case 12: /* URL command failed */
				if (curCmd == "getMotion" || curCmd == "setMotion") {
					spinDetectionOn.setEnabled(false);
					sbSensitivity.setEnabled(false);
					sbThreshold.setEnabled(false);
					toastMsg(curCmd + ":failed!");
					// Also releases the waiting worker after the controls are disabled.
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;						
				} else {
					log_err("not my cmd:" + curCmd);
				}
				break;
		
			case DESTORY_PROGRESS_MESSAGE:
				/* close progress bar */
				closeProgress();
				break;
			}
			super.handleMessage(msg);
		}
	};
	private ProgressDialog progressDialog;
	public final static int DESTORY_PROGRESS_MESSAGE = 0x00100001;
	public final static int GET_CMD_INTERVAL_TIME = 100; 
	   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getText(R.string.txtMotionDetection));

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,   
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
        
        setContentView(R.layout.cfg_motion_win_setting);
        
        Bundle b = getIntent().getExtras();
        String uid = b.getString("dev_uid");

        for(Camera camera : MainActivity.CameraList) {
            if(uid.equalsIgnoreCase(camera.getUID())) {
            	mCamera = camera;
            	break;
            }
        }

        for(DeviceInfo device : MainActivity.DeviceList) {
            if(uid.equalsIgnoreCase(device.UID)) {
            	mDevice = device;
            	break;
            }
        }
        
        // Both a Camera and its DeviceInfo with the same UID, compared
        // case-insensitively, are required. Without either, the activity closes immediately.
        if ((mDevice == null) || (mCamera == null)){
        	finish();
            return;
        }

		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		
		btnDefault = (Button)findViewById(R.id.btnDefaultCoordinates);
		btnDefault.setOnClickListener(btnDefaultOnClickListener);
		
		ivPic = (ImageView)findViewById(R.id.ivPic);
		
		// A non-null result from updSnapshot(1) is taken to mean mDevice.Snapshot holds a bitmap;
		// its size sets the aspect ratio that matchMaskWithPic uses.
		if(mDevice.updSnapshot(1) != null) {
			ivPic.setImageBitmap(mDevice.Snapshot);
			imgW = mDevice.Snapshot.getWidth();
			imgH = mDevice.Snapshot.getHeight();
		} else { 
			ivPic.setImageResource(R.drawable.no_snapshot);
			imgW = 0;
			imgH = 0;
		}
		maskView = (ImageView) findViewById(R.id.maskView);
		maskView.setOnTouchListener(maskViewOnTouchListener);
		
		spinWindowIdx = (Spinner) findViewById(R.id.spinMotionWindow);
		ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(this, R.array.motion_win_idx, android.R.layout.simple_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinWindowIdx.setAdapter(aa);
		spinWindowIdx.setSelection(0);
		spinWindowIdx.setOnItemSelectedListener(spinWindowIdxItemSelectedListener);
		
		spinDetectionOn = (Spinner) findViewById(R.id.spinMotionWinOn);
		ArrayAdapter<CharSequence> sm = ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		sm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDetectionOn.setAdapter(sm);
		spinDetectionOn.setSelection(0);
		// These controls stay disabled until a successful getMotion fills them with the camera's
		// values.
		spinDetectionOn.setEnabled(false);
		
		sbSensitivity = (SeekBar) findViewById(R.id.sbSensitivity);
		sbSensitivity.setMax(100);
		sbSensitivity.setProgress(0);
		sbSensitivity.setEnabled(false);
		
		sbThreshold = (SeekBar) findViewById(R.id.sbThreshold);
		sbThreshold.setMax(100);
		sbThreshold.setProgress(0);
		sbThreshold.setEnabled(false);
		
		// Without a connected channel or URL command support, mGetConfig is cleared so no query
		// runs, and the controls stay disabled.
		if (mCamera.isChannelConnected()) {
			if (mCamera.isSupportUrlCmd(0) == false)
			{
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		} else {
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
    }
    
    /**
     * One-shot flag: the first window focus runs the initial fit and query, and later focus
     * changes do not.
     */
    private boolean mGetConfig = true;
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    	// The flag is cleared before the work runs, so a focus change during the query does not
    	// start a second one.
    	if (mGetConfig) {
    		mGetConfig = false;
        	matchMaskWithPic();
        	queryConfig();
    	}
    }
    
	@Override
	protected void onDestroy() {
		// quit closes any progress popup before the activity is torn down.
		quit();
		super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
    		quit();
    		break;
        }
        // quit has already called finish, and the key still goes on to the default handling.
        return super.onKeyDown(keyCode, event);
    }
    
    private void quit() {
        closeProgress();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
    
    /**
     * Called on a worker thread. It posts code 11 or 12 to the handler, then polls every 100 ms
     * until the handler sets END or 100 polls (about 10 s) pass. Callers therefore close the
     * progress popup only after the UI shows the result.
     */
    private void urlCmd_refresh_ui(String cmd, boolean ret) {
		curCmd = cmd;
	    mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		Message msg = handler.obtainMessage();
    	msg.what = ret ? 11 : 12;
    	handler.sendMessage(msg);
		int timeout = 100; /* 10 seconds */
		
		do {
			try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while ((mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) && --timeout > 0);
    }
    
    private void showProgress() {
		View layout = getLayoutInflater().inflate(R.layout.in_progress, null);
		
		mInProgressWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		// Centred on the activity's root layout; the popup is focusable, so it takes focus while a
		// command runs.
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_motion_win_setting), Gravity.CENTER, 0, 0);    	
    }
    
    /**
     * Dismisses whichever progress indicator is showing and does nothing when none is.
     */
    private void closeProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
		
		if ((mInProgressWindow != null) && (mInProgressWindow.isShowing()))
			mInProgressWindow.dismiss();
    }
    
    /**
     * Posts the close request so the popup is dismissed on the UI thread, after any result message
     * already queued.
     */
    private void notifyDestroyProgressDlg() {
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
    }

	private void queryConfig() {
		if (mCamera == null)
			return;
		
		showProgress();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean fGetUrlCmdRet;
				/* get config from IPC */
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window = 1;	// motion window
				fGetUrlCmdRet = mCamera.mUrlCfg.cmd_getMotion();
		
				urlCmd_refresh_ui("getMotion", fGetUrlCmdRet);
				
				notifyDestroyProgressDlg();
			}
		}).start();
				
	}
	
	/**
	 * Inverse of updateMaskWin. Example: imgLeft 100, width 800 and a stored left of 159 give
	 * 100+160*800/640 = 300; a right of 479 gives 300+320*800/640 = 700.
	 */
	private void matchMaskWithCfg() {
		int left, top, right, bottom;
		int imgWidth  = imgRight  - imgLeft;
		int imgHeight = imgBottom - imgTop;

		/* calc coordinate of the camera's 640x480 image in phone's scaled image */
		left = imgLeft + (1+mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left)*imgWidth/640;
		top  = imgTop  + (1+mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top)*imgHeight/480;
		right  = left  + (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right - mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left)*imgWidth/640;
		bottom = top   + (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom - mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top)*imgHeight/480;
	
		maskView.layout(left, top, right, bottom);
	}
	
	/**
	 * Runs on a worker thread and compares the control values with the stored configuration.
	 * Nothing is sent unless a getMotion succeeded (isValid), and the progress popup is closed on
	 * every path.
	 */
	private void setConfig() { 
		if (mCamera == null)
			return;
		
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean fSetUrlCmdRet = true;
				boolean bChangeCfg = false;
				
				if (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid) {
					/* set motion window */
					if (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window !=
							spinWindowIdx.getSelectedItemPosition()+1) {
						// The window number is copied over but is not counted as a change.
						mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window = 
							spinWindowIdx.getSelectedItemPosition()+1;
					}
					
					/* set motion enable */
					if (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable != spinDetectionOn.getSelectedItemPosition()) {
						mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable = spinDetectionOn.getSelectedItemPosition();
						bChangeCfg = true;
					}
					
					/* set motion sensitivity */
					if (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.sensitivity != sbSensitivity.getProgress()) {
						if (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.sensitivity == 0)
							mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.sensitivity = 1;
						
						mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.sensitivity = sbSensitivity.getProgress();
						bChangeCfg = true;
					}
					
					/* set motion threshold */
					if (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.threshold != sbThreshold.getProgress()) {
						if (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.threshold == 0)
							mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.threshold = 1;
						
						mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.threshold = sbThreshold.getProgress();
						bChangeCfg = true;
					}
					
					/* set motion x,y,width,height */
					if (updateMaskWin() || bChangeCfg) {
						/* set motion to IPC */
						fSetUrlCmdRet = mCamera.mUrlCfg.cmd_setMotion();
						// After a successful send, waitAndReconnect(2000) runs before the result
						// is shown.
						if (fSetUrlCmdRet == true)
							mCamera.waitAndReconnect(2000);
						urlCmd_refresh_ui("setMotion", fSetUrlCmdRet);
					}
				}
				
				notifyDestroyProgressDlg();
			}
		}).start();
	}
}

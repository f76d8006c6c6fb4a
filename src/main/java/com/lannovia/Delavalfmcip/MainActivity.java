/*
 * Runs the app's main screen, which manages a set of network cameras stored in a local SQLite
 * "device" table and shows them in three tabs: live cameras, photos and videos, and alarm records.
 * Two static lists, DeviceList and CameraList, are filled in step so that the same index names the
 * same device in both. All three adapters, the row gesture handlers and the popup menus look
 * entries up by that shared index. Camera callbacks reach the activity through the
 * IRegisterIOTCListener methods, which post Messages to a Handler so that list refreshes and
 * connection-state handling run on the main thread. A push token is fetched at start and used to
 * register every camera, and notification counts saved in SharedPreferences cause the server to be
 * polled for events on resume.
 */
package com.lannovia.Delavalfmcip;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends SherlockActivity implements IRegisterIOTCListener{

	/**
	 * Only the add-camera button checks this limit. With 32 cameras already listed, 32 < 32 is
	 * false, so a toast is shown instead of starting the setup screen.
	 */
	public static final int CAMERA_MAX_LIMITS = 32;//Up to 32 cameras can be managed
	/**
	 * These request codes go to startActivityForResult and are matched in onActivityResult. An add
	 * result creates a new camera, while a view or edit result only refreshes the list.
	 */
	private static final int REQUEST_CODE_CAMERA_ADD = 0;
	private static final int REQUEST_CODE_CAMERA_VIEW = 1;
	private static final int REQUEST_CODE_CAMERA_EDIT = 2;
	/**
	 * receiveSessionInfo, receiveChannelInfo and receiveIOCtrlData also post raw codes as
	 * msg.what. Any code other than these three handler codes falls through to updateDeviceStat in
	 * the Handler.
	 */
	private static final int HANDLE_MESSAGE_REFRESH_LIST = 0x00100002;
	private static final int DESTORY_PROGRESS_MESSAGE = 0x00100001;
	private static final int HANDLE_MESSAGE_QUIT = 0x00100003;
	/**
	 * These ids are passed by the device popup menu items to popMenuHandle, which switches on
	 * them.
	 */
	private static final int POP_MENU_ID_VIDEO = 0;
	private static final int POP_MENU_ID_AUDIO = 1;
	private static final int POP_MENU_ID_MOTION = 2;
	private static final int POP_MENU_ID_EDIT = 3;
	private static final int POP_MENU_ID_REMOVE = 4;
	/**
	 * The tab indexes also index TITLE_ID, MENU_RES_ID and the local arrays in setTabView.
	 * VIEW_NUMBER is the tab count and the upper bound that setTabView checks.
	 */
	private static final int VIEW_MY_CAMERA = 0;
	private static final int VIEW_PHOTO_VIDEO = 1;
	private static final int VIEW_ALARM = 2;
	private static final int VIEW_NUMBER = 3;
	/**
	 * PROPERTY_GCM_ID holds an older token that onCreate retires and then blanks. PROPERTY_FCM_ID
	 * holds the current token. PROPERTY_PENDING_NOTIFICATION holds the count of notifications
	 * received but not yet handled by onResume.
	 */
	private static final String PROPERTY_FILE_NAME= "MainActivity";
	private static final String PROPERTY_GCM_ID= "registration_id";
	private static final String PROPERTY_FCM_ID= "fcm_iid_token";
	private static final String PROPERTY_PENDING_NOTIFICATION= "pending_notif";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST= 9000;
	private static final String FCMTAG = "FCM";
	/**
	 * Each entry is prefixed with "#" before parsing. setTabView uses index 0 for the selected tab
	 * and index 1 for all other tabs.
	 */
	private static final String[] BACKGROUND_COLOR_ID = {"000000", "404040"};
	/**
	 * The row is the tab index and the column is the same 0/1 selection flag as the background
	 * colour. For example, the selected alarm tab uses MENU_RES_ID[2][0].
	 */
	private static final int[][] MENU_RES_ID = {
										{R.drawable.logo_btn, R.drawable.logo_btn_inverse},
										{R.drawable.videos_photos, R.drawable.videos_photos_inverse},
										{R.drawable.alarm_records, R.drawable.alarm_records_inverse}};
	private static final int[] TITLE_ID = {R.string.txtMyCamera, R.string.txtVideosAndPhotos, R.string.txtAlarmRecords};
	/**
	 * These two lists must stay aligned by index, because adapters and gestures read
	 * DeviceList.get(i) and CameraList.get(i) together. Entries are added in pairs and removed in
	 * pairs. CopyOnWriteArrayList lets worker threads iterate over a snapshot while the main
	 * thread adds or removes entries, without a ConcurrentModificationException.
	 */
	public static List<Camera> CameraList = new CopyOnWriteArrayList<Camera>();
	public static List<DeviceInfo> DeviceList = new CopyOnWriteArrayList<DeviceInfo>();
	/**
	 * myFCMtoken is the token the cameras are currently registered with. newFCMToken carries the
	 * replacement into the background thread started by updateNewToken. pendingNotif is the
	 * in-memory mirror of the persisted pending count.
	 */
	private static String myFCMtoken = "";
	private static String newFCMToken = "";
	private static int pendingNotif = 0;
	/**
	 * Static methods such as receiveNotification and updateNewToken read SharedPreferences through
	 * this context, so it must be set first. onCreate always sets it, while updateContext only
	 * fills it when it is still null.
	 */
	private static Context context_s ;

	private LinearLayout menuMYBrand;
	private LinearLayout menuVideoAndPhoto;
	private LinearLayout menuAlarm;
	private LinearLayout panelCameraList;
	private LinearLayout panelVideoAndPhotoList;
	private LinearLayout panelAlarmList;
	private ImageView ivMYBrand;
	private ImageView ivVideoAndPhoto;
	private ImageView ivAlarm;
	private TextView txtTabTitle;
	private Button btnAddCamera;
	private Button btnAbout;
	private PopupWindow mPopMenu;
	/**
	 * Each call to showProgress replaces this window. closeProgress dismisses only the latest one,
	 * driven by DESTORY_PROGRESS_MESSAGE from worker threads.
	 */
	public  PopupWindow mInProgressWindow;
	private ListView devListView;
	private DeviceListAdapter devListAdapter;
	private ListView videoPhotoListView;
	private VideoPhotoListAdapter videoPhotoListAdapter;
	private ListView alarmListView;
	private AlarmListAdapter alarmListAdapter;
	private View mNoDeviceTip;
	private View mAddDeviceView;
	/**
	 * The current tab decides what a single tap on a row opens in DevListGesture.
	 */
	private int curTabIndex = VIEW_MY_CAMERA;
	/**
	 * The selected pair is set by a row scroll or a row menu tap, and the popup menu actions then
	 * read it. Both stay null until the first selection.
	 */
	private DeviceInfo selectedDevice = null;
	private Camera selectedCamera = null;
	/**
	 * Set by checkPlayServices. The About dialog adds a Play Services warning when it is false.
	 */
	private boolean fcmOk = false;
	/**
	 * Set from the add-camera result. It is consumed on the next CONNECTED state in
	 * updateDeviceStat, which opens Wi-Fi setup once and then clears the flag.
	 */
	private boolean Direct_Setup_Wifi = false;
	/**
	 * Holds the index checked in the detection dialogs. -1 leaves no item checked, and the OK
	 * handlers map it back to flags that are off.
	 */
	private int DetectionOption = -1;
	/**
	 * A single detector serves every row. capGestureView records which row last received a touch
	 * so that the gesture callbacks know which row to act on.
	 */
	private GestureDetector CamItemGestureDetector;
	private View capGestureView;
	/**
	 * Records the touched row, then hands the event to the shared detector and returns the
	 * detector's result.
	 */
	private class DevListOnTouchListener implements OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			capGestureView = v;
			return CamItemGestureDetector.onTouchEvent(event);
		}
	}
	/**
	 * A confirmed single tap opens the screen for the current tab. Any scroll on a row opens the
	 * popup menu for that row instead.
	 */
	private class DevListGesture extends GestureDetector.SimpleOnGestureListener{
		@Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
			// The adapter's getView stores the row position as the tag of the uid TextView, so the
			// tag is current even after the row view has been recycled.
			int index = (Integer)capGestureView.findViewById(R.id.uid).getTag();
			// Guards against the lists shrinking, for example after a removal, between the row
			// being drawn and the tap.
			if(DeviceList.size() <= index || CameraList.size() <= index)
				return false;
			DeviceInfo dev = DeviceList.get(index);
			Camera cam = CameraList.get(index);
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			switch(curTabIndex){
			case VIEW_MY_CAMERA:
				// Live video opens only on a connected channel. Otherwise a toast is shown and
				// nothing starts.
				if(!cam.isChannelConnected()){
					toastMsg(getText(R.string.tip_not_connected));
					return false;
				}
				bundle.putString("dev_uid",dev.UID);
				// HDview 0 selects the "/live/1/h264.sdp" stream, and any non-zero value selects
				// "/live/0/h264.sdp".
				if(dev.HDview == 0)
					bundle.putString("stream_name", "/live/1/h264.sdp");
				else	
					bundle.putString("stream_name", "/live/0/h264.sdp");
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, VideoScreenActivity.class);
				// Started for a result, so coming back with RESULT_OK and a known UID refreshes
				// the list.
				startActivityForResult(intent, REQUEST_CODE_CAMERA_VIEW);				
				break;
			case VIEW_PHOTO_VIDEO:
				bundle.putString("dev_uid",dev.UID);
				bundle.putString("dev_nickname",dev.NickName);
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, SdPhotoAndVideoViewActivity.class);
				startActivity(intent);
				break;
			case VIEW_ALARM:
				// Clears the fresh-event count both in memory and in the database, so the nickname
				// turns back from red to black on the next redraw.
				if(dev.FreshEventCnt > 0)
					dev.FreshEventCnt = 0;
				new DatabaseManager(MainActivity.this).updateDeviceEventCntByUID(dev.UID, 0);
				bundle.putString("dev_uid",dev.UID);
				bundle.putString("dev_nickname",dev.NickName);
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, EventListActivity.class);
				startActivity(intent);				
			}
			return false;
		}
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    		int index = (Integer)capGestureView.findViewById(R.id.uid).getTag();
            if(DeviceList.size() > index && CameraList.size() > index){
        		selectedDevice = DeviceList.get(index);
        		selectedCamera = CameraList.get(index);
                mPopMenu.showAsDropDown(capGestureView, capGestureView.getWidth(), -capGestureView.getHeight());        	
        	}   
        	return false;
        }
	}
    /**
     * Passed together with the package name to Camera.SetVendorParams in onCreate.
     */
    String NTF_VENDOR = "delavalfmcip";

    private Toast mToast = null;

    /**
     * Reuses a single Toast, so a new message replaces the text of one still showing instead of
     * queuing another.
     */
    private void toastMsg(CharSequence text) {
        if (mToast != null) {
            mToast.setText(text);
        } else {
            mToast = Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

	/**
	 * Only fills context_s when it is null and never replaces an existing context.
	 */
	public static void updateContext (Context context) {
        if(context_s == null) {
            Log.w(FCMTAG, "null context, so sign one.");
            context_s = context;
        }
    }

	/**
	 * Returns early when the new token equals a non-empty current token. Otherwise a background
	 * thread unregisters every camera with the old token, adopts the new token, saves it in
	 * preferences and registers every camera again. The unregister step must run while myFCMtoken
	 * still holds the old value, because the next step overwrites it.
	 */
	public static void updateNewToken (String new_token) {

        if (!myFCMtoken.isEmpty() && myFCMtoken.equals(new_token))
            return;

        newFCMToken = new_token;

        new Thread(new Runnable() {
            public void run() {
                if(!myFCMtoken.isEmpty())
                    UnRegisterRegID(myFCMtoken);
                myFCMtoken = newFCMToken;

                // Uses the static context_s, so onCreate or updateContext must have set it before
                // this thread runs.
                final SharedPreferences prefs =
                        context_s.getSharedPreferences(PROPERTY_FILE_NAME,Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PROPERTY_FCM_ID, newFCMToken);
                editor.apply();

                RegisterNewRegID(newFCMToken);
            }
        }).start();
    }

	private final int REQUEST_CODE_ASK_PERMISSIONS = 666;
    /**
     * From API 23 on, collects each of the four permissions not yet granted and asks for all of
     * them in a single request. Below API 23 nothing is requested, since permissions are granted
     * at install time there.
     */
    public void checkPermission(){
        if(android.os.Build.VERSION.SDK_INT >= 23){
            List<String> neededPermissions = new ArrayList<String>();

            int permissionCheck;
            permissionCheck = ContextCompat.checkSelfPermission(context_s, Manifest.permission.READ_EXTERNAL_STORAGE);
            if( permissionCheck != PackageManager.PERMISSION_GRANTED)
                neededPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            permissionCheck = ContextCompat.checkSelfPermission(context_s, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if( permissionCheck != PackageManager.PERMISSION_GRANTED)
                neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            permissionCheck = ContextCompat.checkSelfPermission(context_s, Manifest.permission.CAMERA);
            if( permissionCheck != PackageManager.PERMISSION_GRANTED)
                neededPermissions.add(Manifest.permission.CAMERA);

            permissionCheck = ContextCompat.checkSelfPermission(context_s, Manifest.permission.RECORD_AUDIO);
            if( permissionCheck != PackageManager.PERMISSION_GRANTED)
                neededPermissions.add(Manifest.permission.RECORD_AUDIO);

            String[] permissions = neededPermissions.toArray(new String[0]);

            // With everything already granted the list is empty and no dialog is shown.
            if(neededPermissions.size() > 0) {
                Log.w("Permission","request for desired permission!");
                requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.w("Permission","Permission granted");
                } else {
                    Log.w("Permission","Permission not granted");
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context_s is set first because checkPermission, receiveNotification and
        // checkPlayServices all read it. requestWindowFeature runs before setupView calls
        // setContentView, as the platform requires.
        super.onCreate(savedInstanceState);
        context_s = getApplicationContext();
        Camera.SetVendorParams(getPackageName(), NTF_VENDOR);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkPermission();

        final SharedPreferences prefs =
                getSharedPreferences(PROPERTY_FILE_NAME,Context.MODE_PRIVATE);
        // A non-empty value under the older key is sent to the server for unregistration and then
        // blanked, so this happens only once.
        String old_token = prefs.getString(PROPERTY_GCM_ID,"");
        if(!old_token.isEmpty()) {
            Log.w(FCMTAG, "Retire old GCM token.");
            retireGCMtoken(old_token);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_GCM_ID,"");
            editor.apply();
        }

        // Any launch intent that carries extras is counted as a tapped notification. onResume then
        // sees the raised count and polls for events.
        Bundle b=getIntent().getExtras();
        if(b!=null) {
            receiveNotification();
        }

        // The token is fetched only when Play Services is usable. Otherwise myFCMtoken keeps its
        // current value and cameras get no registration ID.
        if (checkPlayServices()) {
            getFCMtoken();
        } else {
            Log.i(FCMTAG, "No valid Google Play Services APK found.");
        }
        // The channel id is the app name string, which is the same id the ongoing-notification
        // builder uses.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.app_name), getString(R.string.txtAlarmRecords), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        // A negative result is only logged, and setup continues with the camera views.
        int ret = Camera.init();
        if(ret < 0)
            Log.w("MainActivity-OnCreate","Camera.init failed " + ret);
        setupView();
	}

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();

        final SharedPreferences prefs =
                getSharedPreferences(PROPERTY_FILE_NAME,Context.MODE_PRIVATE);
        int pending_notif = prefs.getInt(PROPERTY_PENDING_NOTIFICATION,Integer.MIN_VALUE);

        if((pending_notif != 0 && pending_notif != Integer.MIN_VALUE) || (pendingNotif != 0)) {
            pendingNotif = 0;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PROPERTY_PENDING_NOTIFICATION,0);
            editor.apply();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            updateNotification();
            PollEvents(myFCMtoken);
        }
        // Refreshes the footers and all three adapters on every resume.
        updateDeviceList();
    }
    @Override
    protected void onDestroy() {
        // quit finishes the activity, disconnects every camera and kills the process.
        quit();
        super.onDestroy();
    }

    /**
     * Unregisters a retired token on a background task. The URL is the vendor parameter at index
     * 1, followed by "andunreg.php" and query fields for the package, a fixed UID, the token and a
     * SHA-1 check value. The result is only logged.
     */
    private void retireGCMtoken (final String old_token) {
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            protected String doInBackground(String... token) {
                String url= "";
                String IP = Camera.GetVendorParams(1);
                String APP = context_s.getPackageName();
                // The hashed text is made of fixed words, the package name, the fixed UID text and
                // the token, in exactly this order. Any change in order or spelling gives a
                // different check value.
                String theUid = APP + "kim" + "AllUpgradedUid";
                String Dev = token[0];
                byte[] mSHA = null;
                MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance("SHA-1");
                    theUid = "alex"+theUid+"mira"+Dev;
                    md.update(theUid.getBytes());
                    mSHA = md.digest();
                    // convertToHexString turns the 20-byte SHA-1 digest into 40 lowercase hex
                    // characters.
                    url = IP+"andunreg.php?APP="+APP+"&UID=AllUpgradedUid&Dev="+token[0]+"&TK="+convertToHexString(mSHA);
                } catch (NoSuchAlgorithmException e) {
                }
                // The URL stays empty only when SHA-1 is not available, and in that case no
                // request is sent.
                if(url.isEmpty())
                    return "uri invalid, skip the UnRegister!";

                HttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(url);
                BasicResponseHandler handler = new BasicResponseHandler();
                // The preset text remains the result when an IOException is caught, because that
                // catch block leaves it unchanged.
                String result = "IOException!";
                try {
                    // BasicResponseHandler returns the response body as a string and throws for
                    // status codes of 300 or above, which ends in the ClientProtocolException
                    // branch.
                    result = client.execute(request, handler);
                } catch (ClientProtocolException e1) {
                    result = "ClientProtocolException!";
                } catch (IOException e1) {
                }
                return result;
            }
            protected void onPostExecute(String result) {
                Log.i(FCMTAG,"UnRegister RegID (i.e all device) with result:" + result);
            }                   
        };
        // Only token[0] is read. The two extra nulls are ignored.
        task.execute(old_token, null, null);
    }

    public void getFCMtoken() {

        final SharedPreferences prefs =
                getSharedPreferences(PROPERTY_FILE_NAME,Context.MODE_PRIVATE);

        myFCMtoken = prefs.getString(PROPERTY_FCM_ID,"");

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(FCMTAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        if(token.isEmpty()) {
                            Log.w(FCMTAG, "IIDToken: NULL", task.getException());
                            return;
                        }
                        if(!token.equals(myFCMtoken)) {
                            Log.w(FCMTAG, "stored token does not match new token, so refresh it!", task.getException());
                            updateNewToken(token);
                        }
                    }
                });
    }

	/**
	 * A resolvable error shows the Play Services dialog. An unresolvable error logs, asks Play
	 * Services to make itself available and finishes the activity. Either way fcmOk becomes false
	 * and no token is fetched.
	 */
	private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context_s);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.w(FCMTAG, "This device is not supported.");
                GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
                finish();
            }
            fcmOk = false;
            return false;
        }
        fcmOk = true;
        return true;
    }

    /**
     * Writes each byte as two lowercase hex digits. A negative byte is formatted as its unsigned
     * value, so the byte -85 becomes "ab".
     */
    private static String convertToHexString(byte[] data)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            buf.append(String.format("%02x", data[i]));
        }
        return buf.toString();
    }

	/**
	 * Runs on the caller's thread over the shared camera list: each camera gets the new ID and
	 * then registers under its own UID.
	 */
	private static void RegisterNewRegID (String new_id) {
        Log.w(FCMTAG, "Register all cameras with New token!");
		for (Camera cam : CameraList) {
            cam.setDevRegID(new_id);
            cam.RegisterDevice(cam.getUID());            
		}
	}
	/**
	 * The old ID is set on each camera before unregistering, so the unregister request targets the
	 * old token.
	 */
	private static void UnRegisterRegID (String old_id) {
        Log.w(FCMTAG, "UnRegister all cameras with Old token!");
        for (Camera cam : CameraList) {
            cam.setDevRegID(old_id);
            cam.UnRegisterDevice(cam.getUID());
		}
	}

	/**
	 * Back does not close the screen directly. It shows a choice between quitting everything and
	 * moving the task to the background. Returning true consumes the key, so the default finish
	 * does not happen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		AlertDialog.Builder dialog = 
    			new AlertDialog.Builder(this)	    	
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(getText(R.string.tips_warning))
		        .setMessage(getText(R.string.txtChooseYourOption))
		        .setPositiveButton(getText(R.string.txtExitModeQuit), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	quit();
		            }
		        })
		        .setNegativeButton(getText(R.string.txtExitModeBackground), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	moveTaskToBack(true);
		            }
		        });
		    dialog.show();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        // The configuration is read again from resources, but neither orientation branch changes
        // anything.
        super.onConfigurationChanged(newConfig);  
        newConfig = getResources().getConfiguration();   
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {  
        } else {
        }  
    } 
	/**
	 * Builds a new focusable popup each time and centres it over R.id.main. The field is
	 * overwritten, so only the newest popup can be closed.
	 */
	private void showProgress(){
    	View popView = getLayoutInflater().inflate(R.layout.in_progress, null);
    	mInProgressWindow = new PopupWindow(popView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
    	mInProgressWindow.setTouchable(true);
    	mInProgressWindow.setOutsideTouchable(true);
    	mInProgressWindow.setFocusable(true);
    	mInProgressWindow.showAtLocation(findViewById(R.id.main), Gravity.CENTER, 0, 0);
    }
    private void closeProgress(){
    	if(mInProgressWindow != null && mInProgressWindow.isShowing()){
    		mInProgressWindow.dismiss();
    	}
    }
    /**
     * For an added camera, the database row is written first with mask, HD and event values of 0.
     * DeviceInfo and Camera are then appended in the same order to keep the indexes aligned. The
     * listener is registered before connect, so connection callbacks reach this activity. The
     * registration ID is set only when a token is already known.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_CAMERA_ADD){
			if (resultCode == RESULT_OK){
				Bundle bundle = data.getExtras();
				String nickname = bundle.getString("dev_nickname");
				String uid = bundle.getString("dev_uid");
				String view_acc = bundle.getString("view_acc");
				String view_pwd = bundle.getString("view_pwd");
				Direct_Setup_Wifi = bundle.getBoolean("setup_wifi");
            	Camera camera = new Camera(uid, view_acc, view_pwd);
        		new DatabaseManager(this).addDevice(uid, nickname, view_acc, view_pwd, 0, 0, 0);
        		DeviceInfo deviceInfo = new DeviceInfo(uid, nickname, view_acc, view_pwd, 0, 0, 0, MainActivity.this);
        		DeviceList.add(deviceInfo);
        		if(!myFCMtoken.isEmpty())
        		    camera.setDevRegID(myFCMtoken);
        		camera.registerIOTCListener(this);
        		camera.connect(uid, view_acc, view_pwd);
        		camera.LastAudioMode = 0;
        		CameraList.add(camera);
        		updateDeviceList();
        		updateNotification();
			}
		} else if(requestCode == REQUEST_CODE_CAMERA_VIEW) {
			if (resultCode == RESULT_OK){
				Bundle bundle = data.getExtras();
				String uid = bundle.getString("dev_uid");
				// The refresh happens only when the UID returned from the video screen matches a
				// listed device, compared without regard to case.
				for(int i=0;i<DeviceList.size();i++){
					DeviceInfo dev = DeviceList.get(i);
					if(uid.equalsIgnoreCase(dev.UID)){
				        updateDeviceList();
						break;
					}
				}				
			}
		} else if(requestCode == REQUEST_CODE_CAMERA_EDIT) {
			if (resultCode == RESULT_OK){
				updateDeviceList();
			}
		}
	}
    /**
     * Worker threads call this to hand the progress-close work to the Handler, which runs on the
     * main thread.
     */
    private void notifyDestroyProgressDlg(){
        Message msg = handler.obtainMessage();   
        msg.what = DESTORY_PROGRESS_MESSAGE;   
        handler.sendMessage(msg); 	
    }
	/**
	 * Acts on selectedDevice and selectedCamera, so a row must have been selected first.
	 */
	private void popMenuHandle(int id){
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		switch(id){
		case POP_MENU_ID_VIDEO:
			//popup window only if connected
			if(!selectedCamera.isChannelConnected()){
                toastMsg(getText(R.string.tip_not_connected));
				break;
			}
			//start activity
			bundle.putString("dev_uid",selectedDevice.UID);
			if(selectedDevice.HDview == 0)
				bundle.putString("stream_name", "/live/1/h264.sdp");
			else	
				bundle.putString("stream_name", "/live/0/h264.sdp");
			intent.putExtras(bundle);
			intent.setClass(MainActivity.this, VideoScreenActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CAMERA_VIEW);
			break;
		case POP_MENU_ID_AUDIO:
			//popup window only if connected
			if(!selectedCamera.isChannelConnected()){
                toastMsg(getText(R.string.tip_not_connected));
				break;
			}
			//start activity
			bundle.putString("dev_uid",selectedDevice.UID);
			bundle.putString("view_acc",selectedDevice.View_Account);
			bundle.putString("view_pwd",selectedDevice.View_Password);
			bundle.putString("dev_nickname",selectedDevice.NickName);
			intent.putExtras(bundle);
			intent.setClass(MainActivity.this, AudioActivity.class);
			startActivity(intent);
			break;
		case POP_MENU_ID_MOTION:
			//popup dialog
			//firmware 6 and later use the global alarm switch instead
			if(!selectedDevice.View_Account.equalsIgnoreCase("admin"))
				break;
			// Configuration is fetched lazily: the command is sent only when the cached block is
			// not valid. If it is still invalid afterwards, the menu does nothing.
			if(!selectedCamera.mUrlCfg.CameraCfg.SysInfo.isValid)
				selectedCamera.mUrlCfg.cmd_getSysInfo();
			if(!selectedCamera.mUrlCfg.CameraCfg.SysInfo.isValid)
				break;
			// The firmware version string is parsed as a number, so "5.2" takes the per-detector
			// dialog and "6.0" takes the global switch.
			if(Double.valueOf(selectedCamera.mUrlCfg.CameraCfg.SysInfo.FirmwareVer) < 6){
				// -1 marks a flag whose value could not be read.
				int motion_flag = -1;
				int voice_flag = -1;
				boolean supportVoiceDetect = false;
				if(!selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid){
					// Window 1 is set before the query so that the motion fetch asks about that
					// window.
					selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window = 1;
					selectedCamera.mUrlCfg.cmd_getMotion();
				}
				if(selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid){
					motion_flag = selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable;
				}
				if(!selectedCamera.mUrlCfg.CameraCfg.SysFeature.isValid)
						selectedCamera.mUrlCfg.cmd_getSysFeature();
				if(selectedCamera.mUrlCfg.CameraCfg.SysFeature.isValid){
					if(selectedCamera.mUrlCfg.CameraCfg.SysFeature.voicedetector > 0){
						supportVoiceDetect = true;
						if(!selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.isValid)
							selectedCamera.mUrlCfg.cmd_getVoiceDetection();
						if(selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.isValid){
							voice_flag = selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.enable;
						}
					}
				}
				if(supportVoiceDetect){
					// Maps the flag pair to a dialog index: on/on gives 0, on/off gives 1, off/on
					// gives 2 and off/off gives 3. Any pair with -1 checks no item. For example,
					// motion 1 and voice 0 preselect "Only Motion".
					if(motion_flag == 1 && voice_flag == 1) DetectionOption = 0;
					else if(motion_flag == 1 && voice_flag == 0) DetectionOption = 1;
					else if(motion_flag == 0 && voice_flag == 1) DetectionOption = 2;
					else if(motion_flag == 0 && voice_flag == 0) DetectionOption = 3;
					else DetectionOption = -1;
					
					new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_info)
				        .setTitle(getText(R.string.txtChooseYourOption))
				        .setSingleChoiceItems(new String[]{"Motion & Voice", "Only Motion", "Only Voice", "Neither"}, DetectionOption, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	// Tapping an item only records the choice. Nothing is sent until
				            	// OK is pressed.
				            	DetectionOption = which;
				            }
				        })
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	// Reverses the mapping: index 0 sets both flags, 1 sets motion
				            	// only and 2 sets voice only. Index 3, or no choice at all, leaves
				            	// both at 0.
				            	int motion_flag = 0;
				            	int voice_flag = 0;
				            	if(DetectionOption == 0 || DetectionOption == 1) motion_flag = 1;
				            	if(DetectionOption == 0 || DetectionOption == 2) voice_flag = 1;

				            	if(!selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid){
				        			selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window = 1;
				        			selectedCamera.mUrlCfg.cmd_getMotion();
				        		}
				        		if(selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid){
				        			// A set command is sent only when the wanted value differs
				        			// from the cached one, and the cache is updated first so that
				        			// the command carries the new value.
				        			if(selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable != motion_flag) {
				        				selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable = motion_flag;
				        				selectedCamera.mUrlCfg.cmd_setMotion();
				        			}
				        		}

				        		if(!selectedCamera.mUrlCfg.CameraCfg.SysFeature.isValid)
				        			selectedCamera.mUrlCfg.cmd_getSysFeature();
				        		if(selectedCamera.mUrlCfg.CameraCfg.SysFeature.isValid){
				        			if(selectedCamera.mUrlCfg.CameraCfg.SysFeature.voicedetector > 0){
				        				if(!selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.isValid)
				        					selectedCamera.mUrlCfg.cmd_getVoiceDetection();
				        				if(selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.isValid){
				        					if(selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.enable != voice_flag) {
				        						selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.enable = voice_flag;
				        						selectedCamera.mUrlCfg.cmd_setVoiceDetection();
				        					}	
				        				}
				        			}
				        		}
				            }
				        })
				        .setNegativeButton(android.R.string.cancel, null).show();
				} else {
					// Motion 1 checks "Motion ON" (0), motion 0 checks "Motion OFF" (1), and an
					// unknown value checks nothing.
					if(motion_flag == 1) DetectionOption = 0;
					else if(motion_flag == 0) DetectionOption = 1;
					else DetectionOption = -1;
					
					new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_info)
				        .setTitle(getText(R.string.txtChooseYourOption))
				        .setSingleChoiceItems(new String[]{"Motion ON", "Motion OFF"}, DetectionOption, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	DetectionOption = which;
				            }
				        })
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	int motion_flag = 0;
				            	// Only index 0 turns motion on. Index 1, or no choice, turns it
				            	// off.
				            	if(DetectionOption == 0) motion_flag = 1;
				            	if(!selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid){
				        			selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window = 1;
				        			selectedCamera.mUrlCfg.cmd_getMotion();
				        		}
				        		if(selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid){
				        			if(selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable != motion_flag) {
				        				selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable = motion_flag;
				        				selectedCamera.mUrlCfg.cmd_setMotion();
				        			}
				        		}
				            }
				        })
				        .setNegativeButton(android.R.string.cancel, null).show();
				}
			} else {
				// For firmware 6 and later, private_mask holds alarmOn, or -1 if it could not be
				// read. Only a value of 0 chooses the tips_global_alarm_on message, and every
				// other value chooses the off message.
				int private_mask = -1;
				if(!selectedCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid)
					selectedCamera.mUrlCfg.cmd_getGlobalOnOff();
				if(selectedCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid)
					private_mask = selectedCamera.mUrlCfg.CameraCfg.GlobalOnOff.alarmOn;
				AlertDialog.Builder dialog = 
		    			new AlertDialog.Builder(this)	    	
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setTitle(getText(R.string.tips_warning))
				        .setMessage(getText((private_mask == 0) ? R.string.tips_global_alarm_on : R.string.tips_global_alarm_off))
				        .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener(){
				        	public void onClick(DialogInterface dialog, int which) {
				        		// The progress popup is shown on the main thread. The worker
				        		// toggles alarmOn between 0 and 1, where any non-zero value
				        		// becomes 0, and sends it. The progress close is posted even when
				        		// the setting was invalid.
				        		showProgress();
				        		new Thread(new Runnable() {
				        			public void run() {
				        				if(selectedCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid){
				        					selectedCamera.mUrlCfg.CameraCfg.GlobalOnOff.alarmOn = 
				        							selectedCamera.mUrlCfg.CameraCfg.GlobalOnOff.alarmOn == 0 ? 1 : 0;
				        					selectedCamera.mUrlCfg.cmd_setGlobalOnOff();
				        				}
				        				notifyDestroyProgressDlg();
				        			}
				        		}).start();
				            }
				        })
				        .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	
				            }
				        });
				    dialog.show();
			}
			break;
		case POP_MENU_ID_EDIT:
			bundle.putString("dev_uid",selectedDevice.UID);
			bundle.putString("view_acc",selectedDevice.View_Account);
			bundle.putString("view_pwd",selectedDevice.View_Password);
			bundle.putString("dev_nickname",selectedDevice.NickName);
			intent.putExtras(bundle);
			intent.setClass(MainActivity.this, EditDeviceActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CAMERA_EDIT);
			break;
		case POP_MENU_ID_REMOVE:
			// On confirm, the listener is detached and both list entries are removed on the main
			// thread at once, keeping the indexes aligned. File and database cleanup then runs on
			// a worker thread, and the Handler closes the progress popup and refreshes the list
			// and the notification.
			AlertDialog.Builder dialog = 
				new AlertDialog.Builder(MainActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
		    	.setTitle(getText(R.string.tips_warning))
		    	.setMessage(getText(R.string.tips_remove_camera_confirm))
		    	.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int which) {
		    			selectedCamera.unregisterIOTCListener(MainActivity.this);
		    			CameraList.remove(selectedCamera);
		    			DeviceList.remove(selectedDevice);
		    			showProgress();
		    			new Thread(new Runnable() {
		    	        	public void run() {
		    	        		removeSelectCamera();
		    	        		notifyDestroyProgressDlg();
		    	        	}
		    			}).start();
		                }
		        	})
		        .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	
		            }
		        });
		    	dialog.show();
		    	break;
		}
	}
	/**
	 * Builds the five-item camera menu. Each item dismisses the popup before dispatching, so a
	 * dialog opened by the action is not covered. mPopMenu holds a single menu, and setTabView
	 * rebuilds it on every tab switch.
	 */
	private void initDevicePopMenu(){
		View menuView = getLayoutInflater().inflate(R.layout.device_list_menu, null);
		
		LinearLayout ll = (LinearLayout) menuView.findViewById(R.id.menuVideo);
		ll.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
				popMenuHandle(POP_MENU_ID_VIDEO);
			}
		});
		
		
		ll = (LinearLayout) menuView.findViewById(R.id.menuAudio);
		ll.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
				popMenuHandle(POP_MENU_ID_AUDIO);
			}
		});
		ll=(LinearLayout) menuView.findViewById(R.id.menuMotion);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
				popMenuHandle(POP_MENU_ID_MOTION);
			}
		});
		ll=(LinearLayout) menuView.findViewById(R.id.menuEdit);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
				popMenuHandle(POP_MENU_ID_EDIT);
			}
		});
		
		ll=(LinearLayout) menuView.findViewById(R.id.menuRemove);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
				popMenuHandle(POP_MENU_ID_REMOVE);
			}
		});
		
		// The last argument makes the popup focusable. An animation style of -1 keeps the platform
		// default.
		mPopMenu = new PopupWindow(menuView, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		mPopMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopMenu.setTouchable(true);
		mPopMenu.setAnimationStyle(-1);
	}
	/**
	 * The photos and videos menu has two items. The local item opens the local viewer with "photo"
	 * as its default view, and the remote item opens the SD-card viewer. Both read selectedDevice.
	 */
	private void initPhotoVideoPopMenu(){
		View menuView = getLayoutInflater().inflate(R.layout.video_photo_list_menu, null);
		LinearLayout ll;

		ll=(LinearLayout) menuView.findViewById(R.id.menuLocal);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Bundle bundle = new Bundle();
		    	Intent intent = new Intent();
				bundle.putString("dev_uid",selectedDevice.UID);
				bundle.putString("dev_nickname",selectedDevice.NickName);
				bundle.putString("default_view", "photo");
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, PhotoAndVideoViewActivity.class);
				startActivity(intent);
				mPopMenu.dismiss();
			}
		});

		ll=(LinearLayout) menuView.findViewById(R.id.menuRemote);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Bundle bundle = new Bundle();
		    	Intent intent = new Intent();
				bundle.putString("dev_uid",selectedDevice.UID);
				bundle.putString("dev_nickname",selectedDevice.NickName);
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, SdPhotoAndVideoViewActivity.class);
				startActivity(intent);
				mPopMenu.dismiss();
			}
		});

		mPopMenu = new PopupWindow(menuView, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		mPopMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopMenu.setTouchable(true);
		mPopMenu.setAnimationStyle(-1);
	}
	/**
	 * The alarm menu has two items. The event list item clears the device's fresh count before
	 * opening EventListActivity. The second item toggles push delivery for the selected camera.
	 */
	private void initAlarmPopMenu(){
		View menuView = getLayoutInflater().inflate(R.layout.alarm_list_menu, null);
		LinearLayout ll;

		ll=(LinearLayout) menuView.findViewById(R.id.menuEventList);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
		    	Bundle bundle = new Bundle();
		    	Intent intent = new Intent();
				if(selectedDevice.FreshEventCnt > 0)
					selectedDevice.FreshEventCnt = 0;
				new DatabaseManager(MainActivity.this).updateDeviceEventCntByUID(selectedDevice.UID, 0);
				bundle.putString("dev_uid", selectedDevice.UID);
				bundle.putString("dev_nickname", selectedDevice.NickName);
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, EventListActivity.class);
				startActivity(intent);
			}
		});

		ll=(LinearLayout) menuView.findViewById(R.id.menuEdit);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mPopMenu.dismiss();
				// No camera has been chosen yet, so there is nothing to toggle.
				if(selectedCamera == null)
					return;
				// The prompt reflects the current state: a set push mask offers to resume events,
				// and a clear mask offers to block them.
				int msg = selectedCamera.getPushMask() ? R.string.tips_resume_events : R.string.tips_block_events;
				AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
				dialog.setMessage(msg)
				      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
						  		// The database mask and the camera flag are changed first and the
						  		// list is redrawn. The network register or unregister call runs on
						  		// its own thread so the dialog handler does not wait on it.
						  		if(selectedCamera.getPushMask()) {
						  			new DatabaseManager(MainActivity.this).updatePushMaskByUID(selectedCamera.getUID(), 0);
						  			selectedCamera.setPushMask(false);
						  		    updateDeviceList();
						  		    new Thread(new Runnable() {
						  		    	public void run() {
						  		    	 selectedCamera.RegisterDevice(selectedCamera.getUID());
						  		    	}
						  	    	}).start();
						  	    } else {
						  	    	new DatabaseManager(MainActivity.this).updatePushMaskByUID(selectedCamera.getUID(), 1);
						  	    	selectedCamera.setPushMask(true);
						  	    	updateDeviceList();
						  	    	new Thread(new Runnable() {
						  		    	public void run() {
						  		    	 selectedCamera.UnRegisterDevice(selectedCamera.getUID());
						  		    	}
						  	    	}).start();							  	    	
						  	    }
					      }
				      })
				      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					    	  
					      }
				      });
				dialog.show();
			}
		});

		mPopMenu = new PopupWindow(menuView, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		mPopMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopMenu.setTouchable(true);
		mPopMenu.setAnimationStyle(-1);
	}
	/**
	 * Shuts down in order: the ongoing notification is removed, then each camera is disconnected
	 * and detached, then the library is uninitialised and vendor parameters are cleared. The
	 * process is killed at the end, which also discards the static lists.
	 */
	private void quit(){
		stopOnGoingNotification();
		finish();
		
		for (Camera camera : CameraList) {
			camera.disconnect();
    		camera.unregisterIOTCListener(this);
		}
		
		Camera.uninit();
		
		Camera.ClearVendorParams();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
    /**
     * The footer is attached before setAdapter, which older platform versions require for a
     * ListView footer.
     */
    private void intCameraListView(){
    	devListView = (ListView)findViewById(R.id.lstCameraList);
    	devListAdapter = new DeviceListAdapter(this);
    	devListView.addFooterView(mAddDeviceView);
    	devListView.setAdapter(devListAdapter); 
    }
    /**
     * Uses the "no device" tip as footer. updateDeviceList later removes it once cameras exist.
     */
    private void intVideoPhotoListView(){
    	videoPhotoListView = (ListView)findViewById(R.id.lstVideoAndPhotoList);
    	videoPhotoListAdapter = new VideoPhotoListAdapter(this);
    	videoPhotoListView.addFooterView(mNoDeviceTip);    	
    	videoPhotoListView.setAdapter(videoPhotoListAdapter); 
    }
    private void intAlarmListView(){
    	alarmListView = (ListView)findViewById(R.id.lstAlarmList);
    	alarmListAdapter = new AlarmListAdapter(this);
    	alarmListView.addFooterView(mNoDeviceTip);    	
    	alarmListView.setAdapter(alarmListAdapter);
    }
    /**
     * The order matters. The footer views must be inflated before the list setup that attaches
     * them. initCameraList fills the static lists before the adapters read them. setTabView then
     * builds the first popup menu. With no cameras at all, the user is offered the hardware setup
     * guide right away, started with the add request code.
     */
    private void setupView(){
        // Keeps the screen on while this window is shown.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main);
        
        panelCameraList = (LinearLayout)findViewById(R.id.panelCameraList);
        panelVideoAndPhotoList = (LinearLayout)findViewById(R.id.panelVideoAndPhotoList);
        panelAlarmList = (LinearLayout)findViewById(R.id.panelAlarmList);

        menuMYBrand=(LinearLayout) findViewById(R.id.menuMYBrand);
        menuMYBrand.setOnClickListener(menuMYBrandOnClickListener);
        
        menuVideoAndPhoto=(LinearLayout) findViewById(R.id.menuVideoAndPhoto);
        menuVideoAndPhoto.setOnClickListener(menuVideoAndPhotoOnClickListener);
        menuAlarm = (LinearLayout) findViewById(R.id.menuAlarm);
        menuAlarm.setOnClickListener(menuAlarmOnClickListener);
        
        ivMYBrand = (ImageView) findViewById(R.id.ivMYBrand); 
        ivVideoAndPhoto = (ImageView) findViewById(R.id.ivVideoAndPhoto); 
        ivAlarm = (ImageView) findViewById(R.id.ivAlarm); 
        
        btnAddCamera = (Button)findViewById(R.id.btnAddCamera);
        btnAddCamera.setOnClickListener(btnAddCameraOnClickListener);
        
        txtTabTitle = (TextView) findViewById(R.id.txtTabTitle);
        
        btnAbout = (Button)findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(btnAboutOnClickListener);
        
        mNoDeviceTip = getLayoutInflater().inflate(R.layout.no_device_tip, null);
        mNoDeviceTip.setOnClickListener(btnAddCameraOnClickListener);
        
        mAddDeviceView = getLayoutInflater().inflate(R.layout.device_list_item_foot, null);
        mAddDeviceView.setOnClickListener(btnAddCameraOnClickListener);
        
        // One detector is created with the application context and shared by the rows of all three
        // lists.
        CamItemGestureDetector = new GestureDetector(context_s, new DevListGesture());
        
        initCameraList();
        intCameraListView();
        intVideoPhotoListView();
        intAlarmListView();
        
        updateDeviceList();
        setTabView(VIEW_MY_CAMERA);

        int num_cameras = CameraList.size();
        if(num_cameras == 0)
        	new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_menu_add)
            .setTitle(getText(R.string.txtTips))
            .setMessage(getText(R.string.txtAddCameraTip))
            .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	Intent intent = new Intent();
                	intent.setClass(MainActivity.this, SetupGuideHwActivity.class);
        			startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
                }
            })
            .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
    }
    private OnClickListener menuMYBrandOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setTabView(VIEW_MY_CAMERA);
		}
	};
    /**
     * Opening the videos tab also starts a background refresh of the remote file counts shown
     * there.
     */
    private OnClickListener menuVideoAndPhotoOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setTabView(VIEW_PHOTO_VIDEO);
			getRemotMediaFileCnt();
		}
	};
    private OnClickListener menuAlarmOnClickListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			setTabView(VIEW_ALARM);
		}
	};
	/**
	 * Shared by the add button and both footer views. The camera limit is checked here before the
	 * setup choice screen opens.
	 */
	private OnClickListener btnAddCameraOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int num_cameras = CameraList.size();
			if(num_cameras < CAMERA_MAX_LIMITS){
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, SetupGuideChoiceActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
			}
			else
				toastMsg(getText(R.string.txtExceedMaxDeviceNumber));
		}
	};
	/**
	 * The version name stays empty if the package lookup fails. The Quit button runs the full
	 * shutdown. When Play Services is unavailable, a second alert is shown over the About dialog.
	 */
	private OnClickListener btnAboutOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String versionName = "";
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			AboutDialog dialog = new AboutDialog(MainActivity.this, getText(R.string.dialog_AboutMe).toString(), versionName);
			
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.txtQuit), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	quit();
	            }
	        });
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {

	            }
	        });
			
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			if(!fcmOk) {
                new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getText(R.string.tips_warning))
                        .setMessage(getText(R.string.common_google_play_services_unsupported_text))
                        .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            }
		}
	};
	/**
	 * Shows a static one-button alert for any context. The OK button only dismisses it.
	 */
	public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence okText) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(title);
		b.setMessage(message);
		b.setPositiveButton(okText, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    	}
	    }).show();
	}
	/**
	 * Rebuilds both lists from the "device" table. Cursor indexes 0 to 6 follow the order of the
	 * projection, from dev_uid to fresh_event. Each row yields one DeviceInfo and one Camera,
	 * appended in the same order. A non-zero event_mask becomes a set push mask. A token known at
	 * this point is set on each camera, and a later token reaches them through updateNewToken. The
	 * ongoing notification is updated with the new count.
	 */
	private void initCameraList(){
		DatabaseManager dm = new DatabaseManager(this);
		SQLiteDatabase db = dm.getReadableDatabase();
		Cursor cursor = db.query("device", 
				new String[] {"dev_uid", 
							  "dev_nickname",
							  "view_acc",
							  "view_pwd",
							  "event_mask",
							  "hd_viewing",
							  "fresh_event"
							  }, 
				null, null, null, null, null);
		String uid;
		String view_acc;
		String view_pwd;
		String nickname;
		int push_mask;
		int hd_viewing;
		int fresh_event_cnt;
		// The lists are static and survive a recreated activity within the same process, so both
		// are cleared together before reloading to avoid duplicates and misalignment.
		DeviceList.clear();
		CameraList.clear();
        while(cursor.moveToNext()){
        	uid = cursor.getString(0);
        	nickname = cursor.getString(1);
        	view_acc = cursor.getString(2);
        	view_pwd = cursor.getString(3);
        	push_mask = cursor.getInt(4);
        	hd_viewing = cursor.getInt(5);
        	fresh_event_cnt = cursor.getInt(6);
        	Camera camera = new Camera(uid, view_acc, view_pwd);
        	DeviceInfo deviceInfo = new DeviceInfo(uid, nickname, view_acc, view_pwd, push_mask, hd_viewing, fresh_event_cnt, this);
            camera.setPushMask(push_mask != 0);
        	DeviceList.add(deviceInfo);
            if(!myFCMtoken.isEmpty())
                camera.setDevRegID(myFCMtoken);
        	camera.registerIOTCListener(this);
        	camera.connect(uid, view_acc, view_pwd);
        	camera.LastAudioMode = 0;
        	CameraList.add(camera);
        }
        cursor.close();
        db.close();
		updateNotification();
	}
	/**
	 * Runs on a worker thread and relies on selectedCamera and selectedDevice still naming the
	 * removed device. It unregisters push, disconnects, deletes stored media files and the device
	 * thumbnail, and then deletes the device's snapshot, device and event rows.
	 */
	private void removeSelectCamera(){
		selectedCamera.UnRegisterDevice(selectedCamera.getUID());
		selectedCamera.disconnect();
		DatabaseManager dm = new DatabaseManager(this);
		SQLiteDatabase db = dm.getReadableDatabase();
		Cursor cursor = db.query("snapshot", 
				new String[] {"dev_uid", 
							  "file_path",
							  "is_video"
							  }, 
				"dev_uid = ?", new String[] {selectedDevice.UID}, null, null, null);
        while (cursor.moveToNext()) {
        	String file_path = cursor.getString(1);
        	// is_video 0 is a photo, and only its file is deleted. A video also has a thumbnail
        	// named after the video path plus ".jpg", so "clip.mp4" also removes "clip.mp4.jpg".
        	if(cursor.getInt(2) == 0){ //Photo
        		File f = new File(file_path);
        		if (f.exists()){
        			f.delete();
        		}
        	} else {
        		File f = new File(file_path);
        		if (f.exists()){
        			f.delete();
        		}
        		f = new File(file_path+".jpg");
        		if (f.exists()){
        			f.delete();
        		}
        	}
        }
        cursor.close();
        db.close();
        // The per-device thumbnail lives at external storage, then the app name, then the UID
        // folder, then the file UID.jpg.
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
		 		"/" +
       			getText(R.string.app_name).toString() +
       			"/" +
       			selectedDevice.UID +
       			"/" +
       			selectedDevice.UID +
       			".jpg");
		if (f.exists()){
			f.delete();
		}
		dm.removeSnapshotByUID(selectedDevice.UID);
		dm.removeDeviceByUID(selectedDevice.UID);
		dm.removeAllEvents(selectedDevice.UID);
	}
	private void updateDeviceList(){
		// With no cameras, each footer is added back only if its list has none, so repeated calls
		// do not stack footers. With cameras, the footers are removed. Either way an adapter
		// refresh is posted.
		if(CameraList.size() == 0){
			if(devListView.getFooterViewsCount() == 0)
				devListView.addFooterView(mAddDeviceView);
			if(videoPhotoListView.getFooterViewsCount() == 0)
				videoPhotoListView.addFooterView(mNoDeviceTip);
			if(alarmListView.getFooterViewsCount() == 0)
				alarmListView.addFooterView(mNoDeviceTip);
		} else {
			devListView.removeFooterView(mAddDeviceView);
			videoPhotoListView.removeFooterView(mNoDeviceTip);
			alarmListView.removeFooterView(mNoDeviceTip);
		}
		notifyUpdateDeviceList();
	}
	private void updateNotification() {
		// With no cameras, the text is ntfAppRunning filled with the app name. Otherwise it is
		// ntfCameraRunning filled with the count, so 3 cameras gives the count 3.
		int num_cameras = CameraList.size();
        String msg = num_cameras == 0 ?
				String.format(getText(R.string.ntfAppRunning).toString(), getText(R.string.app_name).toString()) :
				String.format(getText(R.string.ntfCameraRunning).toString(), num_cameras);
		startOnGoingNotification(msg);
	}
	private void startOnGoingNotification(String msg){
		// Posts the ongoing notification under id 0. Tapping it opens MainActivity with
		// SINGLE_TOP, which reuses the instance already on top. The channel is created again here
		// because creating an existing channel id has no effect. Any exception is printed and
		// swallowed.
		try {
			NotificationCompat.Builder  notification = new NotificationCompat.Builder(this, getString(R.string.app_name));
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) ;
			notification.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			notification.setOngoing(true);
			notification.setContentTitle(getText(R.string.app_name));
			notification.setContentText(msg);
			notification.setSmallIcon(R.drawable.logo_btn);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.app_name), getString(R.string.txtAlarmRecords), NotificationManager.IMPORTANCE_DEFAULT));
            }
			if(mNotificationManager != null)
				mNotificationManager.notify(0, notification.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void stopOnGoingNotification(){
		NotificationManager notificatiomManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears ids 0 and 1 from this app's notifications.
		notificatiomManager.cancel(0);
		notificatiomManager.cancel(1);
	}
	/**
	 * Camera callbacks may arrive off the main thread, so the result code is posted as msg.what
	 * with the UID. The Handler then passes it to updateDeviceStat.
	 */
	public void receiveSessionInfo(final Camera camera, int resultCode) {
		Bundle bundle = new Bundle();
        bundle.putString("requestDevice", camera.getUID());
        
        Message msg = handler.obtainMessage();   
        msg.what = resultCode;   
        msg.setData(bundle);
        handler.sendMessage(msg);   
	}

	/**
	 * Fetches stored notifications for the given token. An empty token skips the poll. The query
	 * carries the package, the token, a fixed ID of "0" and a SHA-1 check value built from fixed
	 * words, the package, the token and that ID.
	 */
	private void PollEvents(String RegID) {
        if(RegID.isEmpty())
            return;
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            protected String doInBackground(String... token) {
                String url= "";
                String IP = Camera.GetVendorParams(1);
                String APP = getPackageName();
                String theUid = "alex" + APP+"kim" + token[0];
                String FBID = "0";
                byte[] mSHA = null;
                MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance("SHA-1");
                    theUid = theUid + "mira" + FBID;
                    md.update(theUid.getBytes());
                    mSHA = md.digest();
                    url = IP + "fcmpoll.php?APP=" + APP + "&Dev=" + token[0] + "&ID=" + FBID + "&TK=" + convertToHexString(mSHA);
                } catch (NoSuchAlgorithmException e) {
                }
                if (url.isEmpty())
                    return "uri invalid, skip the poll!";
                HttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(url);
                BasicResponseHandler handler = new BasicResponseHandler();
                String result = "IOException!";
                try {
                    result = client.execute(request, handler);
                } catch (ClientProtocolException e1) {
                    result = "ClientProtocolException!";
                } catch (IOException e1) {
                }
                return result;
            }

            protected void onPostExecute(String result) {
                DatabaseManager dm = new DatabaseManager(MainActivity.this);
                // Splits on CRLF, CR or LF, so replies with any line ending parse the same way.
                String lines[] = result.split("\r\n|\r|\n");
                // A valid reply has a header line containing "msgCnt=" followed by at least one
                // line. Anything shorter is logged and ignored.
                if (lines.length < 2) {
                    Log.i(FCMTAG, "Poll result seems wrong" + result);
                    return;
                }

                if (lines[0].indexOf("msgCnt=") >= 0) {
                    for (int i = 1; i < lines.length; i++) {
                        if (lines[i].indexOf("#NOTIF#=") >= 0) {
                            // Each notification line holds four "##"-terminated fields after the
                            // 8-character "#NOTIF#=" marker: type, device UID, nickname and
                            // message. For example, "#NOTIF#=3##A1##Door##Motion##" gives type 3,
                            // UID "A1", nickname "Door" and message "Motion". The last field needs
                            // its closing "##".
                            int index = lines[i].indexOf("#NOTIF#=") + 8;
                            int index2 = lines[i].indexOf("##");
                            int ntfType = Integer.parseInt(lines[i].substring(index, index2));
                            index = index2 + 2;
                            index2 = lines[i].indexOf("##", index);
                            String dev_uid = lines[i].substring(index, index2);
                            index = index2 + 2;
                            index2 = lines[i].indexOf("##", index);
                            String nickname = lines[i].substring(index, index2);
                            index = index2 + 2;
                            index2 = lines[i].indexOf("##", index);
                            String msg = lines[i].substring(index, index2);

                            // The event is always stored. The fresh count is raised, in memory and
                            // in the database, only for the first listed device with that UID.
                            dm.addEvent(dev_uid, nickname, msg, ntfType);
                            for(int j=0; j< DeviceList.size(); j++) {
                                if (DeviceList.get(j).UID.equalsIgnoreCase(dev_uid)) {
                                    DeviceInfo dev = DeviceList.get(j);
                                    dev.FreshEventCnt++;
                                    dm.updateDeviceEventCntByUID(dev_uid, dev.FreshEventCnt);
                                    break;
                                }
                            }
						}
                    }
                    // One refresh is done after all lines are processed, so names with new events
                    // turn red.
                    updateDeviceList();
                }
            }
        };
        task.execute(RegID, null, null);
    }

	private void notifyUpdateDeviceList(){
		Message msg = handler.obtainMessage();
		msg.what = HANDLE_MESSAGE_REFRESH_LIST;
		handler.sendMessage(msg);
	}

    /**
     * Can be called without an activity instance. It raises the in-memory count, saves it for
     * onResume and returns the new count. context_s must be set first.
     */
    public static int receiveNotification()
	{
		pendingNotif++;
        final SharedPreferences prefs =
                context_s.getSharedPreferences(PROPERTY_FILE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_PENDING_NOTIFICATION, pendingNotif);
        editor.apply();

        return pendingNotif;
    }

	/**
	 * Same path as receiveSessionInfo, with the channel number added to the bundle. The Handler
	 * reads only the UID and the code.
	 */
	public void receiveChannelInfo(final Camera camera, int sessionChannel, int resultCode) {
		Bundle bundle = new Bundle();
        bundle.putString("requestDevice", camera.getUID());
        bundle.putInt("sessionChannel",  sessionChannel);
        
        Message msg = handler.obtainMessage();   
        msg.what = resultCode;   
        msg.setData(bundle);
        handler.sendMessage(msg);    
	}
	public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {}
	public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm) {}
	public void receiveSnapshot(Camera camera, int sessionChannel, Bitmap bmp) {}
	/**
	 * The control message type becomes msg.what. Unless it equals one of the three Handler codes,
	 * it reaches updateDeviceStat, which ignores the attached data.
	 */
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] Data) {
		Bundle bundle = new Bundle();
        bundle.putString("requestDevice", camera.getUID());
        bundle.putInt("sessionChannel", sessionChannel);
        bundle.putByteArray("data",  Data);
        Message msg = handler.obtainMessage();   
        msg.what = avIOCtrlMsgType;   
        msg.setData(bundle);
        handler.sendMessage(msg);    
	}
	/**
	 * Looks up the first matching device and camera separately, comparing without regard to case.
	 * Both must be found. CONNECTED fires the one-time Wi-Fi setup screen, and a code of 5
	 * disconnects the camera. The camera list redraws in both cases, and a miss is only logged.
	 */
	private void updateDeviceStat(String requestDevice, int resultCode) {
		DeviceInfo dev = null;
		Camera cam = null;
		for(int i=0;i<DeviceList.size();i++){
			if(DeviceList.get(i).UID.equalsIgnoreCase(requestDevice))
			{
				dev = DeviceList.get(i);
				break;
			}				
		}
		for(int i=0;i<CameraList.size();i++){
			if(CameraList.get(i).getUID().equalsIgnoreCase(requestDevice))
			{
				cam = CameraList.get(i);
				break;
			}				
		}
		if(cam != null && dev != null) {
			switch(resultCode){
			case Camera.CONNECTION_STATE_CONNECTED:
                if (Direct_Setup_Wifi) {
                    Direct_Setup_Wifi = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("dev_uid", cam.getUID());
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, CfgWifiSettingActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
			case 5: // wrong password
				cam.disconnect();
				break;
			}
			devListAdapter.notifyDataSetChanged();
        } else {
			Log.w("updateDeviceStat","updateDeviceStat:"+requestDevice+"-"+resultCode);
		}

	}
	/**
	 * Runs on the main thread. QUIT finishes and kills the process. REFRESH redraws all three
	 * lists. The progress message closes the popup, refreshes the list and the notification, and
	 * leaves the camera panel VISIBLE whichever tab is current. Every other code is treated as a
	 * connection or control result for a device.
	 */
	private Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		if(msg.what == HANDLE_MESSAGE_QUIT){
    			finish();
    			android.os.Process.killProcess(android.os.Process.myPid());
    		} else if(msg.what == HANDLE_MESSAGE_REFRESH_LIST){
    			devListAdapter.notifyDataSetChanged();
    			videoPhotoListAdapter.notifyDataSetChanged();
    			alarmListAdapter.notifyDataSetChanged();
    		} else if(msg.what == DESTORY_PROGRESS_MESSAGE) {
				closeProgress();
				updateDeviceList();
				updateNotification();
        		panelCameraList.setVisibility(View.GONE);
        		panelCameraList.setVisibility(View.VISIBLE);
			} else {
    			Bundle bundle = msg.getData();
    			String requestDevice = bundle.getString("requestDevice");
    			updateDeviceStat(requestDevice, msg.what);
    		}
    		super.handleMessage(msg); 
	    }
    };
    private void setTabView(int index) {
    	// Every tab starts as unselected (1) and hidden. Only the chosen index is set to 0 and
    	// made visible. For example, index 2 gives {1,1,0}, which shows only the alarm panel with
    	// its selected colour and icon. An index of 3 or more falls back to the camera tab. The
    	// popup menu is rebuilt for the tab shown.
    	int[] colors = new int[]{1, 1, 1};
    	int[] viewStat = new int[]{View.GONE, View.GONE, View.GONE};
    	if(index >= VIEW_NUMBER)
    		index = VIEW_MY_CAMERA;
    	txtTabTitle.setText(TITLE_ID[index]);
    	if(index == VIEW_MY_CAMERA){
    		btnAddCamera.setVisibility(View.VISIBLE);
			btnAbout.setVisibility(View.VISIBLE);
    	} else {
    		btnAddCamera.setVisibility(View.GONE);
			btnAbout.setVisibility(View.GONE);
		}
    	if(index == VIEW_MY_CAMERA){
    		initDevicePopMenu();
    	} else if(index == VIEW_PHOTO_VIDEO) {
        	initPhotoVideoPopMenu();
    	} else if(index == VIEW_ALARM) {
    		initAlarmPopMenu();
    	}
    	for(int i=0;i<VIEW_NUMBER;i++){
    		if(i == index) {
    			colors[i] = 0;
    			viewStat[i] = View.VISIBLE;
    		}
    	}
 
    	panelCameraList.setVisibility(viewStat[VIEW_MY_CAMERA]);
    	panelVideoAndPhotoList.setVisibility(viewStat[VIEW_PHOTO_VIDEO]);
		panelAlarmList.setVisibility(viewStat[VIEW_ALARM]);
    	
    	menuMYBrand.setBackgroundColor(Color.parseColor(
    			"#"+BACKGROUND_COLOR_ID[colors[VIEW_MY_CAMERA]]));
    	menuVideoAndPhoto.setBackgroundColor(Color.parseColor(
    			"#"+BACKGROUND_COLOR_ID[colors[VIEW_PHOTO_VIDEO]]));
    	menuAlarm.setBackgroundColor(Color.parseColor(
    			"#"+BACKGROUND_COLOR_ID[colors[VIEW_ALARM]]));

    	ivMYBrand.setImageResource(MENU_RES_ID[VIEW_MY_CAMERA][colors[VIEW_MY_CAMERA]]);
    	ivVideoAndPhoto.setImageResource(MENU_RES_ID[VIEW_PHOTO_VIDEO][colors[VIEW_PHOTO_VIDEO]]);
    	ivAlarm.setImageResource(MENU_RES_ID[VIEW_ALARM][colors[VIEW_ALARM]]);
    	curTabIndex = index;
    }
    /**
     * Returns 0 at once while a worker thread does the work. Each connected camera is asked for
     * its storage file count. A valid answer is stored on the matching device, and a failed or
     * invalid answer stores -1, which the list shows as "N.A.". Cameras that are not connected
     * keep their previous value. One refresh is posted at the end.
     */
    public int getRemotMediaFileCnt() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for(Camera thiscam : CameraList){
					if(!thiscam.isChannelConnected())
						continue;
					if(thiscam.mUrlCfg.cmd_getStorageFileCount()) {
						for (DeviceInfo x : DeviceList) {
							if (thiscam.getUID().equalsIgnoreCase(x.UID)) {
								if (thiscam.mUrlCfg.CameraCfg.StorageFileCount.isValid) {
									x.remoteFileCnt = thiscam.mUrlCfg.CameraCfg.StorageFileCount.count;
									break;
								}
								else
									x.remoteFileCnt = -1;
								break;
							}
						}
					} else {
						for (DeviceInfo x : DeviceList) {
							if (thiscam.getUID().equalsIgnoreCase(x.UID)) {
								x.remoteFileCnt = -1;
								break;
							}
						}
					}
				}
			    notifyUpdateDeviceList();
			}
		}).start();
    	return 0;
    }
	/**
	 * Caches one row's subviews. It is stored as the row's tag so that recycled rows skip the
	 * findViewById calls.
	 */
	private final class ViewHolder {
		public ImageView snapImg;
		public TextView nickName;
		public TextView uid;
		public TextView status;
		public ImageView statusImg;
		public ImageView menuImg;
		public RelativeLayout deviceMenu;
	    public LinearLayout cameraInfo;
	}
	private final class VideoPhotoViewHolder {
		public ImageView snapImg;
		public TextView nickName;
		public TextView uid;
		public TextView localCnt;
		public TextView sdCnt;
		public ImageView menuImg;
		public RelativeLayout deviceMenu;
	}
	private final class AlarmViewHolder {
		public ImageView snapImg;
		public TextView nickName;
		public TextView uid;
		public TextView alarmCnt;
		public RelativeLayout deviceMenu;
	}
	/**
	 * The count comes from DeviceList, but each row also reads CameraList at the same position, so
	 * the two lists must stay the same length and order.
	 */
	private class DeviceListAdapter extends BaseAdapter{  
	    private LayoutInflater mInflater;  
	    public DeviceListAdapter(Context context) {  
	         mInflater = LayoutInflater.from(context);  
	    }  
	    @Override
	    public int getCount() {  
	         return DeviceList.size();  
	    }

	    @Override
	    public Object getItem(int position) {  
	         return DeviceList.get(position);  
	    }
	
	    @Override
	    public long getItemId(int position) {  
	         return position;  
	    }

	    /**
	     * Rows are disabled for ListView clicks. Taps reach the touch listener and the gesture
	     * detector instead.
	     */
	    @Override
	    public boolean isEnabled(int position) {
	        return false;
	    }

	    @Override
	    public View getView(final int position, View rowView, ViewGroup parent) {
	    	ViewHolder holder = null;
	    	DeviceInfo dev = DeviceList.get(position);
	    	Camera cam = CameraList.get(position);
	    	if(dev == null || cam == null)
	    		return null;
	    	
	    	// Listeners are attached only when a row is first inflated. The menu click reads the
	    	// position from the uid tag at click time, because a recycled row later shows a
	    	// different position.
	    	if (rowView == null) {
	    		rowView = mInflater.inflate(R.layout.device_list_item, null);
	    		rowView.setOnTouchListener(new DevListOnTouchListener());
	    		holder = new ViewHolder();
	    		holder.snapImg = (ImageView) rowView.findViewById(R.id.snapImg);
	    		holder.nickName = (TextView) rowView.findViewById(R.id.nickName);
	    		holder.uid = (TextView) rowView.findViewById(R.id.uid);
	    		holder.status = (TextView) rowView.findViewById(R.id.status);
	    		holder.statusImg = (ImageView) rowView.findViewById(R.id.statusImg);
	    		holder.menuImg = (ImageView) rowView.findViewById(R.id.menuImg);
	    		holder.deviceMenu = (RelativeLayout) rowView.findViewById(R.id.deviceMenu);
					final View finalRowView = rowView;
					holder.deviceMenu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int index = (Integer) finalRowView.findViewById(R.id.uid).getTag();
							if (DeviceList.size() > index && CameraList.size() > index) {
								selectedDevice = DeviceList.get(index);
								selectedCamera = CameraList.get(index);
							}
							mPopMenu.showAsDropDown(finalRowView, finalRowView.getWidth(), -finalRowView.getHeight());
						}
					});
	    		holder.cameraInfo = (LinearLayout) rowView.findViewById(R.id.cameraInfo);
	    		rowView.setTag(holder);
	    	} else {
	    		holder = (ViewHolder) rowView.getTag();
	    	}
	    	
    		if(holder != null){
    			// The snapshot is used when updSnapshot(2) returns non-null. Otherwise the
    			// placeholder image is shown.
    			if(dev.updSnapshot(2) != null)
    				holder.snapImg.setImageBitmap(dev.Snapshot);
    			else
    				holder.snapImg.setImageResource(R.drawable.no_snapshot);	
    			holder.nickName.setText(dev.NickName);
				if(dev.FreshEventCnt > 0)
					holder.nickName.setTextColor(Color.RED);
				else
					holder.nickName.setTextColor(Color.BLACK);
    			holder.uid.setText(dev.UID);
    			holder.uid.setTag(position);
    			// Maps the connection state to status text. In CONNECTING, the text changes only
    			// while the channel is not connected; otherwise it keeps its last value. States 4
    			// and 5 show unknown-device and wrong-password text.
    			switch(cam.getConnectStat()){
    			case Camera.CONNECTION_STATE_CONNECTING:
    				if(!cam.isChannelConnected())
    					dev.Status = getText(R.string.connstus_connecting).toString();
    				break;
    			case Camera.CONNECTION_STATE_CONNECTED:
    				if(cam.isChannelConnected())
    					dev.Status = getText(R.string.connstus_connected).toString();
       				else	
    					dev.Status = getText(R.string.connstus_connection_failed).toString();
    				break;
    			case Camera.CONNECTION_STATE_DISCONNECTED:
    				dev.Status = getText(R.string.connstus_disconnect).toString();
    				break;
    			case 4:
    				dev.Status = getText(R.string.connstus_unknown_device).toString();
    				break;
    			case 5:
    				dev.Status = getText(R.string.connstus_wrong_password).toString();
    				break;
    			case Camera.CONNECTION_STATE_CONNECT_FAILED:
    				dev.Status = getText(R.string.connstus_connection_failed).toString();
    				break;
    			case Camera.CONNECTION_STATE_NETWORK_UNREACHABLE:
    				dev.Status = getText(R.string.connstus_network_unreachable).toString();
    				break;
    			default:
    				if(cam.isChannelConnected())
    					dev.Status = getText(R.string.connstus_connected).toString();
    				else
    					dev.Status = getText(R.string.connstus_connection_failed).toString();
    				break;
    			}
    			holder.status.setText(dev.Status);
   				// The icon shows connected only when both the session and the channel are up.
   				// CONNECTED without a channel, and every state other than CONNECTING, shows the
   				// failed icon.
   				if(cam.getConnectStat() == Camera.CONNECTION_STATE_CONNECTED) {
    				if(cam.isChannelConnected())
    					holder.statusImg.setImageResource(R.drawable.connected);
    				else
    					holder.statusImg.setImageResource(R.drawable.connect_failed);
    			} else if(cam.getConnectStat() == Camera.CONNECTION_STATE_CONNECTING) {
    				holder.statusImg.setImageResource(R.drawable.connecting);
    			} else {
    				holder.statusImg.setImageResource(R.drawable.connect_failed);
    			}
    		}
	    	return rowView;
	    }
	}
	/**
	 * Shows per-device counts. The local count is read from the snapshot table only while external
	 * storage is mounted. The remote count comes from remoteFileCnt, where a negative value is
	 * shown as "N.A.".
	 */
	private class VideoPhotoListAdapter extends BaseAdapter{
	    private LayoutInflater mInflater;  
	    public VideoPhotoListAdapter(Context context) {
	         mInflater = LayoutInflater.from(context);  
	    }  
	    @Override
	    public int getCount() {  
	         return DeviceList.size();  
	    }

	    @Override
	    public Object getItem(int position) {  
	         return DeviceList.get(position);  
	    }
	
	    @Override
	    public long getItemId(int position) {
	         return position;  
	    }

	    @Override
	    public View getView(final int position, View rowView, ViewGroup parent) {
	    	VideoPhotoViewHolder holder = null;
	    	DeviceInfo dev = DeviceList.get(position);
            Camera cam = CameraList.get(position);
	    	if(dev == null || cam == null)
	    		return null;
	    	
	    	if (rowView == null) {
	    		rowView = mInflater.inflate(R.layout.video_photo_list, null);
	    		rowView.setOnTouchListener(new DevListOnTouchListener());
	    		holder = new VideoPhotoViewHolder();
	    		holder.snapImg = (ImageView) rowView.findViewById(R.id.snapImg);
	    		holder.nickName = (TextView) rowView.findViewById(R.id.nickName);
	    		holder.uid = (TextView) rowView.findViewById(R.id.uid);
	    		holder.localCnt = (TextView) rowView.findViewById(R.id.txtLocalCnt);
				holder.sdCnt = (TextView) rowView.findViewById(R.id.txtSdCnt);
	    		holder.menuImg = (ImageView) rowView.findViewById(R.id.menuImg);
	    		holder.deviceMenu = (RelativeLayout) rowView.findViewById(R.id.deviceMenu);
					final View finalRowView = rowView;
					holder.deviceMenu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int index = (Integer) finalRowView.findViewById(R.id.uid).getTag();
							selectedDevice = DeviceList.get(index);
							selectedCamera = CameraList.get(index);
							mPopMenu.showAsDropDown(finalRowView, finalRowView.getWidth(), -finalRowView.getHeight());
						}
					});
	    		rowView.setTag(holder);
	    	} else {
	    		holder = (VideoPhotoViewHolder) rowView.getTag();
	    	}
	    	
    		if(holder != null){
    			if(dev.updSnapshot(2) != null)
    				holder.snapImg.setImageBitmap(dev.Snapshot);
    			else
    				holder.snapImg.setImageResource(R.drawable.no_snapshot);
    			holder.nickName.setText(dev.NickName);
    			if(dev.FreshEventCnt > 0)
                    holder.nickName.setTextColor(Color.RED);
                else
    			    holder.nickName.setTextColor(Color.BLACK);
    			holder.uid.setText(dev.UID);
    			holder.uid.setTag(position);
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Long cnt = new DatabaseManager(MainActivity.this).CountSnapshotByUID(dev.UID);
                    holder.localCnt.setText(cnt.toString());
                } else
                    holder.localCnt.setText("N.A.");
				if(dev.remoteFileCnt >= 0)
                    holder.sdCnt.setText(String.valueOf(dev.remoteFileCnt));
				else
					holder.sdCnt.setText("N.A.");
    		}
	    	return rowView;
	    }
	}
	
	/**
	 * Shows alarm status per device. A blocked camera (push mask set) shows a red "OFF". Otherwise
	 * the row shows how many of its events are still marked new.
	 */
	private class AlarmListAdapter extends BaseAdapter{
	    private LayoutInflater mInflater;
	    public AlarmListAdapter(Context context) {
	         mInflater = LayoutInflater.from(context);  
	    }  
	    @Override
	    public int getCount() {  
	         return DeviceList.size();  
	    }

	    @Override
	    public Object getItem(int position) {  
	         return DeviceList.get(position);  
	    }

		/**
		 * Counts the device's event rows whose isnew column is non-zero, and returns 0 for an
		 * empty UID without opening the database. The query runs on the main thread for each row
		 * drawn.
		 */
		private int QueryDBEventsCnt(String uid){
			if(uid.isEmpty())
				return 0;
			int cnt = 0;
			DatabaseManager dm = new DatabaseManager(MainActivity.this);
			SQLiteDatabase db = dm.getReadableDatabase();
			Cursor cursor = db.query("event",
					new String[] {"dev_uid",
							"timestamp",
							"msg",
							"ntftype",
							"isnew"
					},
					"dev_uid = ?",
					new String[] {uid}, null, null, "timestamp DESC");
			while (cursor.moveToNext()) {
				int recent = cursor.getInt(4);
				if(recent != 0)
					cnt++;
			}
			cursor.close();
			db.close();
			return cnt;
		}
	
	    @Override
	    public long getItemId(int position) {  
	         return position;  
	    }   
	
	    @Override
	    public View getView(final int position, View rowView, ViewGroup parent){
	    	AlarmViewHolder holder = null;
	    	DeviceInfo dev = DeviceList.get(position);
	    	Camera cam = CameraList.get(position);
	    	if(dev == null || cam == null)
	    		return null;
	    	if (rowView == null) {
	    		rowView = mInflater.inflate(R.layout.alarm_list, null);
	    		rowView.setOnTouchListener(new DevListOnTouchListener());
	    		holder = new AlarmViewHolder();
	    		holder.snapImg = (ImageView) rowView.findViewById(R.id.snapImg);
	    		holder.nickName = (TextView) rowView.findViewById(R.id.nickName);
	    		holder.uid = (TextView) rowView.findViewById(R.id.uid);
				holder.alarmCnt = (TextView) rowView.findViewById(R.id.txtAlarmCnt);
	    		holder.deviceMenu = (RelativeLayout) rowView.findViewById(R.id.deviceMenu);
					final View finalRowView = rowView;
					holder.deviceMenu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int index = (Integer) finalRowView.findViewById(R.id.uid).getTag();
							selectedDevice = DeviceList.get(index);
							selectedCamera = CameraList.get(index);
							mPopMenu.showAsDropDown(finalRowView, finalRowView.getWidth(), -finalRowView.getHeight());
						}
					});
	    		rowView.setTag(holder);
	    	} else {
	    		holder = (AlarmViewHolder) rowView.getTag();
	    	}
	    	
    		if(holder != null){
    			if(dev.updSnapshot(2) != null)
    				holder.snapImg.setImageBitmap(dev.Snapshot);
    			else
    				holder.snapImg.setImageResource(R.drawable.no_snapshot);	
    			holder.nickName.setText(dev.NickName);
    			if(dev.FreshEventCnt > 0)
                    holder.nickName.setTextColor(Color.RED);
                else	
			        holder.nickName.setTextColor(Color.BLACK);
    			holder.uid.setText(dev.UID);
    			holder.uid.setTag(position);
    			// Reads the push mask from the camera at the same index. This is the flag the
    			// alarm menu toggle changes.
    			if(cam.getPushMask()) {
					holder.alarmCnt.setTextColor(Color.RED); //Block (Red)
					holder.alarmCnt.setText("OFF");
				} else {
					holder.alarmCnt.setTextColor(Color.BLACK); //Enable (Black)
					holder.alarmCnt.setText(Integer.toString(QueryDBEventsCnt(dev.UID)));
				}
    		}
	    	return rowView;
	    }
	}
}

/*
 * Shows a camera's model, firmware version, storage sizes and local and remote addresses, and lets
 * the user reboot it. onCreate finds the Camera whose UID matches the intent extra, and the first
 * window focus starts queryConfig on a worker thread. The worker runs each URL command in turn and
 * hands the outcome to the UI handler through urlCmd_refresh_ui. The two threads share curCmd and
 * mUrlCmdUpdateUIStat: the worker sets START and then waits, and the handler reads the result from
 * mCamera.mUrlCfg, updates the views and sets END to release it. A progress popup stays up until
 * the worker posts DESTORY_PROGRESS_MESSAGE.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.URLCmds;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class CfgAboutDeviceActivity extends Activity {
	private Camera mCamera = null;
	private Button btnReboot;
	private Button btnBack;

	private TextView tvDeviceModel;
	private TextView tvDeviceVersion;
	private TextView tvStorageTotalSize;
	private TextView tvStorageFreeSize;
	private TextView tvLocal;
	private TextView tvRemote;
	
	/**
	 * Read from the "dev_uid" intent extra; it selects the camera and tags every log_err line.
	 */
	private String devUID;
	public PopupWindow mInProgressWindow;
	private ProgressDialog progressDialog;
	private Toast mToast = null;
	
	/**
	 * Default "NA" values mean a failed IP or port query still shows the other half, for example
	 * "NA:80".
	 */
	private String txtLocalIp = "NA";
	private String txtLocalPort = "NA";
	private String txtDeviceModel;
	private String txtDeviceVersion;
	private String txtStorageTotalSize;
	private String txtStorageFreeSize;
	
	/**
	 * Sleep in ms between polls of the UI handshake; with the 100-attempt limit a wait lasts at
	 * most about 10 s.
	 */
	public static final int GET_CMD_INTERVAL_TIME = 100;
	public static final int SET_CMD_INTERVAL_TIME = 100;
	/**
	 * Worker threads post this code so the progress popup is closed on the UI thread.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;

	/**
	 * One-shot flag: cleared in onCreate when querying is pointless, and on the first focus gain
	 * so queryConfig runs at most once.
	 */
	private boolean mGetConfig = true;

	public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;
	/**
	 * Volatile because the worker thread polls it while the UI thread writes END.
	 */
	private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Set by the worker before posting, and matched by the handler against the same literals to
	 * choose which views to update.
	 */
	private String curCmd = null;
	
	/**
	 * Timeout task for the io-control path; the 817 case cancels it once the reply has been shown.
	 */
	public TimerTask ioCtrlTimerTask;
	
	/**
	 * Reboots only after the user confirms with OK; Cancel just closes the dialog.
	 */
	private Button.OnClickListener btnRebootOnClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			new AlertDialog.Builder(CfgAboutDeviceActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getText(R.string.tips_warning))
					.setMessage(getText(R.string.tips_reboot_confirm))
					.setPositiveButton(getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									rebootDevice();
								}
							})
					.setNegativeButton(getText(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	};

	private Button.OnClickListener btnBackOnClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			quit();
		}
	};

	/**
	 * Created on the main thread, so every message below runs on the UI thread and may touch
	 * views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 11: // url command succeeded, results are in mCamera.mUrlCfg
				if( curCmd == "getSystemInformation" )
				{
					// Each branch checks isValid on its own part of mUrlCfg, then sets END so the
					// waiting worker moves on.
					if( mCamera.mUrlCfg.CameraCfg.SysInfo.isValid == true )
					{
						tvDeviceModel.setText( mCamera.mUrlCfg.CameraCfg.SysInfo.Model );
						tvDeviceVersion.setText( mCamera.mUrlCfg.CameraCfg.SysInfo.FirmwareVer );
					}
					else
					{
						tvDeviceModel.setText( R.string.txtQueryFailed );
						tvDeviceVersion.setText( R.string.txtQueryFailed );
						log_err( curCmd + "failed" );
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if( curCmd == "getStorageStatus" )
				{
					if( mCamera.mUrlCfg.CameraCfg.StorageStatus.isValid == true )
					{
						// Sizes are shown only when storage is "enable" and ready is "yes"
						// (case-insensitive); otherwise a status text goes in both fields.
						if( mCamera.mUrlCfg.CameraCfg.StorageStatus.enable.equalsIgnoreCase( "enable" ) )
						{
							if( mCamera.mUrlCfg.CameraCfg.StorageStatus.ready.equalsIgnoreCase( "yes" ) )
							{
								tvStorageTotalSize.setText( mCamera.mUrlCfg.CameraCfg.StorageStatus.total + " MB" );
								tvStorageFreeSize.setText( mCamera.mUrlCfg.CameraCfg.StorageStatus.available + " MB" );
							}
							else
							{
								tvStorageTotalSize.setText( getText( R.string.txtSDNotReady ) );
								tvStorageFreeSize.setText( getText( R.string.txtSDNotReady ) );
							}
						}
						else
						{
							tvStorageTotalSize.setText( getText( R.string.txtSDDisabled ) );
							tvStorageFreeSize.setText( getText( R.string.txtSDDisabled ) );
						}
					}
					else
					{
						tvStorageTotalSize.setText( getText( R.string.txtQueryFailed ));
						tvStorageFreeSize.setText( getText( R.string.txtQueryFailed ) );
						log_err( curCmd + "failed" );
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if( curCmd == "getTcpipStatus" )
				{
					// IP and port come from separate commands, so each updates its half and
					// redraws the combined "ip:port".
					if( mCamera.mUrlCfg.CameraCfg.TcpipStatus.isValid == true )
						txtLocalIp = new String(mCamera.mUrlCfg.CameraCfg.TcpipStatus.ipaddr);
					else
						log_err( curCmd + "failed" );
					tvLocal.setText( txtLocalIp + ":" + txtLocalPort );
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if( curCmd == "getHttpPort" )
				{
					if( mCamera.mUrlCfg.CameraCfg.HttpPort.isValid == true )
						txtLocalPort = new String(mCamera.mUrlCfg.CameraCfg.HttpPort.port);
					else
						log_err( curCmd + "failed" );
					// Auto-link mask and movement method are set before setText so the address
					// becomes a tappable link.
					tvLocal.setAutoLinkMask(Linkify.ALL);
					tvLocal.setMovementMethod(LinkMovementMethod.getInstance());
					tvLocal.setText( txtLocalIp + ":" + txtLocalPort );
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if( curCmd == "getUpnpStatus" )
				{
					if( mCamera.mUrlCfg.CameraCfg.UpnpStatus.isValid == true )
					{
						// Status 0 means disabled, 1 failed and 2 shows extip:extport; any other
						// value leaves tvRemote unchanged but still releases the worker.
						if( mCamera.mUrlCfg.CameraCfg.UpnpStatus.status == 0 )
							tvRemote.setText( getText( R.string.txtUpnpDisabled ) );
						else if( mCamera.mUrlCfg.CameraCfg.UpnpStatus.status == 1 )
							tvRemote.setText( getText( R.string.txtUpnpFailed ) );
						else if( mCamera.mUrlCfg.CameraCfg.UpnpStatus.status == 2 )
						{
							tvRemote.setAutoLinkMask(Linkify.ALL);
							tvRemote.setMovementMethod(LinkMovementMethod.getInstance());
							tvRemote.setText( mCamera.mUrlCfg.CameraCfg.UpnpStatus.extip
										+ ":" + mCamera.mUrlCfg.CameraCfg.UpnpStatus.extport );
						}
					}
					else
					{
						tvRemote.setText( getText( R.string.txtQueryFailed ) );
						log_err( curCmd + " failed" );
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else if( curCmd == "sysReboot" )
				{
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				else
				{
					// An unknown command leaves the state at START, so the worker waits out its
					// full timeout.
					log_err( "not my cmd:" + curCmd );
				}
				break;
			// sysReboot changes no view but still gets the failure toast below.
			case 12: // command failed or timed out
				if( curCmd == "getSystemInformation" )
				{
					tvDeviceModel.setText( "failed!" );
					tvDeviceVersion.setText( "failed!" );
				}
				else if( curCmd == "getStorageStatus" )
				{
					tvStorageTotalSize.setText( "failed!" );
					tvStorageFreeSize.setText( "failed!" );
				}
				else if( curCmd == "getTcpipStatus" )
					tvLocal.setText( "failed!" );
				else if( curCmd == "getHttpPort" )
					tvLocal.setText( "failed!" );
				else if( curCmd == "getUpnpStatus" )
					tvRemote.setText( "failed!" );
				
				else if( curCmd == "sysReboot" )
				{}
				else
				{
					log_err( "not my cmd:" + curCmd );
					// Leaves early without setting END or showing a toast.
					break;
				}
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				toastMsg(curCmd + ":failed!");
				break;
			case DESTORY_PROGRESS_MESSAGE:
				closeProgress();
				break;
			// Payload as read here: bytes 0–15 are the model, and little-endian ints follow at
			// offset 32 (packed version), 40 (total MB) and 44 (free MB).
			case 817: // raw device info reply for firmware without url command support
				byte[] data = msg.getData().getByteArray("data");
				byte[] bModel = new byte[16];
				byte[] bVersion = new byte[16];
				int total = 0;
				int free = 0;
				System.arraycopy(data, 0, bModel, 0, 16);
				System.arraycopy(data, 16, bVersion, 0, 16);
				txtDeviceModel = new String(bModel);
				int version = Packet.byteArrayToInt_Little(data, 32);
				free = Packet.byteArrayToInt_Little(data, 40+4);
				total = Packet.byteArrayToInt_Little(data, 40);
				txtDeviceVersion = "";
				txtDeviceVersion += String.valueOf(((version >> 24) & 0xff))
						+ ".";
				txtDeviceVersion += String.valueOf(((version >> 16) & 0xff))
						+ ".";
				txtDeviceVersion += String.valueOf(((version >> 8) & 0xff))
						+ ".";
				txtDeviceVersion += String.valueOf(((version >> 0) & 0xff));
				txtStorageTotalSize = String.valueOf(total) + " MB";
				txtStorageFreeSize = String.valueOf(free) + " MB";
				
				tvDeviceModel.setText(txtDeviceModel);
				tvDeviceVersion.setText(txtDeviceVersion);
				tvStorageTotalSize.setText(txtStorageTotalSize);
				tvStorageFreeSize.setText(txtStorageFreeSize);
				
				// Cancelling the timeout stops a later failure message from overwriting the shown
				// values; END then releases the legacy wait loop.
				ioCtrlTimerTask.cancel();	
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;
			}
		}
	};

	private void log_err(String msg) {
		System.err.println("CfgAboutDeviceActivity[UID-" + this.devUID + "]:"
				+ msg);
	}

	/**
	 * A single Toast is reused, so a new message replaces the current text instead of queuing
	 * behind it.
	 */
	private void toastMsg(CharSequence msg) {
		if (mToast != null)
			mToast.setText(msg);
		else
			mToast = Toast.makeText(CfgAboutDeviceActivity.this, msg,
					Toast.LENGTH_SHORT);

		mToast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtDeviceInfo));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cfg_about_device);
		Bundle bundle = getIntent().getExtras();
		this.devUID = bundle.getString("dev_uid");

		// Case-insensitive linear search; the first matching camera wins.
		Iterator<Camera> it = MainActivity.CameraList.iterator();
		while (it.hasNext()) {
			Camera cam = it.next();
			if (this.devUID.equalsIgnoreCase(cam.getUID())) {
				this.mCamera = cam;
				break;
			}
		}

		// With no match the activity ends before any view is bound, and mCamera stays null.
		if (this.mCamera == null) {
			finish();
			return;
		}

		btnReboot = (Button) findViewById(R.id.btnReboot);
		btnReboot.setOnClickListener(btnRebootOnClickListener);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		tvDeviceModel = (TextView) findViewById(R.id.tvDeviceModel);
		tvDeviceVersion = (TextView) findViewById(R.id.tvDeviceVersion);
		tvStorageTotalSize = (TextView) findViewById(R.id.tvStorageTotalSize);
		tvStorageFreeSize = (TextView) findViewById(R.id.tvStorageFreeSize);
		tvLocal = (TextView) findViewById(R.id.tvLocal);
		tvRemote = (TextView) findViewById(R.id.tvRemote);

		// Querying happens only on a connected channel that supports URL commands; otherwise a
		// toast explains why the fields stay empty.
		if (this.mCamera.isChannelConnected()) {
			if (!this.mCamera.isSupportUrlCmd(0)) {
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		} else {
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Focus changes arrive repeatedly, so the flag is cleared before querying; by then the
		// window is attached, which the popup in showProgress needs.
		if (mGetConfig) {
			mGetConfig = false;
			queryConfig();
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the popup so it is not left showing over a destroyed activity.
		quit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// After quit, the key event still goes on to the default handling.
			quit();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reports RESULT_CANCELED with an empty intent whichever way the screen is left.
	 */
	private void quit() {
		closeProgress();
		Intent intent = new Intent();
		this.setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	// Posts the result to the UI thread and waits until it has been shown
	private void urlCmd_refresh_ui( String CurCmd, boolean res )
	{
		// curCmd and START are set before the message is sent, so the handler reads the right
		// command and the loop below waits for it.
		curCmd = CurCmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		Message msg = handler.obtainMessage();
		msg.what = res ? 11 : 12;
		handler.sendMessage(msg);
		// The loop ends when the handler sets END, or after 100 sleeps of 100 ms (about 10 s); it
		// returns either way.
		int Threshold = 100;
		do
		{
			try
			{
				Thread.sleep( GET_CMD_INTERVAL_TIME );
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		} while( mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && (--Threshold) > 0 );
	}

	/**
	 * A new popup is built on each call and centred on the root layout; the field keeps only the
	 * latest one.
	 */
	private void showProgress() {
		View progress = getLayoutInflater().inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(progress,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation(
				(View) this.findViewById(R.id.layout_cfg_about_device), Gravity.CENTER,
				0, 0);
	}

	/**
	 * The popup is dismissed only if it is showing, so the calls from quit and from the handler do
	 * not clash.
	 */
	private void closeProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();

		if (mInProgressWindow != null) {
			if (mInProgressWindow.isShowing()) {
				mInProgressWindow.dismiss();
			}
		}
	}

	/**
	 * Lets worker threads close the progress popup on the UI thread.
	 */
	private void notifyDestroyProgressDlg() {
		Message m = handler.obtainMessage();
		m.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(m);
	}

	private void queryConfig() {
		if (this.mCamera == null)
			return;
		showProgress();

		new Thread(new Runnable() {
			public void run() {
				// Io-control path: one device-info request whose reply is handled by the 817 case.
				if (!mCamera.isSupportUrlCmd(0)) {
						// legacy firmware: request device info via io control, fail after 5 s
						curCmd = "getSystemInformation";
						// START is set before sending so the loop below blocks until the reply is
						// shown or the timeout fires.
						mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
						mCamera.sendIOCtrl(816, 
								AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
						
						Timer timer 		= new Timer();	
						ioCtrlTimerTask = new TimerTask() {
							
							@Override
							public void run() {
								Message msg = handler.obtainMessage();
								msg.what = 12;
								handler.sendMessage(msg);
								return;
							}
						};
						// After 5000 ms a failure message is posted; with curCmd
						// "getSystemInformation" both fields read "failed!" and END is set.
						timer.schedule(ioCtrlTimerTask, 5000);
			
					int Threshold = 100;
					do
					{
						try
						{
							Thread.sleep( GET_CMD_INTERVAL_TIME );
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					} while(mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && (--Threshold) > 0);
					// Stops the timer's background thread whether or not the task has already run.
					timer.cancel();
				} else {
					// Commands run one at a time, and each waits for its UI update before the next
					// overwrites curCmd.
					boolean res = mCamera.mUrlCfg.cmd_getSysInfo();
					urlCmd_refresh_ui( "getSystemInformation", res );

					res = mCamera.mUrlCfg.cmd_getStorageStatus();
					urlCmd_refresh_ui( "getStorageStatus", res );

					res = mCamera.mUrlCfg.cmd_getTcpipStatus();
					urlCmd_refresh_ui( "getTcpipStatus", res );

					res = mCamera.mUrlCfg.cmd_getHttpPort();
					urlCmd_refresh_ui( "getHttpPort", res );

					res = mCamera.mUrlCfg.cmd_getUpnpStatus();
					urlCmd_refresh_ui( "getUpnpStatus", res );
				}
				
				// Runs after either path, so the popup closes even when every query failed.
				notifyDestroyProgressDlg();
			}
		}).start();
	}

	private void rebootDevice() {
		if (this.mCamera == null)
			return;
		showProgress();

		new Thread(new Runnable() {
			public void run() {
				// On success the thread waits for the device to come back before reporting; on
				// failure the handler immediately shows "sysReboot:failed!".
				boolean res = mCamera.mUrlCfg.cmd_sysReboot();
				if ( res == true ) {
					mCamera.waitAndReconnect( URLCmds.DEFAULT_REBOOT_WAIT_MS );
				}
				urlCmd_refresh_ui( "sysReboot", res );
				
				notifyDestroyProgressDlg();
			}
		}).start();
	}
}

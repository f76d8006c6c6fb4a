/*
 * Lets the user choose a Wi-Fi network and send its name and password to a remote device over a
 * Bluetooth RFCOMM link, using HTTP-style GET requests with Basic authentication. When the window
 * first gains focus, queryConfig opens the socket on a worker thread, reads the device UID, then
 * starts a Wi-Fi scan. The scan receiver fills mSSIDList, which backs the list view. Tapping an
 * entry opens a password dialog whose OK button sends the setup command on another thread and
 * polls for its result. Worker threads reach the UI only by posting messages to handler; success
 * returns the UID and password with RESULT_OK, while quit reports RESULT_CANCELED.
 */
package com.lannovia.Delavalfmcip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothCfgActivity extends Activity {

	/**
	 * Fixed service UUID passed to createRfcommSocketToServiceRecord in queryConfig to open the
	 * link.
	 */
	private static final UUID SDP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	/**
	 * Message codes that refresh_ui and notifyDestroyProgressDlg put in Message.what; handler
	 * switches on them, so each value must stay distinct.
	 */
	public static final int BT_CFG_BLUETOOTH_ERROR = 0x100006;
	public static final int BT_CFG_WIFI_READY = 0x100003;
	public static final int BT_CFG_SMARTCFG_DONE = 0x100004;
	public static final int BT_CFG_PASSWORD_WRONG = 0x100005;
	public static final int DESTROY_PROGRESS_MESSAGE = 0x100001;

	private boolean isBluetoothReady = false;
    private boolean isWifiReady = false;
    /**
     * MAC address taken from the "dev_addr" extra and passed to getRemoteDevice.
     */
    private String btDevAddr;
    private String btDevPwd; // note, this is the account password
    /**
     * Written by the queryConfig worker from the getP2p reply, and handed back to the caller on
     * success; it is an empty string when the reply has no "UID=" field.
     */
    private String btDevUid;
    private BluetoothDevice btDev;
    private BluetoothAdapter btAdapt;
    /**
     * Assigned on the worker thread in queryConfig and closed by quit or by the success branch of
     * handler; the two streams stay null until connect and stream lookup both succeed.
     */
    private BluetoothSocket btSocket;
	private InputStream btInStream;
	private OutputStream btOutStream;

    private WifiManager wifiMgr;
	private Button btnBack;
	private ListView lstWifiAPList;
	ArrayAdapter<String> adapter;
	public PopupWindow mInProgressWindow;
	private ProgressDialog progressDialog;
	/**
	 * Backs the list adapter, so a row position in onItemClick is also an index into this list.
	 */
	public ArrayList<String>	mSSIDList = new ArrayList<String>();
	private Toast				mToast = null;
	/**
	 * Makes onWindowFocusChanged run queryConfig only once, although focus changes fire again
	 * later.
	 */
	private boolean				mGetConfig = true;

    private void log_err(String context) {
    	System.err.println("BluetoothCfgActivity: "+context);
    }
    /**
     * Reuses one Toast, so a new message replaces the text on screen rather than queueing another
     * toast.
     */
    private void toastMsg(CharSequence msg) {
    	if (mToast != null)
    		mToast.setText(msg);
    	else {
    		mToast = Toast.makeText(BluetoothCfgActivity.this, msg, Toast.LENGTH_LONG);
    	}
    	mToast.show();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setTitle(getText(R.string.txtWiFiSetting));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    setContentView(R.layout.cfg_wifi_setting);

		Bundle		bundle;
		
		// The launching intent must carry extras, because getExtras returns null when it has none
		// and the next line would then throw.
		bundle = getIntent().getExtras();
		this.btDevAddr = bundle.getString("dev_addr");
		this.btDevPwd = bundle.getString("dev_pwd");

		this.btAdapt = BluetoothAdapter.getDefaultAdapter();
		this.wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		this.btnBack = (Button) this.findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(this.btnBackOnClickListener);
		
		this.lstWifiAPList = (ListView) this.findViewById(R.id.lstWifiAP);
		this.lstWifiAPList.setOnItemClickListener(this.wifiApListItemClickListener);
	}
	
	@Override
	 public void onWindowFocusChanged(boolean hasFocus) {
	  super.onWindowFocusChanged(hasFocus); 
	  
	  // Waits for the first focus change rather than onCreate, so the progress popup in
	  // showProgress can be anchored to a view that is already shown.
	  if (mGetConfig) {
		  mGetConfig = false;
		  queryConfig();
	  }
	}

	@Override
	protected void onPause() {
		// Paired with the registration in onResume; the two must stay balanced, because
		// unregistering a receiver that is not registered throws. Scan results that arrive while
		// paused are missed.
		unregisterReceiver(mWifiScanReceiver);
		super.onPause();
		
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		
		registerReceiver(mWifiScanReceiver, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		super.onResume();
	}

	@Override
	protected void onDestroy() {

		// Closing the socket here also ends any worker thread blocked on a read, which then takes
		// its IOException path.
		quit();
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
		{
			this.quit();
			break;
		}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Dismisses the progress popup, closes the link if it was created, then finishes with
	 * RESULT_CANCELED and an empty intent.
	 */
	private void quit() {
		closeProgress();
		if (btSocket != null) {
			try {
				btSocket.close();
			} catch (IOException e) {
				log_err("BT socket close failed:"+e);
			}
		}
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				List<ScanResult> APList = wifiMgr.getScanResults();
				
				for (int i = 0; i < APList.size(); i++)
				{
					// Appends each SSID not yet listed, leaving out empty ones. mSSIDList is
					// cleared only at the start of queryConfig, so later scan broadcasts add to
					// the same list.
					String ssid = APList.get(i).SSID;
					if (ssid != null && ssid.length() > 0 && !mSSIDList.contains(ssid))
						mSSIDList.add(ssid);
				}

				// Posts to handler so reloadWifiAPList runs on the main thread, not on the
				// broadcast's caller.
				refresh_ui(BT_CFG_WIFI_READY);
				
				// The popup shown by queryConfig stays up until the first scan results arrive,
				// unless an error closes it earlier.
				notifyDestroyProgressDlg();
			}
		}
	};

	private OnItemClickListener wifiApListItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(BluetoothCfgActivity.this, R.style.HoloAlertDialog));
			final AlertDialog dlg;
			
			dlg = builder.create();
			dlg.setTitle(R.string.txtWifiPassword);
			
			LayoutInflater inflater = dlg.getLayoutInflater();
			View pwdLayout = inflater.inflate(R.layout.set_wifi_pwd, null);
			dlg.setView(pwdLayout);
			
			final TextView txtSSID = (TextView) pwdLayout.findViewById(R.id.txtSSIDsel);
			final EditText edtNewSSIDPassword = (EditText) pwdLayout.findViewById(R.id.edtSSIDPass);
			txtSSID.setText(mSSIDList.get(position));
			edtNewSSIDPassword.setText("");

			Button 		btnOK = (Button) pwdLayout.findViewById(R.id.btnOK);
			Button 		btnCancel = (Button) pwdLayout.findViewById(R.id.btnCancel);
	    	
			btnCancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});

			btnOK.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final String ssidPassword;
					ssidPassword = edtNewSSIDPassword.getText().toString();

					InputMethodManager imm = (InputMethodManager) BluetoothCfgActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtNewSSIDPassword.getWindowToken(), 0);

					// send wifi passwd to the p2p device 
					showProgress();

					// Socket I/O blocks, so the whole exchange runs off the main thread and
					// reports back only through handler messages.
					new Thread(new Runnable() {
						public void run() {

							byte[]		inbuf = new byte[1024];
							String		authStr;
							String		inCmd;
							int			readBytes;
							String		outCmd;

							// Ends each request with a Basic credential line and a blank line. For
							// example, the password "x" encodes "admin:x" as "YWRtaW46eA==".
							// Base64.DEFAULT appends a newline after the encoded text.
							authStr = "\r\nBasic "+Base64.encodeToString(("admin:"+btDevPwd).getBytes(), Base64.DEFAULT)+"\r\n\r\n";
							try {
								// SSID and KEY are percent-encoded for the query string, as URLCmds
								// sends them. A scan may have filled the list before the link was up.
								outCmd = "GET /form/wirelessSetupStart?SSID="+URLEncoder.encode(txtSSID.getText().toString(),"UTF-8").replace("+","%20")
										+"&KEY="+URLEncoder.encode(ssidPassword,"UTF-8").replace("+","%20")+authStr;
								if (btOutStream == null)
									throw new IOException("no Bluetooth link");
								btOutStream.write(outCmd.getBytes());
							} catch (IOException e) {
								log_err("socket write failed:"+e);
								notifyDestroyProgressDlg();
								refresh_ui(BT_CFG_BLUETOOTH_ERROR);
								return;
							}

							try {
								// Treats one read of up to 1024 bytes as the whole reply to the
								// start command.
								readBytes = btInStream.read(inbuf);
								if (readBytes < 0)
									throw new IOException("end of stream");
								inCmd = new String(inbuf,0,readBytes);
								log_info("socket read:["+readBytes+"]Bytes:"+inCmd);
							} catch (IOException e) {
								log_err("socket disconnected:"+e);
								notifyDestroyProgressDlg();
								refresh_ui(BT_CFG_BLUETOOTH_ERROR);
								return;
							}
							
							if (!inCmd.contains("000 Success")) {
								log_err("#1 setup wifi failed");
								notifyDestroyProgressDlg();
								refresh_ui(BT_CFG_BLUETOOTH_ERROR);
								return;
							}

							try {
								// Fixed 8-second wait before the first poll for the setup result.
								Thread.sleep(8000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Polls up to 50 times. "100 Fail" or "000 Success" ends the loop,
							// "101 Busy" waits one second and retries, and any other reply retries
							// at once. If all 50 polls run out, inCmd keeps the last reply and the
							// check below fails.
							for (int i=0; i<50; i++) {
								outCmd = "GET /form/getWirelessSetupResult"+authStr;
								try {
									btOutStream.write(outCmd.getBytes());
								} catch (IOException e) {
									log_err("socket write failed:"+e);
									notifyDestroyProgressDlg();
									refresh_ui(BT_CFG_BLUETOOTH_ERROR);
									return;
								}

								try {
									readBytes = btInStream.read(inbuf);
									if (readBytes < 0)
										throw new IOException("end of stream");
									inCmd = new String(inbuf,0,readBytes);
									log_info("socket read:["+readBytes+"]Bytes:"+inCmd);
								} catch (IOException e) {
									log_err("socket disconnected:"+e);
									notifyDestroyProgressDlg();
									refresh_ui(BT_CFG_BLUETOOTH_ERROR);
									return;
								}
								
								if (inCmd.contains("100 Fail"))
									break;
								else if (inCmd.contains("000 Success"))
									break;
								else if (inCmd.contains("101 Busy")) {
									log_err("#2 setup wifi  - busy");

									try {
										Thread.sleep(1000);         //延迟1秒
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									continue;
								}
							}
							// Handles both a "100 Fail" reply and a loop that ran out without
							// success.
							if (!inCmd.contains("000 Success")) {
								log_err("#2 setup wifi - failed");
								notifyDestroyProgressDlg();
								refresh_ui(BT_CFG_BLUETOOTH_ERROR);
								return;
							}


							// Both messages go to the same handler in this order, so the popup is
							// closed before the activity finishes.
							notifyDestroyProgressDlg();
							refresh_ui(BT_CFG_SMARTCFG_DONE);
						}
					}).start();
					
					dlg.dismiss();
				}
			});

			dlg.show();
		}
	};

    private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		quit();
    	}
    };

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BT_CFG_WIFI_READY:

				reloadWifiAPList();
				break;
			case BT_CFG_SMARTCFG_DONE: {

				try {
					// This branch is reached only after a successful exchange, so btSocket was
					// created before it is closed here.
					btSocket.close();
				} catch (IOException e) {
					log_err("BT socket close failed:"+e);
				}
				
				Bundle bundle = new Bundle();

				bundle.putString("dev_uid", btDevUid);
				bundle.putString("dev_pwd", btDevPwd);
				Intent intent = new Intent();
				intent.putExtras(bundle);

				setResult(RESULT_OK, intent);
				finish();
				break;
			}

			// Errors only show a toast and keep the activity open, so the user can pick another
			// network or leave with Back.
			case BT_CFG_BLUETOOTH_ERROR: {
				toastMsg(getText(R.string.connstus_connection_failed));
				break;
			}
			
			case BT_CFG_PASSWORD_WRONG: {
				toastMsg(getText(R.string.connstus_wrong_password));
				break;
			}

			case DESTROY_PROGRESS_MESSAGE:
				closeProgress();
				break;

			default:
				
				toastMsg("set wifi failed!");
				break;
			}

			super.handleMessage(msg);
		}
	};

    private void log_info(String inStr) {
    	
    }
    private void reloadWifiAPList() {
       	// Builds a new adapter over the shared list each time, so SSIDs added by later scan
       	// broadcasts appear too.
       	adapter = new ArrayAdapter<String>(BluetoothCfgActivity.this, R.layout.account_list_row, mSSIDList);
        lstWifiAPList.setAdapter(adapter);
    }
	
    private void refresh_ui(int msgType) {
		Message msg = handler.obtainMessage();
		msg.what = msgType;

		handler.sendMessage(msg);
    }
    
	private void showProgress() {
		LayoutInflater inflater = getLayoutInflater();
		View mInPrgsView = inflater.inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(mInPrgsView, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		// The popup is centred over the root layout of this screen and is focusable, so it takes
		// input focus while the work runs.
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_wifi_setting), Gravity.CENTER, 0, 0);
    }
	
	private void closeProgress() {
		if (progressDialog != null) 
			progressDialog.dismiss();
		// The isShowing check makes repeated calls harmless, for example when several scan
		// broadcasts each post DESTROY_PROGRESS_MESSAGE.
		if (mInProgressWindow != null && mInProgressWindow.isShowing())
			mInProgressWindow.dismiss();
	}
	
    /**
     * May be called from any thread, because it only posts a message for handler to act on later.
     */
    private void notifyDestroyProgressDlg() {
		Message msg = handler.obtainMessage();
		msg.what = DESTROY_PROGRESS_MESSAGE;

		handler.sendMessage(msg);
    }

    private void queryConfig() {
		// clear SSID list
		mSSIDList.clear();

    	showProgress();

    	// query the device config over a Bluetooth RFCOMM socket, then scan for wifi APs
		new Thread(new Runnable() {
			public void run() {
				// getRemoteDevice throws IllegalArgumentException if btDevAddr is not a valid
				// Bluetooth address.
				btDev = btAdapt.getRemoteDevice(btDevAddr);

				try {
					btSocket = btDev.createRfcommSocketToServiceRecord(SDP_UUID);
				} catch (IOException e) {
					log_err(btDev.getAddress()+" BT Socket create failed:"+e);
					notifyDestroyProgressDlg();
					refresh_ui(BT_CFG_BLUETOOTH_ERROR);
					return;
				}

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					// connect blocks until it succeeds or fails; on failure the socket is closed
					// before reporting the error.
					btSocket.connect();
				} catch (IOException e) {
					log_err("BT socket connct failed:"+e);
					try {
						btSocket.close();
					} catch (IOException e2) {
						log_err("BT socket close failed:"+e2);
					}
					notifyDestroyProgressDlg();
					refresh_ui(BT_CFG_BLUETOOTH_ERROR);
					return;
				}

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				InputStream		tmpbtInStream;
				OutputStream	tmpbtOutStream;
				
				try {
					tmpbtInStream = btSocket.getInputStream();
					tmpbtOutStream = btSocket.getOutputStream();
				} catch (IOException e) {
					log_err("BT socket stream failed"+e);
					try {
						btSocket.close();
					} catch (IOException e2) {
						log_err("BT socket close failed:"+e2);
					}
					notifyDestroyProgressDlg();
					refresh_ui(BT_CFG_BLUETOOTH_ERROR);
					return;
				}
				// The input stream is set before the output stream, so the OK handler's null check
				// on btOutStream also means btInStream is ready.
				btInStream = tmpbtInStream;
				btOutStream = tmpbtOutStream;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			
				byte[]		inbuf = new byte[1024];
				
				
				String		inCmd=null;
				String		outCmd;
				int			readBytes;

				// Builds the same credential suffix as authStr in the OK handler, then prefixes
				// the getP2p request.
				outCmd = "\r\nBasic "+Base64.encodeToString(("admin:"+btDevPwd).getBytes(), Base64.DEFAULT)+"\r\n\r\n";
				// read UID
				outCmd = "GET /form/getP2p"+outCmd;
				inCmd = "";
				try {
					btOutStream.write(outCmd.getBytes());
				} catch (IOException e) {
					log_err("socket write failed:"+e);
					notifyDestroyProgressDlg();
					refresh_ui(BT_CFG_BLUETOOTH_ERROR);
					return;
				}
				// Keeps reading until the accumulated reply contains a blank line ("\n\n"),
				// because one read may return only part of it. A read of -1 at end of stream is a
				// lost link.
				do {
					try {
						readBytes = btInStream.read(inbuf);
						if (readBytes < 0)
							throw new IOException("end of stream");
						
						inCmd = inCmd + new String(inbuf,0,readBytes);
						log_info("socket read:["+readBytes+"]Bytes:"+inCmd);
					} catch (IOException e) {
						log_err("socket disconnected:"+e);
						notifyDestroyProgressDlg();
						refresh_ui(BT_CFG_BLUETOOTH_ERROR);
						return;
					}

				} while (!inCmd.contains("\n\n"));
		
				log_err("cmd readback:"+inCmd);
				
				// A wrong-password reply is checked before success, so it gets its own toast
				// instead of the general connection error.
				if (inCmd.contains("200 PassWrong")) {
					log_err("Login password wrong");
					notifyDestroyProgressDlg();
					refresh_ui(BT_CFG_PASSWORD_WRONG);
					return;
				}
				
				if (!inCmd.contains("000 Success")) {
					log_err("url command failed");
					notifyDestroyProgressDlg();
					refresh_ui(BT_CFG_BLUETOOTH_ERROR);
					return;
				}
		
				int	startPos;
				final String strUIDField="UID=";
				startPos = inCmd.indexOf(strUIDField);
				if (startPos < 0)
					btDevUid = "";
				else {
					// The UID is the text after "UID=" up to the end of its line. If the field is
					// absent, an empty UID is returned to the caller.
					int endPos = inCmd.indexOf('\n', startPos);
					// For a reply containing "UID=ABC123\n", startPos points at "U" and the
					// substring spans from after "=" up to the newline, giving "ABC123". With no
					// newline after the field, it runs to the end of the reply.
					btDevUid = inCmd.substring(startPos+strUIDField.length(), endPos < 0 ? inCmd.length() : endPos);
					log_info("got UID="+btDevUid);
				}
				
				wifiMgr.getConnectionInfo();
			
				// Scan results arrive later as a SCAN_RESULTS_AVAILABLE_ACTION broadcast to
				// mWifiScanReceiver, which then fills the list and closes the progress popup.
				wifiMgr.startScan();
			} 
		}).start();
    }
}

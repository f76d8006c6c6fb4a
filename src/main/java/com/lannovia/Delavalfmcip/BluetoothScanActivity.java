/*
 * Scans for nearby Bluetooth devices, lists each address found once, and when one is tapped asks
 * for a password before opening BluetoothCfgActivity with that address and password. Discovery
 * runs on a worker thread the first time the window gains focus and again on each Refresh. A
 * broadcast receiver registered in onResume fills the shared list as devices are found. When
 * discovery finishes, the receiver sets the title and posts a message to the handler, which
 * refreshes the adapter and closes the progress popup. A RESULT_OK from the configuration screen
 * is passed back to the caller and this activity finishes, while Back returns RESULT_CANCELED.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BluetoothScanActivity extends Activity {

	
	public PopupWindow mProgressWindow;
	private static final int REQUEST_CODE_BLUETOOTH_CFG = 0;
	/**
	 * The only message code the handler acts on. It is posted once each time discovery finishes.
	 */
	private final int DESTORY_PROGRESS_MESSAGE = 0x0100001;
	private ListView lstSearchResult = null;
	private BluetoothAdapter mBtAdapter;
	public SearchResultListAdapter adapter;
	private Button btnRefresh = null;
	/**
	 * Shared by the adapter, the receiver and the item click listener. All three run on the main
	 * thread, because a receiver registered without a handler is called there.
	 */
	private List<SearchResult> list = new ArrayList<SearchResult>();
	/**
	 * Starts true, so only the first focus gain starts an automatic scan. Later scans come only
	 * from Refresh.
	 */
	private boolean mGetList = true;
	/**
	 * Set when a row is tapped and read later by the dialog's OK handler. The handler reads the
	 * field, so the value in use is the one from the most recent tap.
	 */
	public String btaddr;
	public String btpwd;
	private void log_err(String info){
		
		System.err.println("BluetoothScanActivity:"+info);
		
	}
	private void log_info(String info){
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setTitle(this.getText(R.string.dialog_BluetoothCfg));
		setContentView(R.layout.search_net_device);
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		lstSearchResult = (ListView)findViewById(R.id.lstSearchResult);
		btnRefresh = (Button)findViewById(R.id.btnRefresh);
		
		list.clear();
		adapter = new SearchResultListAdapter(getLayoutInflater());
		lstSearchResult.setAdapter(adapter);
		
	    lstSearchResult.setOnItemClickListener(new OnItemClickListener() {  
	        
	        @Override  
	        public void onItemClick(AdapterView<?> parent, View view, int position,  
	                long id) {  
	        	

	        	// The tapped row's position indexes list directly, which works because getItemId
	        	// and getItem use the same positions.
	        	btaddr = list.get(position).btAddr;
	    		AlertDialog dlg = null;
	    		ContextThemeWrapper ctw = new ContextThemeWrapper( BluetoothScanActivity.this, R.style.HoloAlertDialog );  
	    		dlg = new AlertDialog.Builder(ctw).create();
	    		dlg.setTitle(getText(R.string.txtAdminPassword));
	    		View dview = dlg.getLayoutInflater().inflate(R.layout.set_wifi_pwd,null);
	    		dlg.setView(dview);
	    		
	    		TextView txt = (TextView)dview.findViewById(R.id.txtSSIDsel);
	    		final EditText edtLoginPassword = (EditText)dview.findViewById(R.id.edtSSIDPass);
	    		
	    		txt.setText(getText(R.string.txtAdminAccount));
	    		edtLoginPassword.setText("admin");

	    		Button btnSSIDOK = (Button) dview.findViewById(R.id.btnOK);
	    		Button btnSSIDCancel = (Button) dview.findViewById(R.id.btnCancel);    		
	    		final AlertDialog fdlg = dlg;
	    		btnSSIDCancel.setOnClickListener(new OnClickListener(){
	    			public void onClick(View v) {
	    				fdlg.dismiss();
	    			}
	    		});
	    		btnSSIDOK.setOnClickListener(new OnClickListener(){
	    			public void onClick(View v) {
	    				// The password is read when OK is pressed, so edits made after the dialog
	    				// opens are included.
	    				btpwd = edtLoginPassword.getText().toString();	
	    			    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    			    imm.hideSoftInputFromWindow(edtLoginPassword.getWindowToken(), 0);
	    			    
    	    			Bundle mExtras = new Bundle();
    	    			mExtras.putString("dev_addr",btaddr);
    	    			mExtras.putString("dev_pwd",btpwd);   	    			
    					Intent mIntent = new Intent();
    					mIntent.setClass(BluetoothScanActivity.this, BluetoothCfgActivity.class);
    					mIntent.putExtras(mExtras);
    					// The answer arrives in onActivityResult under REQUEST_CODE_BLUETOOTH_CFG.
    					// The dialog is dismissed only after the launch.
    					startActivityForResult(mIntent, REQUEST_CODE_BLUETOOTH_CFG);
	    				fdlg.dismiss();
	    			}
	    		});
	    		dlg.show();
	    		
	        }  
	    });
	    
	    btnRefresh.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Restores the plain title, because the end of the previous scan replaced it with
				// a found or not-found title.
				setTitle(getText(R.string.dialog_BluetoothCfg));
				showProgress();
				// The receiver's duplicate check compares only against the current list. Clearing
				// it first lets devices from the last scan appear again.
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
			}
	    });
		
	}

    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
    	// Any other result, such as a cancel, leaves this screen open so another device can be
    	// picked.
    	if (requestCode == REQUEST_CODE_BLUETOOTH_CFG && resultCode == RESULT_OK) {     		
			setResult(RESULT_OK,data);				
			finish();
    	}
    }	
	private void showProgress(){

		View vProgress = getLayoutInflater().inflate(R.layout.in_progress, null);
		mProgressWindow = new PopupWindow(vProgress,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
		mProgressWindow.setTouchable(true);
		mProgressWindow.setOutsideTouchable(true);
		mProgressWindow.setFocusable(true);
		// The list view is only an anchor for its window token. That window is attached by the
		// time focus changes or a click arrives.
		mProgressWindow.showAtLocation((View) findViewById(R.id.lstSearchResult), Gravity.CENTER, 0, 0);
	}
	
	private final BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)){
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A device not yet listed is appended, and the adapter is notified so the ListView
				// stays in step with list.
				for (SearchResult r : list)
					if (r.btAddr.equals(device.getAddress()))
						return;
				// For example, the same address reported twice in one scan produces one row,
				// because the loop above returns on the second report.
				list.add(new SearchResult(device.getName(),device.getAddress()));	
				adapter.notifyDataSetChanged();
			}else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				// An empty list, for example no devices found in range, selects the not-found
				// title. One or more entries selects the pick-a-device title.
				if (list.size() == 0){
					setTitle(BluetoothScanActivity.this.getText(R.string.dialog_BluetoothCfg_NoDevFound));
				}else	
					setTitle(BluetoothScanActivity.this.getText(R.string.dialog_BluetoothCfg_SelectDev));
				// Ask the handler to refresh the list and close the progress popup
				Message msgInfo;
				Bundle bundle = new Bundle();
				msgInfo = handler.obtainMessage();
				msgInfo.what = DESTORY_PROGRESS_MESSAGE;
				msgInfo.setData(bundle);
				handler.sendMessage(msgInfo); 				
			}
		}
	};

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views.
	 */
	private Handler handler	= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DESTORY_PROGRESS_MESSAGE){
				adapter.notifyDataSetChanged();			
				if (mProgressWindow != null && mProgressWindow.isShowing())	
					mProgressWindow.dismiss();
			}
			
			super.handleMessage(msg);
		}
	};	
	/**
	 * Any scan already running is cancelled first, so Refresh restarts discovery rather than being
	 * ignored. Found devices reach the app only through mBtReceiver, so it must be registered, as
	 * onResume does.
	 */
	private void getList(){ 

		new Thread(new Runnable(){

			@Override
			public void run() {				
				if(mBtAdapter.isDiscovering()) {
		            mBtAdapter.cancelDiscovery();
		        }
				mBtAdapter.startDiscovery();	
			}
		}).start();
	}
	@Override
	protected void onPause(){
		// The receiver is unregistered next, so a scan left running would report devices that no
		// one receives. onResume re-registers the receiver but does not start a new scan.
		if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        unregisterReceiver(mBtReceiver);
		super.onPause();
	}
	@Override
	protected void onResume(){
		// The same receiver is registered once per action. onReceive tells the two actions apart
		// by checking intent.getAction().
		IntentFilter btFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mBtReceiver, btFilter);
		
		btFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mBtReceiver, btFilter);
		super.onResume();
	}
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(mGetList == true){

			// Cleared before the scan starts, so later focus changes, such as returning from the
			// password dialog, do not rescan.
			mGetList = false;
			showProgress();
			getList();	
		}
	}
	private class SearchResultListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SearchResultListAdapter(LayoutInflater mInflater) {
			super();
			this.mInflater = mInflater;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, matching the indexing used by the item click
			// listener.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchResult item = (SearchResult) getItem(position);
			ViewHolder holder;
			// A fresh row is inflated only when no recycled view is available. The holder is
			// stored in the view's tag, so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.search_device_result,
						null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.uid);
				holder.addr = (TextView) convertView.findViewById(R.id.ip);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(item.btName);
			holder.addr.setText(item.btAddr);

			return convertView;
		}

		public final class ViewHolder {
			public TextView name;
			public TextView addr;
		}
	}
	
	private class SearchResult{
		public String btName;
		public String btAddr;
		public SearchResult(String name,String addr){
			btName = name;
			btAddr = addr;
		}
	}
	@Override
	protected  void onStop(){
		
		// Closes a popup still open when the activity stops, for example if the user leaves
		// mid-scan before discovery finishes.
		if (mProgressWindow != null && mProgressWindow.isShowing())	
			mProgressWindow.dismiss();
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always reports RESULT_CANCELED with an empty intent before finishing. The key
			// event is still passed to the superclass afterwards.
			this.setResult(RESULT_CANCELED,new Intent());				
			finish();     
		}
		return super.onKeyDown(keyCode, event);
	}
}

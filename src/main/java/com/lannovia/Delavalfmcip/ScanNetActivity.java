/*
 * Searches the local network for devices and returns the one the user picks. On the first window
 * focus and on each Refresh tap it shows a progress popup and starts a worker thread that runs the
 * search into a fresh list. The thread hands that list to the handler, which replaces the shown
 * results, notifies the adapter and dismisses the popup. The adapter reads the shared list
 * directly and grays each row whose UID is already stored in the local "device" table. Picking a
 * row finishes with RESULT_OK and the UID under "dev_uid", while Back finishes with
 * RESULT_CANCELED.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_SearchDeviceInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ScanNetActivity extends Activity {

	/**
	 * The only code the handler acts on; it marks a finished search whose results travel in
	 * msg.obj.
	 */
	private final int DESTORY_PROGRESS_MESSAGE = 0x100001;
	private ListView lstSearchResult = null;
	private Button btnRefresh = null;

	public SearchResultListAdapter adapter;
	private List<SearchResult> list = new ArrayList<SearchResult>();
	/**
	 * One-shot flag so only the first focus gain starts a search; later focus changes leave the
	 * results alone.
	 */
	private boolean mGetList = true;
	public PopupWindow mProgressWindow;

	private void log_err(String errStr) {
		System.err.println("ScanNetActivity:" + errStr);
	}

	private void log_info(String infoStr) {
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.dialog_LanSearch));

		setContentView(R.layout.search_net_device);

		lstSearchResult = (ListView) findViewById(R.id.lstSearchResult);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		list.clear();
		adapter = new SearchResultListAdapter(getLayoutInflater());
		lstSearchResult.setAdapter(adapter);
		lstSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// position indexes the list, which only the handler replaces, on this thread.
				SearchResult result = list.get(position);

				Intent intent = new Intent();
				/* return the selected UID to the caller */
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", result.UID);
				intent.putExtras(bundle);

				ScanNetActivity.this.setResult(RESULT_OK, intent);
				ScanNetActivity.this.finish();
			}
		});
		
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showProgress();
				getList();
			}
		});
	}

	/**
	 * Builds a new focusable popup on each call, centred over the result list; the handler
	 * dismisses the one this field holds when results arrive.
	 */
	private void showProgress() {

		View popupView = getLayoutInflater().inflate(R.layout.in_progress, null);

		mProgressWindow = new PopupWindow(popupView,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mProgressWindow.setTouchable(true);
		mProgressWindow.setOutsideTouchable(true);
		mProgressWindow.setFocusable(true);
		mProgressWindow.showAtLocation((View) findViewById(R.id.lstSearchResult),Gravity.CENTER, 0, 0);
	}

	/**
	 * The search polls and sleeps for seconds, so it runs off the UI thread; only the handler
	 * touches the list the adapter reads.
	 */
	private void getList() {

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				// The search fills its own list; the handler puts it in place of the earlier
				// results on the UI thread, so a refresh replaces them.
				List<SearchResult> found = new ArrayList<SearchResult>();

				mLanSearch(found);

				Bundle bundle = new Bundle();

				Message msg = handler.obtainMessage();
				msg.what = DESTORY_PROGRESS_MESSAGE;
				msg.obj = found;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});
		t.start();
	}

	/**
	 * Starts a device search, then polls its results once a second and appends each reported UID
	 * and IP to found without checking for one already there.
	 */
	private void mLanSearch(List<SearchResult> found) {

		int[] count = new int[1];
		st_SearchDeviceInfo[] deviceInfo;

		IOTCAPIs.IOTC_Search_Device_Start(3000, 100);
		while (true) {

			deviceInfo = IOTCAPIs.IOTC_Search_Device_Result(count, 0);

			// Only a negative count ends the loop; a count of zero just means nothing new this
			// round, and polling continues.
			if (count[0] < 0)
				break;

			log_err("mLanSearch() found === " + count[0]);

			for (int i = 0; i < count[0]; i++) {

				try {

					// Both byte arrays are decoded in full, from index 0 to their length.
					log_err("UID = " + i + " = " + new String(deviceInfo[i].UID, 0, deviceInfo[i].UID.length, "utf-8"));
					log_err("IP " + i + " = " + new String(deviceInfo[i].IP, 0, deviceInfo[i].IP.length, "utf-8"));
					found.add(new SearchResult(new String(deviceInfo[i].UID, 0, deviceInfo[i].UID.length, "utf-8"),
							new String(deviceInfo[i].IP, 0,deviceInfo[i].IP.length, "utf-8")));

				} catch (UnsupportedEncodingException e) {
					// UTF-8 support is required of every Java runtime, so this catch exists only
					// because the String constructor declares the exception.
					e.printStackTrace();
				}
			}

			try {
				
				Thread.sleep(1000);
			} catch (InterruptedException e2) {

				// An interrupt is only logged; the loop keeps polling until the search reports a
				// negative count.
				e2.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Waiting for window focus means the list view is attached to a window, which
		// showAtLocation needs to anchor the popup.
		if (mGetList) {

			mGetList = false;

			showProgress();
			getList();
		}
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Sets an explicit cancel result, then lets the default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent();
			this.setResult(RESULT_CANCELED, intent);
			this.finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == DESTORY_PROGRESS_MESSAGE) {

				// The adapter reads the list directly, so it changes here, together with this
				// notification.
				list.clear();
				// msg.obj is always the list built in getList for this message code, so the
				// unchecked cast holds.
				list.addAll((List<SearchResult>) msg.obj);
				adapter.notifyDataSetChanged();

				/* 关闭进度显示 */
				if (mProgressWindow != null && mProgressWindow.isShowing())
					mProgressWindow.dismiss();
			}

			super.handleMessage(msg);
		}
	};

	private class SearchResult {

		public String UID;
		public String IP;

		public SearchResult(String UID, String IP) {
			this.UID = UID;
			this.IP = IP;
		}
	}

	private class SearchResultListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public SearchResultListAdapter(LayoutInflater inflater) {

			this.mInflater = inflater;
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

			return position;
		}

		public final class ViewHolder {

			public TextView uid;
			public TextView ip;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			final SearchResult item = (SearchResult) getItem(position);

			// Inflates a row only when there is no recycled view; a recycled row brings its
			// ViewHolder through the tag.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.search_device_result, null);

				/* 初始化ViewHolder */
				holder.uid = (TextView) convertView.findViewById(R.id.uid);
		        holder.ip = (TextView) convertView.findViewById(R.id.ip);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// Each row opens a database, runs a single query on the UID and closes it again, so
			// every redraw repeats the lookup.
			DatabaseManager dbm = new DatabaseManager(ScanNetActivity.this);

	        SQLiteDatabase db = dbm.getReadableDatabase();
			/* devices already added are shown in gray */
			Cursor c = db.query("device", new String[]{"dev_uid"}, "dev_uid = ?", new String[]{item.UID}, null, null, null);
			// True when at least one stored row has this UID.
			boolean exist = c.moveToNext();			
			c.close();
			db.close();
			
			// The colour is set in both branches because a recycled row would otherwise keep the
			// gray of a previous device.
			if (exist) {

				holder.uid.setTextColor(Color.GRAY);
			} else {

				holder.uid.setTextColor(Color.BLACK);
			}

			holder.uid.setText(item.UID);
			holder.ip.setText(item.IP);

			return convertView;
		}
	}
}

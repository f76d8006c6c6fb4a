/*
 * Shows the alarm events stored in the local event table for one camera, in a list where rows can
 * be checked and deleted. The activity looks up its camera and device by the UID passed in the
 * intent, and closes if either is absent. On the first window focus change, a progress popup
 * appears and a worker thread reads the rows. The handler then puts the new list into
 * AlarmInfoAdapter and refreshes both counts on the main thread. setPanelStat swaps between a
 * title panel and a selection panel, and its isSelectedStatus flag decides whether rows show
 * checkboxes and whether building the options menu opens the bottom popup for selecting, clearing
 * or deleting rows.
 */
package com.lannovia.Delavalfmcip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.tutk.IOTC.Camera;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlarmViewActivity extends SherlockActivity {


	/**
	 * Value placed in Message.what by notifyDestroyProgressDlg; handleMessage acts only on
	 * messages carrying this code.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;


	private DeviceInfo mDevice = null;
	private String mDevUID = "";
	private String mDevNickname;
	private TextView txtCameraName;

	private RelativeLayout panelTitle;
	private RelativeLayout panelSelect;
	private Button btnSelect;
	private Button btnSelectCancel;

	private TextView selectedNum;
	private Button btnSelectAll;
	private TextView txtTag;
	private Button btnBack;

	private boolean isTitlePannel = true;
	/**
	 * Read by AlarmInfoAdapter.getView to show or hide each row's checkbox, and by
	 * onCreateOptionsMenu to decide whether the popup opens; setPanelStat in onCreate replaces
	 * this initial true with false, so the screen starts in title mode.
	 */
	private boolean isSelectedStatus = true;

	public PopupWindow mInProgressWindow;
	public PopupWindow mPopupWindow;
	private ListView lstAlarmList;

	private Camera mCamera = null;
	/**
	 * Stays true until the first onWindowFocusChanged, so the event list is loaded once per
	 * activity instance.
	 */
	private boolean mGetConfig = true;

	/**
	 * One Toast is reused, so a second message while the first is still on screen replaces its
	 * text rather than queueing another toast.
	 */
	private void toastMsg(CharSequence text) {
		if (mToast != null) {
			mToast.setText(text);
		} else {
			mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		mToast.show(); 
	}

	private void log_err(String errMsg) {
		System.err.println("AlarmViewActivity[mDevUID-"+mDevUID+"]:"+errMsg);
	}

	private Toast mToast = null;



	/**
	 * Switches to selection mode, which shows panelSelect and the row checkboxes and clears every
	 * selection.
	 */
	private View.OnClickListener btnSelectOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			setPanelStat(false);
		}
	};
	/**
	 * Returns to title mode, hiding checkboxes, clearing selections and showing the total row
	 * count.
	 */
	private View.OnClickListener btnSelectCancelOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			setPanelStat(true);
		}
	};

	/**
	 * Checks every row and shows the new selected count.
	 */
	private View.OnClickListener btnSelectAllOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			setAlarmSelectAllStat(true);
		}
	};

	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			quit();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.alarm_view);	

		Bundle extras = this.getIntent().getExtras();
		mDevUID = extras.getString("dev_uid");
		mDevNickname = extras.getString("dev_nickname");

		// Cameras and devices are matched by UID ignoring case, and the first match in each list
		// is kept.
		for (Iterator<Camera> iterator = MainActivity.CameraList.iterator(); iterator.hasNext();) {
			Camera camera = iterator.next();
			if (mDevUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}		

		for (Iterator<DeviceInfo> iterator = MainActivity.DeviceList.iterator(); iterator.hasNext();) {
			DeviceInfo dev = iterator.next();
			if (mDevUID.equalsIgnoreCase(dev.UID)) {
				mDevice = dev;
				break;
			}
		}		

		// If either lookup fails, the activity finishes and returns before any view is found or
		// any listener is attached.
		if (mDevice == null || mCamera == null) {
			finish();
			return ;
		}

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		txtCameraName = (TextView) findViewById(R.id.txtCameraName);
		txtCameraName.setText(mDevNickname);

		btnSelect = (Button) findViewById(R.id.btnSelect);
		btnSelect.setOnClickListener(btnSelectOnClickListener); 
		btnSelectCancel = (Button) findViewById(R.id.btnSelectCancel);
		btnSelectCancel.setOnClickListener(btnSelectCancelOnClickListener); 

		selectedNum = (TextView) findViewById(R.id.selectedNum);

		btnSelectAll = (Button) findViewById(R.id.btnSelectAll);
		btnSelectAll.setOnClickListener(btnSelectAllOnClickListener);

		panelTitle = (RelativeLayout) findViewById(R.id.panelTitle);
		panelSelect = (RelativeLayout) findViewById(R.id.panelSelect);

		txtTag = (TextView) findViewById(R.id.txtTag);
		// Placeholder until the list loads; setPanelStat below rewrites it with the adapter's
		// count, which is still 0 because the adapter starts empty.
		txtTag.setText("(0)");


		lstAlarmList = (ListView)findViewById(R.id.lstAlarmList);


		// The adapter begins with an empty list; rows arrive later when the handler swaps in the
		// loaded list.
		alarmInfoAdapter = new AlarmInfoAdapter(this);

		lstAlarmList.setAdapter(alarmInfoAdapter);
		lstAlarmList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Tapping a row only shows a toast built from its position and description, such
				// as "clicked:2-" followed by the text; rows are selected through their checkbox
				// instead.
				toastMsg("clicked:"+position+"-"+alarmInfoAdapter.AlarmInfoList.get(position).getDiscription());
			}
		});


		// Starting in title mode sets isSelectedStatus to false, so the first bind draws rows
		// without checkboxes.
		setPanelStat(true);


	}


	/* 刷新全选结果 */
	private void setAlarmSelectAllStat(boolean stat) {

		// Sets the flag on every row, redraws the list and writes the count; with five rows and
		// stat true, the label reads "(5)".
		AlarmViewActivity.this.alarmInfoAdapter.setSelectAllStat(stat);
		AlarmViewActivity.this.alarmInfoAdapter.notifyDataSetChanged();
		selectedNum.setText("("+alarmInfoAdapter.getSelectedNum()+")");
	}

	/* 刷新面板状态为选择或者标题 */
	private void setPanelStat(boolean stat) {

		// Both branches end by clearing every selection, so rows checked in one mode never carry
		// into the next, and entering selection mode always shows "(0)".
		if (stat) {

			panelTitle.setVisibility(View.VISIBLE);
			panelSelect.setVisibility(View.GONE);

			isSelectedStatus = false;

			txtTag.setText("("+alarmInfoAdapter.getCount()+")");
		} else {

			panelTitle.setVisibility(View.GONE);
			panelSelect.setVisibility(View.VISIBLE);

			isSelectedStatus = true;
		}
		isTitlePannel = stat;

		setAlarmSelectAllStat(false);

	}




	@Override   
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key finishes through quit, and the event still goes on to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {   
			quit();
		}   
		return super.onKeyDown(keyCode, event); 
	}   

	/* 弹出等待窗口 */
	private void showProgress()
	{
		// Each call builds a new popup and stores it in mInProgressWindow, which is the only one
		// closeProgress dismisses; it is centred over the alarm_view root and focusable, so it
		// takes input while shown.
		View contentView = getLayoutInflater().inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation(this.findViewById(R.id.alarm_view), 
				Gravity.CENTER, 0, 0);	
	}

	/* 关闭等待窗口 */
	private void closeProgress()
	{
		// With this check, calling it when no progress popup is showing does nothing, as in
		// onDestroy.
		if (mInProgressWindow != null && mInProgressWindow.isShowing()) {
			mInProgressWindow.dismiss();
		}
	}

	/* 发送带消息码的线程消息 */
	private void notifyDestroyProgressDlg(List<AlarmInfo> alarmInfoList) {
		// Posting through the handler moves closeProgress, the new list and notifyDataSetChanged
		// from the worker thread onto the main thread, where the adapter and views may be touched.
		Message msg = handler.obtainMessage();
		msg.what = AlarmViewActivity.DESTORY_PROGRESS_MESSAGE;
		msg.obj = alarmInfoList;
		handler.sendMessage(msg);
	}

	/* 接收线程消息，刷新委托器 */
	private Handler handler=new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Messages with any other code are only passed on to super.
			if(msg.what == AlarmViewActivity.DESTORY_PROGRESS_MESSAGE)
			{
				closeProgress();
				// The adapter's whole list is replaced. Freshly loaded rows are all unselected, so
				// selectedNum drops to "(0)" while txtTag shows the new total.
				alarmInfoAdapter.AlarmInfoList = (List<AlarmInfo>) msg.obj;
				alarmInfoAdapter.notifyDataSetChanged();
				txtTag.setText("("+alarmInfoAdapter.getCount()+")");
				selectedNum.setText("("+alarmInfoAdapter.getSelectedNum()+")");
			}
			super.handleMessage(msg);
		}
	};

	/* 查询配置 */
	private void queryConfig() {

		// mCamera is only checked here; the load itself reads nothing but the local database.
		if(null == mCamera) {
			return;
		}
		
		showProgress();	
		
		// The database read runs off the main thread, and the progress popup stays up until the
		// handler receives the list.
		new Thread(new Runnable() {

			public void run() {
				notifyDestroyProgressDlg(alarmInfoAdapter.getAlarmInfoList());
			}
		}).start();
	}

	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		
		// The flag is cleared before querying, so later focus changes, such as returning from a
		// dialog or popup, do not reload the list.
		if(mGetConfig) {

			mGetConfig = false;
			queryConfig();
		}
	}

	@Override
	protected void onDestroy() {

		// The popups close with the screen, so no window is leaked. finish is called again while
		// already being destroyed; this has no further effect.
		closeProgress();
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
		quit();

		super.onDestroy();
	}

	private void quit() {

		finish();
	}

	/* 菜单选择 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A blank item is added. Returning false keeps the options menu itself from being
		// displayed, so only the custom popup appears, and only in selection mode.
		menu.add("");
		
		if (isSelectedStatus) {

			showSelectedOptionMenu();
		}
		return false;
	}


	/**
	 * Does the same steps as setAlarmSelectAllStat; the popup's select-all and cancel-select items
	 * use it.
	 */
	private void setSelectAllStat(boolean stat) {

		AlarmViewActivity.this.alarmInfoAdapter.setSelectAllStat(stat);
		alarmInfoAdapter.notifyDataSetChanged();
		selectedNum.setText("("+alarmInfoAdapter.getSelectedNum()+")");
	}

	private void showSelectedOptionMenu() {
		View contentView = getLayoutInflater().inflate(R.layout.selected_state_menu, null);
		TextView tvDelete = (TextView) contentView.findViewById(R.id.tvDelete);

		tvDelete.setClickable(true);
		tvDelete.setFocusable(true);

		tvDelete.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {

				// Deletion runs only from the OK button; the cancel button just closes the dialog.
				new AlertDialog.Builder(AlarmViewActivity.this).
				setIcon(android.R.drawable.ic_dialog_alert).
				setTitle(getText(R.string.tips_warning)).
				setMessage(getText(R.string.tips_delete_confirm)).
				setPositiveButton(getText(R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						showProgress();

						new Thread(new Runnable() {

							public void run() {

								// Every selected row is removed from the database by device UID,
								// time and description, so two events sharing all three are
								// removed together; then the list is loaded again.
								DatabaseManager dbManager = new DatabaseManager(AlarmViewActivity.this);	
								// The loop reads the adapter's current list, which holds the check
								// marks the user set.
								for (int i=0; i< alarmInfoAdapter.getCount(); i++) {
									if (alarmInfoAdapter.AlarmInfoList.get(i).getSelectStat()) {

										dbManager.removeSingleEvent(mDevUID, alarmInfoAdapter.AlarmInfoList.get(i).time, alarmInfoAdapter.AlarmInfoList.get(i).decription);
									}
								}

								// After deleting, the list is read again from the database rather
								// than edited in place, so the screen shows what is actually
								// stored.
								notifyDestroyProgressDlg(alarmInfoAdapter.getAlarmInfoList());
							}
						}).start();	
					}
				}).setNegativeButton(getText(R.string.cancel), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

				// The popup closes as soon as the dialog is shown, whatever the answer; the dialog
				// stays on screen.
				mPopupWindow.dismiss();
			}
		});

		TextView tvSelectAll = (TextView) contentView.findViewById(R.id.tvSelectAll);

		tvSelectAll.setClickable(true);
		tvSelectAll.setFocusable(true);

		tvSelectAll.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {

				setSelectAllStat(true);
				mPopupWindow.dismiss();

			}
		});

		TextView tvCancelSelect = (TextView) contentView.findViewById(R.id.tvCancelSelect);

		tvCancelSelect.setClickable(true);
		tvCancelSelect.setFocusable(true);

		tvCancelSelect.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {

				setSelectAllStat(false);
				mPopupWindow.dismiss();
			}
		});
		TextView tvCancel = (TextView) contentView.findViewById(R.id.tvCancel);
		tvCancel.setClickable(true);
		tvCancel.setFocusable(true);

		tvCancel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {

				mPopupWindow.dismiss();
			}
		});

		// A full-width popup anchored to the bottom; the background drawable together with
		// setOutsideTouchable lets a touch outside it dismiss it.
		mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.showAtLocation(
				this.findViewById(R.id.alarm_view), 
				Gravity.BOTTOM, 0, 0);	

		// Whichever item or touch dismisses the popup, the window's alpha is restored to fully
		// opaque here.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				WindowManager.LayoutParams params = AlarmViewActivity.this.getWindow().getAttributes();
				params.alpha = 1.0f; 
				AlarmViewActivity.this.getWindow().setAttributes(params);
			}
		});

		// The activity window becomes half transparent while the popup shows; the dismiss listener
		// above undoes it.
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.alpha = 0.5f; 
		params.dimAmount = 0.3f; 
		this.getWindow().setAttributes(params);

	}
	
	/* 实体类，用以纪录最终需要显示出来的数据 */
	class AlarmInfo {

		/**
		 * Holds the timestamp column's text exactly as read, and it is shown unformatted.
		 */
		private String time;
		private String decription;
		/**
		 * Starts false from both constructors, so newly loaded rows are unselected.
		 */
		private boolean isSelected;

		public AlarmInfo(){

		}

		public AlarmInfo(String time, String decript) {

			this.time = time;
			this.decription = decript;
			isSelected = false;
		}
		public boolean getSelectStat(){
			return isSelected;
		}
		public void setSelectStat(boolean selectStat){
			this.isSelected = selectStat;
		}
		public String getTime(){
			return time;
		}
		public void setTime(String time){
			this.time = time;
		}
		public String getDiscription(){
			return decription;
		}
		public void setDiscription(String decript){
			this.decription = decript;
		}
	}

	/* ListView的ViewHolder */
	class ViewHolder {
		/**
		 * Caches the three child views of one alarm_item row, so a recycled row skips
		 * findViewById.
		 */
		public TextView tvTime;
		public TextView tvDecription;
		public CheckBox cbSelectStat;
	}

	/* ListView的Adapter */
	class AlarmInfoAdapter extends BaseAdapter {

		/**
		 * The handler replaces this list as a whole, and the methods below treat null as an empty
		 * list.
		 */
		public List<AlarmInfo> AlarmInfoList = new ArrayList<AlarmInfo>();
		private LayoutInflater inflater;

		public AlarmInfoAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
	
		
		/* 1.读数据库信息并存到新的alarmInfoList下 */
		private List<AlarmInfo> getAlarmInfoList() {

			// Called on a worker thread; it fills a new list, which the handler puts in the
			// adapter's place on the UI thread.
			List<AlarmInfo> alarmInfoList = new ArrayList<AlarmInfo>();
			AlarmInfo alertInfo;

			// 获取可读的sqlite数据库对象
			DatabaseManager dbManager = new DatabaseManager(AlarmViewActivity.this);	
			SQLiteDatabase db = dbManager.getReadableDatabase();
			// Only rows whose dev_uid equals this device's UID are returned, ordered by timestamp
			// value, highest first.
			Cursor cursor = db.query("event", new String[]{"dev_uid","timestamp","msg", "ntftype", "isnew"}, "dev_uid" + " = ?", new String[]{mDevUID}, null, null, "timestamp DESC");
			String time;
			String msg;
			int evttype;
			int isnew;
			
			while (cursor.moveToNext()) {
				// dev_uid 在第0列
				// timestamp 在第1列
				// msg 在第2列
				// int evt type 在第3列
				// int isnew 在第4列
				time = cursor.getString(1);
				msg = cursor.getString(2);
				evttype = cursor.getInt(3);
				isnew = cursor.getInt(4);
				
				alertInfo = new AlarmInfo(time, msg);

				alarmInfoList.add(alertInfo);
			}

			// The cursor and database are closed before returning; the list keeps the strings
			// already read, so it stays usable.
			cursor.close();
			db.close();
			return alarmInfoList;
		}

		public int getCount() {

			// A null list counts as zero rows instead of throwing.
			if (AlarmInfoList != null) {
				return AlarmInfoList.size();
			}

			return 0;
		}

		public Object getItem(int position) {
			return AlarmInfoList.get(position);
		}
		
		/* 获取被选中的数目 */
		public int getSelectedNum() {
			int num = 0;
			if (AlarmInfoList != null) {
				for(AlarmInfo alarmInfo : AlarmInfoList) {
					if (alarmInfo != null && alarmInfo.getSelectStat()) {
						num++;
					}
				}
			}
			return num;
		}
		
		/* 选择全部刷新 */
		private void setSelectAllStat(boolean stat) {

			if (AlarmInfoList != null) {
				for(AlarmInfo alarmInfo : AlarmInfoList) {
					if (alarmInfo != null) {
						alarmInfo.setSelectStat(stat);
					}
				}
			}
		}
		
		/* ListView的显示刷新 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			// 该ViewHolder的布局需要"alarm_item"
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.alarm_item, null);
				holder = new ViewHolder();
				holder.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
				holder.tvDecription = (TextView)convertView.findViewById(R.id.tvDecription);
				holder.cbSelectStat = (CheckBox)convertView.findViewById(R.id.cbSelectStat);
				convertView.setTag(holder);
			} else {
				// A recycled row brings its holder back through the view tag set when it was first
				// inflated.
				holder = (ViewHolder)convertView.getTag();
			}
			// In selection mode, the check state is rewritten from the model on every bind,
			// because a recycled checkbox keeps whatever state its previous row left.
			if (isSelectedStatus) {
				holder.cbSelectStat.setVisibility(View.VISIBLE);
				holder.cbSelectStat.setChecked(AlarmInfoList.get(position).getSelectStat());
			} else {
				holder.cbSelectStat.setVisibility(View.GONE);
			}
			
			/* 此处为监听在按钮上的作用,checkbox */
			holder.cbSelectStat.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v;
					AlarmInfoList.get(position).setSelectStat(cb.isChecked());
					selectedNum.setText("("+getSelectedNum()+")");
				}

			});
			holder.tvTime.setText(AlarmInfoList.get(position).getTime());
			holder.tvDecription.setText(AlarmInfoList.get(position).getDiscription());
			return convertView;
		}

		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

	}

	/**
	 * Assigned in onCreate and shared by the handler, the worker threads and the click listeners.
	 */
	public AlarmInfoAdapter alarmInfoAdapter;


}

/*
 * Shows one device's locally saved snapshots and recordings in two switchable grids, lets the user
 * multi-select and delete them, and opens a tapped item in an outside viewer. Each
 * MediaFileInfoAdapter rebuilds its list on a worker thread from the snapshot table, filtered by
 * device UID and is_video, decoding downscaled thumbnails and purging rows whose files are gone.
 * Results return to the UI thread through handler: the adapter first posts its list swap, then the
 * worker sends a MESSAGE_* code, and since both go through the same handler the swap always lands
 * before the message refreshes counts and closes the progress popup. mIsPhotoViewSelected picks
 * which adapter the select and delete actions touch, and isSelectedStatus decides whether cells
 * show checkboxes.
 */
package com.lannovia.Delavalfmcip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.tutk.IOTC.Camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PhotoAndVideoViewActivity extends SherlockActivity {

	/**
	 * Matched case-insensitively against the text after the last dot, so "a.JPG" counts as an
	 * image, while "a." or a name with no dot matches nothing.
	 */
	private static final String[] imageFormatSet = new String[] { "jpg", "jpeg", "png", "tmp" };
	private static final String[] videoFormatSet = new String[] { "avi", "mp4", "mov" };

	/**
	 * Taken from the "dev_uid" extra; it is matched case-insensitively against the camera and
	 * device lists and is the dev_uid filter of every snapshot query.
	 */
	private String mDevUID = null;
	private String mDevNickname = null;

	/**
	 * Codes that worker threads send to handler; they only need to differ from each other.
	 */
	private final int MESSAGE_GET_FILE_INFO_OK = 0;
	private final int MESSAGE_DELETE_FILE_OK = 2;

	/**
	 * Both lookups must succeed or onCreate finishes the activity before any view is bound.
	 */
	private Camera mCamera = null;
	private DeviceInfo mDevice = null;

	private GridView gvPhotoList;
	private GridView gvVideoList;
	private Button btnBack;
	private Button btnSelect;
	private Button btnSelectCancel;
	private Button btnSelectAll;
	private Button btnDelete;
	private Button btnPhoto;
	private Button btnVideo;
	private TextView txtCameraName;
	private TextView txtTag;
	private TextView selectedNum;
	private RelativeLayout panelSelect;
	private RelativeLayout panelTitle;

	/**
	 * True while the selection panel is up and grid cells show checkboxes; onCreate's
	 * setPanelStat(true) turns it false before the grids are first laid out.
	 */
	private boolean isSelectedStatus = true;
	/**
	 * Which tab is visible; every select-all and delete path reads it to choose between
	 * photoInfoAdapter and videoInfoAdapter.
	 */
	private boolean mIsPhotoViewSelected = true;

	private Toast mToast = null;
	/**
	 * One-shot flag so the list loads on the first focus gain only, not each time focus returns
	 * from the viewer or a dialog.
	 */
	private boolean mGetFile = true;

	public PopupWindow mProgressWindow;
	public PopupWindow mPopupMenu;
	public MediaFileInfoAdapter photoInfoAdapter;
	public MediaFileInfoAdapter videoInfoAdapter;

	private void log_err(String msg) {
		System.err.println("PhotoAndVideoViewActivity[mDevUID-" + mDevUID + "]:" + msg);
	}

	/**
	 * Reuses a single Toast so quick successive messages replace the text instead of queueing one
	 * toast after another.
	 */
	private void toastMsg(CharSequence text) {
		if (mToast != null) {
			mToast.setText(text);
		} else {
			mToast = Toast.makeText(PhotoAndVideoViewActivity.this, text, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.video_photo_view);
		// The intent must carry extras: getExtras returns null without them and the next line then
		// throws.
		Bundle bundle = getIntent().getExtras();
		mDevUID = bundle.getString("dev_uid");
		mDevNickname = bundle.getString("dev_nickname");
		String defaultView = bundle.getString("default_view");

		// find camera
		for (Camera c : MainActivity.CameraList) {
			if (mDevUID.equalsIgnoreCase(c.getUID())) {
				mCamera = c;
				break;
			}
		}

		// find device info
		for (DeviceInfo d : MainActivity.DeviceList) {
			if (mDevUID.equalsIgnoreCase(d.UID)) {
				mDevice = d;
				break;
			}
		}

		// Without a matching camera and device the screen has nothing to show, so it closes before
		// wiring views.
		if (mDevice == null || mCamera == null) {
			finish();
			return;
		}

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		txtCameraName = (TextView) findViewById(R.id.txtCameraName);
		txtCameraName.setText(mDevNickname);
		txtTag = (TextView) findViewById(R.id.txtTag);
		txtTag.setText("(" + getText(R.string.txtLocal) + ")");

		btnSelect = (Button) findViewById(R.id.btnSelect);
		btnSelect.setOnClickListener(btnSelectOnClickListener);
		btnSelectCancel = (Button) findViewById(R.id.btnSelectCancel);
		btnSelectCancel.setOnClickListener(btnSelectCancelOnClickListener);
		selectedNum = (TextView) findViewById(R.id.selectedNum);
		btnSelectAll = (Button) findViewById(R.id.btnSelectAll);
		btnSelectAll.setOnClickListener(btnSelectAllOnClickListener);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(btnDeleteOnClickListener);
		btnPhoto = (Button) findViewById(R.id.btnPhoto);
		btnPhoto.setOnClickListener(btnPhotoOnClickListener);
		btnVideo = (Button) findViewById(R.id.btnVideo);
		btnVideo.setOnClickListener(btnVideoOnClickListener);

		panelTitle = (RelativeLayout) findViewById(R.id.panelTitle);
		panelSelect = (RelativeLayout) findViewById(R.id.panelSelect);

		gvPhotoList = (GridView) findViewById(R.id.gvPhotoList);
		photoInfoAdapter = new MediaFileInfoAdapter(PhotoAndVideoViewActivity.this, MEDIA_TYPE_PHOTO);
		gvPhotoList.setAdapter(photoInfoAdapter);
		gvPhotoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // FileProvider turns the private file path into a content URI under the package's
                // ".provider" authority; the file must lie in a path that provider declares or
                // getUriForFile throws. The read-grant flag lets the receiving viewer open it.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				Uri photoURI = FileProvider.getUriForFile(PhotoAndVideoViewActivity.this,
						getPackageName() + ".provider",
						new File(photoInfoAdapter.mediaFileInfoList.get(position).getPath()));
				viewIntent.setDataAndType(photoURI, "image/*");
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(viewIntent);
			}
		});

		gvVideoList = (GridView) findViewById(R.id.gvVideoList);
		videoInfoAdapter = new MediaFileInfoAdapter(PhotoAndVideoViewActivity.this, MEDIA_TYPE_VIDEO);
		gvVideoList.setAdapter(videoInfoAdapter);
		gvVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				Uri videoURI = FileProvider.getUriForFile(PhotoAndVideoViewActivity.this,
						getPackageName() + ".provider",
						new File(videoInfoAdapter.mediaFileInfoList.get(position).getPath()));
				viewIntent.setDataAndType(videoURI, "video/*");
				viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(viewIntent);
			}
		});

		// Any "default_view" other than "photo" opens the video tab. A missing extra makes
		// defaultView null, and this line then throws.
		setChoiceButtonStat(defaultView.equalsIgnoreCase("photo"));
		// Starts in browse mode, which also clears all selections and sets the label to "(0)".
		setPanelStat(true);
	}

	/**
	 * A focusable popup over the root view, so the user cannot touch the grids while loading or
	 * deleting. It needs the activity window to exist, which is why the first call comes from
	 * onWindowFocusChanged rather than onCreate.
	 */
	private void showProgress() {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.in_progress, null);

		mProgressWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mProgressWindow.setTouchable(true);
		mProgressWindow.setOutsideTouchable(true);
		mProgressWindow.setFocusable(true);

		mProgressWindow.showAtLocation(findViewById(R.id.video_photo_view), Gravity.CENTER, 0, 0);
	}

	/**
	 * Loads both tabs in turn on one worker. Each getMediaFileInfoList posts its own list swap,
	 * and the OK message is sent after both, so handler sees the swaps first.
	 */
	private void getList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				photoInfoAdapter.getMediaFileInfoList();
				videoInfoAdapter.getMediaFileInfoList();

				// send command complete
				Bundle data = new Bundle();
				Message msg = handler.obtainMessage();
				msg.what = MESSAGE_GET_FILE_INFO_OK;
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Enters selection mode; setPanelStat also clears earlier selections on both tabs.
	 */
	private View.OnClickListener btnSelectOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setPanelStat(false);
		}
	};

	private View.OnClickListener btnSelectCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setPanelStat(true);
		}
	};

	/**
	 * Selects every item of the visible tab only; the hidden tab keeps its own state.
	 */
	private View.OnClickListener btnSelectAllOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mIsPhotoViewSelected)
				setSelectAllStat(photoInfoAdapter, true);
			else
				setSelectAllStat(videoInfoAdapter, true);
		}
	};

	/**
	 * Does nothing when the visible tab has no selection. Example: 3 of 10 photos checked,
	 * confirmed, leaves the files and rows deleted, a rebuilt list of 7 and the label "(0)",
	 * because rebuilt items start unselected.
	 */
	private View.OnClickListener btnDeleteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mIsPhotoViewSelected) {
				if (photoInfoAdapter.getSelectedNum() <= 0)
					return;
			} else {
				if (videoInfoAdapter.getSelectedNum() <= 0)
					return;
			}

			new AlertDialog.Builder(PhotoAndVideoViewActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getText(R.string.tips_warning))
					.setMessage(getText(R.string.tips_delete_confirm))
					.setPositiveButton(getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showProgress();

									new Thread(new Runnable() {
										@Override
										public void run() {
											// mIsPhotoViewSelected is read again on the worker, so
											// the tab showing when the worker runs decides which
											// adapter is cleared.
											if (mIsPhotoViewSelected) {
												photoInfoAdapter.deleteSelect();
												photoInfoAdapter.getMediaFileInfoList();
											} else {
												videoInfoAdapter.deleteSelect();
												videoInfoAdapter.getMediaFileInfoList();
											}

											Bundle data = new Bundle();
											Message msg = handler.obtainMessage();
											msg.what = MESSAGE_DELETE_FILE_OK;
											msg.setData(data);
											handler.sendMessage(msg);
										}
									}).start();
								}
							})
					.setNegativeButton(getText(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
		}
	};

	private View.OnClickListener btnPhotoOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setChoiceButtonStat(true);
		}
	};

	private View.OnClickListener btnVideoOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setChoiceButtonStat(false);
		}
	};

	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			quit();
		}
	};

	/**
	 * Created in a field initializer while the activity is built on the main thread, so its
	 * messages and posts run on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The lists were already swapped by the earlier posts; this mainly closes the popup
			// opened in onWindowFocusChanged.
			case MESSAGE_GET_FILE_INFO_OK: {
				photoInfoAdapter.notifyDataSetChanged();
				videoInfoAdapter.notifyDataSetChanged();

				if (mProgressWindow != null && mProgressWindow.isShowing())
					mProgressWindow.dismiss();
				break;
			}

			// The count read here comes from the freshly rebuilt list.
			case MESSAGE_DELETE_FILE_OK: {
				if (mIsPhotoViewSelected) {
					photoInfoAdapter.notifyDataSetChanged();
					selectedNum.setText("(" + photoInfoAdapter.getSelectedNum() + ")");
				} else {
					videoInfoAdapter.notifyDataSetChanged();
					selectedNum.setText("(" + videoInfoAdapter.getSelectedNum() + ")");
				}

				if (mProgressWindow != null && mProgressWindow.isShowing())
					mProgressWindow.dismiss();

				toastMsg(getText(R.string.tips_delete_done));
				break;
			}
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Sets the flag on every item of one adapter, redraws its grid and shows that adapter's count.
	 */
	private void setSelectAllStat(MediaFileInfoAdapter mediaFileInfoAdapter, boolean stat) {
		mediaFileInfoAdapter.setSelectAllStat(stat);
		mediaFileInfoAdapter.notifyDataSetChanged();
		selectedNum.setText("(" + mediaFileInfoAdapter.getSelectedNum() + ")");
	}

	/**
	 * Works on the calling thread and leaves the deleted entries in the list until
	 * getMediaFileInfoList rebuilds it.
	 */
	private void deleteSelectFile(MediaFileInfoAdapter mediaFileInfoAdapter) {
		mediaFileInfoAdapter.deleteSelect();
		mediaFileInfoAdapter.notifyDataSetChanged();
		selectedNum.setText("(" + mediaFileInfoAdapter.getSelectedNum() + ")");
	}

	/**
	 * true shows the title bar and hides checkboxes; false shows the selection bar. Either way
	 * both adapters are cleared, and the label ends on the video adapter's count, which is 0 after
	 * the clear.
	 */
	private void setPanelStat(boolean stat) {
		if (stat) {
			panelTitle.setVisibility(View.VISIBLE);
			panelSelect.setVisibility(View.GONE);
			isSelectedStatus = false;
		} else {
			panelTitle.setVisibility(View.GONE);
			panelSelect.setVisibility(View.VISIBLE);
			isSelectedStatus = true;
		}
		setSelectAllStat(photoInfoAdapter, false);
		setSelectAllStat(videoInfoAdapter, false);
	}

	/**
	 * Swaps the highlighted button drawable and colours, shows one grid and hides the other, and
	 * shows the count of the tab now visible. Selections on the hidden tab stay intact.
	 */
	private void setChoiceButtonStat(boolean isPhotoViewSelected) {
		if (isPhotoViewSelected) {
			btnPhoto.setBackgroundResource(R.drawable.left_corner_button_chosed);
			btnPhoto.setTextColor(Color.parseColor("#ffffff"));
			btnVideo.setBackgroundResource(R.drawable.right_corner_button);
			btnVideo.setTextColor(Color.parseColor("#000000"));
			gvPhotoList.setVisibility(View.VISIBLE);
			gvVideoList.setVisibility(View.GONE);
			selectedNum.setText("(" + photoInfoAdapter.getSelectedNum() + ")");
		} else {
			btnPhoto.setBackgroundResource(R.drawable.left_corner_button);
			btnPhoto.setTextColor(Color.parseColor("#000000"));
			btnVideo.setBackgroundResource(R.drawable.right_corner_button_chosed);
			btnVideo.setTextColor(Color.parseColor("#ffffff"));
			gvPhotoList.setVisibility(View.GONE);
			gvVideoList.setVisibility(View.VISIBLE);
			selectedNum.setText("(" + videoInfoAdapter.getSelectedNum() + ")");
		}

		mIsPhotoViewSelected = isPhotoViewSelected;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity here and is still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
		}

		return super.onKeyDown(keyCode, event);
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
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// init data
		if (mGetFile) {
			mGetFile = false;
			showProgress();
			getList();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Recycles photo thumbnails once the window no longer draws them. Video thumbnails are not
	 * recycled here. Already-recycled bitmaps are skipped.
	 */
	@Override
	protected void onDestroy() {
		if (photoInfoAdapter != null) {
			for (MediaFileInfo info : photoInfoAdapter.mediaFileInfoList) {
				if (info != null && info.getThumbnail() != null && !info.getThumbnail().isRecycled()) {
					info.getThumbnail().recycle();
				}
			}
		}
		super.onDestroy();
	}

	private void quit() {
		finish();
	}

	/**
	 * Bottom popup menu offering delete, select all, clear selection and close, each acting on the
	 * visible tab. While it is open the activity window is dimmed, and its dismiss listener
	 * restores full opacity.
	 */
	private void showSelectedOptionMenu() {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.selected_state_menu, null);

		TextView tvDelete = (TextView) view.findViewById(R.id.tvDelete);
		tvDelete.setClickable(true);
		tvDelete.setFocusable(true);
		tvDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mIsPhotoViewSelected) {
					if (photoInfoAdapter.getSelectedNum() <= 0) {
						mPopupMenu.dismiss();
						return;
					}
				} else {
					videoInfoAdapter.getSelectedNum();
					if (videoInfoAdapter.getSelectedNum() <= 0) {
						mPopupMenu.dismiss();
						return;
					}
				}

				new AlertDialog.Builder(PhotoAndVideoViewActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getText(R.string.tips_warning))
						.setMessage(getText(R.string.tips_delete_confirm))
						.setPositiveButton(getText(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showProgress();

										new Thread(new Runnable() {
											@Override
											public void run() {
												if (mIsPhotoViewSelected) {
													photoInfoAdapter.deleteSelect();
													photoInfoAdapter.getMediaFileInfoList();
												} else {
													videoInfoAdapter.deleteSelect();
													videoInfoAdapter.getMediaFileInfoList();
												}

												Bundle data = new Bundle();
												Message msg = handler.obtainMessage();
												msg.what = MESSAGE_DELETE_FILE_OK;
												msg.setData(data);
												handler.sendMessage(msg);
											}
										}).start();
									}
								})
						.setNegativeButton(getText(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();

				// The confirm dialog is its own window, so closing the menu right after showing it
				// leaves the dialog up.
				mPopupMenu.dismiss();
			}
		});

		TextView tvSelectAll = (TextView) view.findViewById(R.id.tvSelectAll);
		tvSelectAll.setClickable(true);
		tvSelectAll.setFocusable(true);
		tvSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mIsPhotoViewSelected)
					setSelectAllStat(photoInfoAdapter, true);
				else
					setSelectAllStat(videoInfoAdapter, true);

				mPopupMenu.dismiss();
			}
		});

		TextView tvCancelSelect = (TextView) view.findViewById(R.id.tvCancelSelect);
		tvCancelSelect.setClickable(true);
		tvCancelSelect.setFocusable(true);
		tvCancelSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mIsPhotoViewSelected)
					setSelectAllStat(photoInfoAdapter, false);
				else
					setSelectAllStat(videoInfoAdapter, false);

				mPopupMenu.dismiss();
			}
		});

		TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
		tvCancel.setClickable(true);
		tvCancel.setFocusable(true);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopupMenu.dismiss();
			}
		});

		mPopupMenu = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Giving the popup a background, here fully transparent, lets outside touches dismiss it.
		mPopupMenu.setBackgroundDrawable(new ColorDrawable(0));
		mPopupMenu.setTouchable(true);
		mPopupMenu.setOutsideTouchable(true);
		mPopupMenu.setFocusable(true);
		mPopupMenu.showAtLocation(findViewById(R.id.video_photo_view), Gravity.BOTTOM, 0, 0);
		// Undoes the dimming applied below, whichever way the menu closes.
		mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.5f;
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("");

		if (isSelectedStatus) {
		} else {
		}

		return false;
	}

	/**
	 * Returns the text between the last "/" and the last dot, e.g. "/x/ab.jpg" gives "ab". With no
	 * slash, no dot, or the dot before the slash, as in "/x.d/file", it returns null.
	 */
	private String getFileName(String pathandname) {
		int start = pathandname.lastIndexOf("/");
		int end = pathandname.lastIndexOf(".");
		if (start >= 0 && end >= 0 && end > start) {
			return pathandname.substring(start + 1, end);
		} else {
			return null;
		}
	}

	public static boolean isImageFile(String fileName) {
		int dotIndex = fileName.lastIndexOf(".");
		if (dotIndex < 0)
			return false;

		String extensionName = fileName.substring(dotIndex + 1);
		if (extensionName == null)
			return false;

		for (String ext : imageFormatSet) {
			if (extensionName.equalsIgnoreCase(ext))
				return true;
		}

		return false;
	}

	public static boolean isVideoFile(String fileName) {
		int dotIndex = fileName.lastIndexOf(".");
		if (dotIndex < 0)
			return false;

		String extensionName = fileName.substring(dotIndex + 1);
		if (extensionName == null)
			return false;

		for (String ext : videoFormatSet) {
			if (extensionName.equalsIgnoreCase(ext))
				return true;
		}

		return false;
	}

	/**
	 * Decodes at a quarter of each side, so a 1280x720 snapshot becomes about 320x180, a sixteenth
	 * of the pixels. On decode failure it logs and returns null, which leaves the cell without an
	 * image.
	 */
	private Bitmap getImgThumbnail(String fileName) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 4; // width：1/inSampleSize, height：1/inSampleSize .
		Bitmap bmp = BitmapFactory.decodeFile(fileName, opts);
		if (bmp == null)
			log_err("BitmapFactory.decodeFile fail:" + fileName);
		return bmp;
	}

	/**
	 * Decodes the file's bytes directly as an image stream; kind and maxPixels do not affect the
	 * result.
	 */
	private Bitmap getVideoThumbnail(String videoFileName, int kind, int maxPixels) {
		FileInputStream videoInputStream = null;
		try {
			videoInputStream = new FileInputStream(videoFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return BitmapFactory.decodeStream(videoInputStream);
	}

	/**
	 * One grid entry: the media path, its decoded thumbnail and a selection flag. The two-argument
	 * constructor always starts unselected, which is why every rebuild clears selections.
	 */
	class MediaFileInfo {
		private String path;
		private Bitmap thumbnail;
		private boolean isSelected;

		public MediaFileInfo() {
		};

		public MediaFileInfo(String path, Bitmap thumbnail) {
			this.path = path;
			this.thumbnail = thumbnail;
			this.isSelected = false;
		}

		public boolean getSelectStat() {
			return isSelected;
		}

		public void setSelectStat(boolean stat) {
			isSelected = stat;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public Bitmap getThumbnail() {
			return thumbnail;
		}

		public void setThumbnail(Bitmap thumbnail) {
			this.thumbnail = thumbnail;
		}
	}

	/**
	 * Holds a cell's child views in the cell's tag so recycled cells skip findViewById.
	 */
	class ViewHolder {
		public TextView title;
		public ImageView image;
		public CheckBox selectStat;
	}

	/**
	 * Chooses which rows an adapter loads: 0 reads is_video=0 rows, 1 reads is_video=1 rows.
	 */
	public static final int MEDIA_TYPE_PHOTO = 0;
	public static final int MEDIA_TYPE_VIDEO = 1;

	/**
	 * Backs one grid. mediaFileInfoList is replaced whole on the UI thread after each rebuild;
	 * selection state lives on its items.
	 */
	class MediaFileInfoAdapter extends BaseAdapter {
		private int mediaType = MEDIA_TYPE_PHOTO;
		public List<MediaFileInfo> mediaFileInfoList = new ArrayList<MediaFileInfo>();
		private LayoutInflater inflater;

		public MediaFileInfoAdapter(Context context, int mediaType) {
			this.inflater = LayoutInflater.from(context);
			this.mediaType = mediaType;
		}

		/**
		 * Swaps the extension for ".mov", e.g. "a.jpg" gives "a.mov" when that file exists, else
		 * null. A name with no dot makes substring throw.
		 */
		String getVideoFileName(String imageFileName) {
			String temp = imageFileName.substring(0, imageFileName.lastIndexOf("."));
			temp = temp + ".mov";
			if (new File(temp).exists()) {
				return temp;
			}

			return null;
		}

		/**
		 * Rebuilds the list from scratch and runs on a worker thread from getList and the delete
		 * flow. The new list replaces the one the grid shows on the UI thread, where the grid is
		 * notified at once.
		 */
		public void getMediaFileInfoList() {
			final List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();

			// Newest rows first, ordered by descending _id. A row whose file no longer exists is
			// removed from the table and left out of the list.
			if (mediaType == MEDIA_TYPE_PHOTO) {
				DatabaseManager dm = new DatabaseManager(PhotoAndVideoViewActivity.this);
				SQLiteDatabase db = dm.getReadableDatabase();
				Cursor cursor = db.query(DatabaseManager.TABLE_SNAPSHOT, new String[] { "file_path", "time_stamp" },
						"dev_uid = ? AND is_video=0", new String[] { mDevUID }, null, null, "_id DESC");
				while (cursor.moveToNext()) {
					String filePath = cursor.getString(0);
					File file = new File(filePath);

					if (file.exists()) {
						MediaFileInfo info = new MediaFileInfo(filePath, getImgThumbnail(filePath));
						list.add(info);
					} else {
						dm.removeSnapshotByFile(filePath);
					}
				}
				cursor.close();
				db.close();
			} else if (mediaType == MEDIA_TYPE_VIDEO) {
				DatabaseManager dm = new DatabaseManager(PhotoAndVideoViewActivity.this);
				SQLiteDatabase db = dm.getReadableDatabase();
				Cursor cursor = db.query(DatabaseManager.TABLE_SNAPSHOT, new String[] { "file_path", "time_stamp" },
						"dev_uid = ? AND is_video=1", new String[] { mDevUID }, null, null, "_id DESC");
				while (cursor.moveToNext()) {
					String filePath = cursor.getString(0);
					// A recording needs a sidecar thumbnail at its path plus ".jpg", e.g.
					// "clip.mp4" pairs with "clip.mp4.jpg".
					String imgPath = filePath + ".jpg";
					File file = new File(filePath);
					File file_thumb = new File(imgPath);
					if (file.exists() && file_thumb.exists()) {
						MediaFileInfo info = new MediaFileInfo(filePath, getImgThumbnail(imgPath));
						list.add(info);
					} else {
						// If either file of the pair is missing, the row is removed and whichever
						// file survives is deleted too.
						dm.removeSnapshotByFile(filePath);

						if (file.exists())
							file.delete();
						if (file_thumb.exists())
							file_thumb.delete();
					}
				}
				cursor.close();
				db.close();
			}
			// The swap runs on the UI thread so the grid never sees the list change while drawing.
			handler.post(new Runnable() {
				@Override
				public void run() {
					mediaFileInfoList = list;
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			// Guards a null list so the grid then shows no cells.
			return (mediaFileInfoList != null) ? mediaFileInfoList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mediaFileInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as id; ids are not stable across rebuilds.
			return position;
		}

		// 获取选择的项目
		public int getSelectedNum() {
			int selectedNum = 0;

			if (mediaFileInfoList != null) {
				for (MediaFileInfo info : mediaFileInfoList) {
					if (info != null && info.getSelectStat()) {
						selectedNum++;
					}
				}
			}

			return selectedNum;
		}

		// 全选与反全选
		private void setSelectAllStat(boolean stat) {
			if (mediaFileInfoList != null) {
				for (MediaFileInfo info : mediaFileInfoList) {
					if (info != null) {
						info.setSelectStat(stat);
					}
				}
			}
		}

		// 删除
		private void deleteSelect() {
			// Removes the row, the file and, for videos, the ".jpg" sidecar of each selected item,
			// but leaves mediaFileInfoList unchanged; callers rebuild it afterwards.
			if (mediaFileInfoList != null) {
				for (MediaFileInfo info : mediaFileInfoList) {
					if (info != null && info.getSelectStat()) {
						DatabaseManager dm = new DatabaseManager(PhotoAndVideoViewActivity.this);
						dm.removeSnapshotByFile(info.getPath());

						File file = new File(info.getPath());

						if (file.exists())
							file.delete();

						if (mediaType == MEDIA_TYPE_VIDEO) {
							File thumbFile = new File(info.getPath() + ".jpg");
							if (thumbFile.exists())
								thumbFile.delete();
						}
					}
				}
			}
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.picture_item, null);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.selectStat = (CheckBox) convertView.findViewById(R.id.selectStat);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Checkboxes appear only in selection mode; their checked state is refreshed from the
			// item each time the cell is bound.
			if (isSelectedStatus) {
				holder.selectStat.setVisibility(View.VISIBLE);
				holder.selectStat.setChecked(mediaFileInfoList.get(pos).getSelectStat());
			} else {
				holder.selectStat.setVisibility(View.GONE);
			}

			// Re-bound on every call because a recycled cell may now show a different position.
			// The label is updated directly, since the checkbox already shows its own new state
			// and no redraw is needed.
			holder.selectStat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkbox = (CheckBox) v;
					mediaFileInfoList.get(pos).setSelectStat(checkbox.isChecked());
					selectedNum.setText("(" + getSelectedNum() + ")");
				}
			});

			// A path that getFileName cannot split gives a null title.
			holder.title.setText(getFileName(mediaFileInfoList.get(pos).getPath()));
			// A null thumbnail clears the image, so a recycled cell never keeps another item's
			// picture.
			holder.image.setImageBitmap(mediaFileInfoList.get(pos).getThumbnail());

			return convertView;
		}
	}
}

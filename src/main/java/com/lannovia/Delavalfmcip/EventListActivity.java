/*
 * Lists the stored notification events of one device, newest first, and lets the user block or
 * resume that device's push events, mark one event as read, delete one event, or delete all of
 * them. The device UID comes from the launching intent and is matched against
 * MainActivity.CameraList to find its Camera. Every action writes to the database through
 * DatabaseManager, then changes mEventList in memory and calls notifyDataSetChanged. The adapter
 * reads mEventList directly, so that call is what redraws the list. onCreate must build the
 * adapter before QueryDBEvents runs, because the query notifies the adapter for each row.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

import java.util.ArrayList;

public class EventListActivity extends Activity {
    private String mDevUID;
    private String mDevNickName;
    private Camera mCamera = null;
    private Button btnOnOff;
    private Button btnDelete;
    private Button btnBack;
    private Toast mToast   = null;
    private ListView eventListView;
    private EventListAdapter adapter;
    /**
     * Backs the list view, in the order loaded from the database; the dialog handlers add to it
     * and remove from it directly.
     */
    ArrayList<NtfEvent> mEventList = new ArrayList<NtfEvent>();
    /**
     * Number of rows read by the last QueryDBEvents call.
     */
    Integer mEventCnt = 0;
    /**
     * The event whose dialog was opened last; the dialog buttons read this field, so it must still
     * hold the tapped event when they run.
     */
    NtfEvent selectedEvent;

    /**
     * A push mask of true means events are blocked, so the button shows the opposite action:
     * Resume while blocked, Block otherwise.
     */
    private View.OnClickListener btnOnOffOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no camera matched in onCreate, the button does nothing.
            if(mCamera == null)
                return;

            int textId;
            if(mCamera.getPushMask()) {
                textId = R.string.tips_resume_events;
            } else {
                textId = R.string.tips_block_events;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage(textId)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The mask is read again when OK is pressed, not when the dialog
                            // opened. Example: mask true gives the resume message; OK then stores
                            // 0, sets the flag to false, shows Block and registers the device
                            // again.
                            if(mCamera.getPushMask()) {
                                DatabaseManager databaseManager;
                                databaseManager = new DatabaseManager(EventListActivity.this);

                                // The database value and the camera flag are changed together so
                                // the label stays right the next time the screen opens.
                                databaseManager.updatePushMaskByUID(mDevUID, 0);
                                mCamera.setPushMask(false);
                                btnOnOff.setText(R.string.block);
                                // Registration runs on its own thread so the UI thread does not
                                // wait for it.
                                new Thread(new Runnable() {
                                    public void run() {
                                        mCamera.RegisterDevice(mDevUID);
                                    }
                                }).start();
                            }
                            else {
                                DatabaseManager databaseManager;
                                databaseManager = new DatabaseManager(EventListActivity.this);

                                databaseManager.updatePushMaskByUID(mDevUID, 1);
                                mCamera.setPushMask(true);
                                btnOnOff.setText(R.string.resume);
                                new Thread(new Runnable() {
                                    public void run() {
                                        mCamera.UnRegisterDevice(mDevUID);
                                    }
                                }).start();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        }
    };

    /**
     * Clears every stored event for this UID, then empties the list in memory to match.
     */
    private View.OnClickListener btnDeleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(EventListActivity.this);
            builder.setMessage(getText(R.string.tips_delete_all_events))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DatabaseManager databaseManager = new DatabaseManager(EventListActivity.this);
                            databaseManager.removeAllEvents(mDevUID);
                            mEventList.clear();
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        }
    };

    private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            quit();
        }
    };

    private AdapterView.OnItemClickListener EventListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only positions inside the list open a dialog.
            if(position < mEventList.size()) {
                selectedEvent = mEventList.get(position);
                String fullDesc="";

                AlertDialog.Builder builder = new AlertDialog.Builder(EventListActivity.this);

                // Type 0 uses the offline text and type 1 the motion text with an empty third
                // argument; any other type uses the info text, which is the only one that includes
                // the stored message.
                if(selectedEvent.ntfType == 0) {
                    fullDesc = String.format(getText(R.string.evt_offline_full_desc).toString(), selectedEvent.ntfUID, selectedEvent.ntfTStamp);
                } else if(selectedEvent.ntfType == 1) {
                    fullDesc = String.format(getText(R.string.evt_motion_full_desc).toString(), selectedEvent.ntfUID, selectedEvent.ntfTStamp, "");
                } else {
                    fullDesc = String.format(getText(R.string.evt_info_full_desc).toString(), selectedEvent.ntfUID, selectedEvent.ntfTStamp, selectedEvent.ntfMsg);
                }

                builder.setMessage(fullDesc)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                DatabaseManager databaseManager = new DatabaseManager(EventListActivity.this);
                                // UID, timestamp and message together pick the row to mark as
                                // read; ntfIsNew is then set to 0, which turns the timestamp black
                                // on redraw.
                                databaseManager.updateSingleEvent(selectedEvent.ntfUID, selectedEvent.ntfTStamp, selectedEvent.ntfMsg);

                                selectedEvent.ntfIsNew = 0;
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                DatabaseManager databaseManager = new DatabaseManager(EventListActivity.this);
                                databaseManager.removeSingleEvent(selectedEvent.ntfUID, selectedEvent.ntfTStamp, selectedEvent.ntfMsg);

                                // remove(Object) matches by equals, which NtfEvent does not
                                // override, so it removes this exact object.
                                mEventList.remove(selectedEvent);
                                adapter.notifyDataSetChanged();
                            }
                        });
                builder.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();
        // The extras must hold dev_uid, because mDevUID is dereferenced below and in
        // QueryDBEvents.
        mDevUID = bundle.getString("dev_uid");
        mDevNickName = bundle.getString("dev_nickname");
        this.setTitle(mDevNickName+"("+mDevUID+")");

        setContentView(R.layout.event_list);

        btnOnOff = ((Button)findViewById(R.id.btnOnOff));
        btnDelete = ((Button)findViewById(R.id.btnDelete));
        btnBack = ((Button)findViewById(R.id.btnBack));
        btnOnOff.setOnClickListener(btnOnOffOnClickListener);
        btnDelete.setOnClickListener(btnDeleteOnClickListener);
        btnBack.setOnClickListener(btnBackOnClickListener);

        // The UID match ignores case and the first match wins; mCamera stays null if nothing
        // matches.
        for (Camera camera : MainActivity.CameraList) {
            String dev_uid = camera.getUID();
            if (mDevUID.equalsIgnoreCase(dev_uid)) {
                mCamera = camera;
                break;
            }
        }

        eventListView = (ListView) findViewById(R.id.lstEventList);
        // The adapter has to exist before QueryDBEvents, which calls notifyDataSetChanged on it.
        adapter = new EventListAdapter(this);
        eventListView.setAdapter(adapter);
        eventListView.setOnItemClickListener(EventListViewOnItemClickListener);

        QueryDBEvents(mDevUID);

        // Without a matched camera the button keeps the label set in the layout.
        if(mCamera != null)
        {
            if(mCamera.getPushMask()) {
                btnOnOff.setText(R.string.resume);
            }
            else {
                btnOnOff.setText(R.string.block);
            }
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        quit();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back sets RESULT_OK and finishes, then still passes the key on to the default handling.
        if( keyCode == KeyEvent.KEYCODE_BACK)
        {
            quit();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reuses a single Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private void toastMsg(CharSequence msg)
    {
        if(mToast != null)
            mToast.setText(msg);
        else
            mToast = Toast.makeText(EventListActivity.this, msg, Toast.LENGTH_SHORT);

        mToast.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The result is always RESULT_OK with an empty intent, whatever the user did here.
     */
    private void quit() {
        Intent result = new Intent();
        setResult(RESULT_OK, result);
        this.finish();
    }

    private void QueryDBEvents(String uid) {
        // An empty UID loads nothing and leaves mEventCnt unchanged.
        if(uid.isEmpty()){
            return;
        }

        int cnt = 0;
        SQLiteDatabase db = new DatabaseManager(EventListActivity.this).getReadableDatabase();
        // The column order here fixes the cursor indices 0 to 4 read below; rows come sorted by
        // timestamp, highest first.
        Cursor cursor=db.query("event",new String[]{"dev_uid","timestamp","msg","ntftype","isnew"},"dev_uid = ?",new String[]{uid},null,null,"timestamp DESC");
        while(cursor.moveToNext()){
            String dev_uid=cursor.getString(0);
            String ts=cursor.getString(1);
            String msg=cursor.getString(2);
            int ntftype=cursor.getInt(3);
            int isnew=cursor.getInt(4);
            NtfEvent newEvent = new NtfEvent(ntftype, isnew, ts, msg, dev_uid);
            mEventList.add(newEvent);
            adapter.notifyDataSetChanged();
            cnt++;
        }
        mEventCnt = cnt;
        cursor.close();
        db.close();
    }


    /**
     * Shows mEventList as rows of timestamp and event type.
     */
    private class EventListAdapter extends BaseAdapter{

        private LayoutInflater mInflater;

        public EventListAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return EventListActivity.this.mEventList.size();
        }

        public Object getItem(int i) {
            return EventListActivity.this.mEventList.get(i);
        }

        public long getItemId(int position) {
            // The id is just the position, so it is only valid until the list changes.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            String typeStr = "";
            NtfEvent ntf = EventListActivity.this.mEventList.get(position);
            if(ntf == null)
                return null;

            // Type codes map to labels the same way as in the detail dialog: 0 offline, 1 motion,
            // anything else information.
            if(ntf.ntfType == 0) {
                typeStr = getText(R.string.evttype_offline).toString();
            }
            else if(ntf.ntfType == 1){
                typeStr = getText(R.string.evttype_motion_detection).toString();
            }
            else{
                typeStr = getText(R.string.evttype_information).toString();
            }

            ViewHolder holder;
            // Inflated rows keep their TextViews in a ViewHolder tag, so a recycled row skips
            // findViewById.
            if(convertView == null){

                convertView = mInflater.inflate(R.layout.event_view, null);
                holder = new ViewHolder();
                holder.ts = (TextView)convertView.findViewById(R.id.timestamp);
                holder.msg = (TextView)convertView.findViewById(R.id.message);

                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder)convertView.getTag();
            }

            if(holder != null){
                holder.ts.setText(ntf.ntfTStamp);
                // Any ntfIsNew above 0 counts as unread and is shown in red.
                if(ntf.ntfIsNew > 0){
                    holder.ts.setTextColor(Color.RED);
                }
                else{
                    holder.ts.setTextColor(Color.BLACK);
                }
                holder.msg.setText(typeStr);
            }

            return convertView;
        }

        public final class ViewHolder{
            public TextView ts;
            public TextView msg;
        }
    }

    /**
     * One row of the event table: type code, unread flag, timestamp text, message and device UID.
     */
    private class NtfEvent{

        public int ntfType;
        public int ntfIsNew;
        public String ntfTStamp;
        public String ntfMsg;
        public String ntfUID;

        public NtfEvent(int type, int is_new, String tstamp, String msg, String uid){
            this.ntfType = type;
            this.ntfIsNew = is_new;
            this.ntfTStamp = tstamp;
            this.ntfMsg = msg;
            this.ntfUID = uid;
        }
    }
}

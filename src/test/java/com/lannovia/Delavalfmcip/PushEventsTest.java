package com.lannovia.Delavalfmcip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import standin.CameraServer;
import standin.PushServer;

/** Push registration, a pushed alarm polled into the Alarm tab, the event list, the alarm screen, block/resume. */
@RunWith(RobolectricTestRunner.class)
public class PushEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened on the same application context as the app, so rows seeded here are the ones the
     * activities read.
     */
    private final DatabaseManager db = new DatabaseManager(app);

    @After
    public void tearDown() {
        // Disconnects and clears MainActivity's static camera and device lists so one test's
        // cameras do not leak into the next.
        StandIn.reset();
    }

    /** MainActivity with the camera "Door", once its token is registered at the push server. */
    private ActivityController<MainActivity> start(PushServer push) {
        db.addDevice(StandIn.UID, "Door", "admin", StandIn.PWD, 0, 0, 0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The token is read back from the app's own preferences and must also appear in the push
        // server's list for the UID; both must hold, since the preference is written before
        // registration completes.
        StandIn.waitFor("the camera registered with the app's token", 10000,
                () -> !token().isEmpty() && push.tokens(StandIn.UID).contains(token()));
        return c;
    }

    private String token() {
        // An empty string means the app has not stored a token yet.
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("fcm_iid_token", "");
    }

    private String events() {
        // Ascending by timestamp, each row as "timestamp,isnew;", so two events with the second
        // read read "T1,1;T2,0;", and no events give "".
        Cursor c = db.getReadableDatabase().rawQuery("SELECT timestamp,isnew FROM event WHERE dev_uid=? ORDER BY timestamp", new String[] {StandIn.UID});
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            sb.append(c.getString(0)).append(',').append(c.getInt(1)).append(';');
        c.close();
        return sb.toString();
    }

    /** The list laid out as on a phone screen; its row at position. */
    private static View row(ListView list, int position) {
        // A ListView creates child views only after measure and layout, and getChildAt counts
        // visible children, so position matches the adapter position only while the list is
        // scrolled to the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /** The Alarm tab's row of the camera. */
    private static View alarmRow(MainActivity main) {
        main.findViewById(R.id.menuAlarm).performClick();
        // The condition is already true, so this only runs the main looper once to carry out what
        // the tab click posted.
        StandIn.waitFor("the alarm list", 2000, () -> true);
        return row((ListView) main.findViewById(R.id.lstAlarmList), 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps an item of the camera's Alarm-row popup menu. */
    private void alarmMenu(MainActivity main, int item) {
        alarmRow(main).findViewById(R.id.deviceMenu).performClick();
        // The popup menu is found as the application's latest popup window, so it must be the one
        // the row's menu button just opened.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /** The event list, opened from the Alarm tab's popup menu. */
    private EventListActivity eventList(MainActivity main) {
        alarmMenu(main, R.id.menuEventList);
        // Robolectric records the started activity without launching it, so it is built here from
        // the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EventListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
    }

    @Test
    public void theAppsTokenRegistersEveryCamera() throws Exception {
        try (PushServer push = StandIn.push(); CameraServer server = StandIn.camera()) {
            // Added before start(), so MainActivity loads both cameras at setup and registers the
            // one token for each.
            db.addDevice("STANDINCAMERA0000002", "Yard", "admin", "pw", 0, 0, 0);
            start(push);
            StandIn.waitFor("the second camera registered", 10000,
                    () -> push.tokens("STANDINCAMERA0000002").contains(token()));
        }
    }

    @Test
    public void aPushedAlarmIsNotifiedPolledAndCountedOnTheAlarmTab() throws Exception {
        try (PushServer push = StandIn.push(); CameraServer server = StandIn.camera()) {
            ActivityController<MainActivity> c = start(push);
            List<String[]> pushes = new CopyOnWriteArrayList<>();
            // The listener copies each delivery, and message holds the title key, body key and two
            // body arguments, as FirebaseMessagingService.deliver expects them.
            push.setDeliveryListener((token, message) -> pushes.add(new String[] {token, message[0], message[1], message[2], message[3]}));
            server.pushUrl = push.baseUrl();
            assertTrue(server.motion(StandIn.UID));
            // Checked at once, so the camera's motion call has delivered the push before
            // returning.
            assertEquals(1, pushes.size());
            String[] p = pushes.get(0);
            assertTrue(FirebaseMessagingService.deliver(app, p[0], new String[] {p[1], p[2], p[3], p[4]}));
            // Robolectric only records the started service; it is created and run by hand with
            // that intent, which calls onMessageReceived on this thread.
            Intent intent = shadowOf(app).getNextStartedService();
            Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(shadowOf(nm).getNotification(1));
            assertEquals(1, app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("pending_notif", 0));
            // The push alone writes no event row; the row appears only once the app polls the
            // camera.
            assertEquals("", events());
            // a push whose keys this version has no string for is shown with the keys
            assertTrue(FirebaseMessagingService.deliver(app, p[0], new String[] {"evttype_new", "evt_new_full_desc", p[3], p[4]}));
            // Same notification id as before, so this replaces the first notification, and the
            // unknown title key is shown as its own text.
            Robolectric.buildService(MyFirebaseMessagingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
            assertEquals("evttype_new", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle());

            // Pausing and resuming MainActivity makes it poll the camera for events, which the
            // wait below needs.
            c.pause().resume();
            StandIn.waitFor("the event polled", 10000, () -> !events().isEmpty());
            // The stored timestamp is the push's second body argument, and the event starts
            // unread.
            assertEquals(p[4] + ",1;", events());
            // Polling the event in also removes the alarm notification.
            assertNull(shadowOf(nm).getNotification(1));
            View row = alarmRow(c.get());
            // 0xffff0000 is opaque red, the colour the nickname takes while the camera has an
            // unread alarm.
            assertEquals(0xffff0000, ((TextView) row.findViewById(R.id.nickName)).getCurrentTextColor());
            assertEquals("1", text(row, R.id.txtAlarmCnt));
        }
    }

    @Test
    public void theEventListMarksReadDeletesOneAndDeletesAll() throws Exception {
        try (PushServer push = StandIn.push(); CameraServer server = StandIn.camera()) {
            db.addEvent(StandIn.UID, "2024-05-01 10:00:00", "Motion", 1);
            db.addEvent(StandIn.UID, "2024-05-02 11:00:00", "Motion", 1);
            db.addEvent(StandIn.UID, "2024-05-03 12:00:00", "Motion", 1);
            EventListActivity list = eventList(start(push).get());
            ListView lv = list.findViewById(R.id.lstEventList);
            assertEquals(3, lv.getAdapter().getCount());
            // The list shows the newest event first, while events() lists oldest first.
            assertEquals("2024-05-03 12:00:00", text(row(lv, 0), R.id.timestamp));
            assertEquals(Color.RED, ((TextView) row(lv, 0).findViewById(R.id.timestamp)).getCurrentTextColor());

            // Tapping an event opens a dialog; its positive button marks that event read (isnew 0)
            // and turns its row black.
            shadowOf(lv).performItemClick(0);
            StandIn.press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("2024-05-01 10:00:00,1;2024-05-02 11:00:00,1;2024-05-03 12:00:00,0;", events());
            assertEquals(Color.BLACK, ((TextView) row(lv, 0).findViewById(R.id.timestamp)).getCurrentTextColor());
            assertEquals(Color.RED, ((TextView) row(lv, 1).findViewById(R.id.timestamp)).getCurrentTextColor());

            // Row 1 is now the middle event; the negative button deletes it, and the oldest event
            // moves up to row 1.
            shadowOf(lv).performItemClick(1);
            StandIn.press(AlertDialog.BUTTON_NEGATIVE);
            assertEquals("2024-05-01 10:00:00,1;2024-05-03 12:00:00,0;", events());
            assertEquals("2024-05-01 10:00:00", text(row(lv, 1), R.id.timestamp));

            // Deletes every event of the camera after confirmation, leaving the adapter empty.
            list.findViewById(R.id.btnDelete).performClick();
            StandIn.press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("", events());
            assertEquals(0, lv.getAdapter().getCount());
        }
    }

    /** Opens the select-mode menu of the alarm screen and taps its item. */
    private void selectedMenu(AlarmViewActivity view, int item) {
        // Calling onCreateOptionsMenu directly is expected to show the select-mode popup, whose
        // item is then taken from the latest popup window.
        view.onCreateOptionsMenu(new RoboMenu(view));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    @Test
    public void theAlarmScreenDeletesTheSelectedAlarms() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            // The screen looks the camera up by dev_uid in MainActivity's lists, so it must be
            // connected and listed before the activity starts.
            StandIn.connectedCamera();
            db.addEvent(StandIn.UID, "2024-05-01 10:00:00", "Motion", 1);
            db.addEvent(StandIn.UID, "2024-05-02 11:00:00", "Motion", 1);
            db.addEvent(StandIn.UID, "2024-05-03 12:00:00", "Motion", 1);
            AlarmViewActivity view = Robolectric.buildActivity(AlarmViewActivity.class, new Intent(app, AlarmViewActivity.class)
                    .putExtra("dev_uid", StandIn.UID).putExtra("dev_nickname", "Door")).setup().windowFocusChanged(true).get();
            ListView lv = (ListView) view.findViewById(R.id.lstAlarmList);
            StandIn.waitFor("the alarms loaded", 5000, StandIn::progressClosed);
            assertEquals("2024-05-03 12:00:00", text(row(lv, 0), R.id.tvTime));

            view.findViewById(R.id.btnSelect).performClick();
            // Selects only row 0, the newest alarm.
            row(lv, 0).findViewById(R.id.cbSelectStat).performClick();
            selectedMenu(view, R.id.tvDelete);
            // Runs the looper so the confirmation dialog opened by the delete item is showing
            // before its button is pressed.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs a single posted task rather than idling, so the reloaded list the worker posts
            // is not yet drawn.
            shadowOf(Looper.getMainLooper()).runOneTask();
            // a tap on the last row shown (a tap outside closes the progress popup) once the worker
            // has posted the reloaded alarms
            ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
            // Sleeps without running the looper until the queue grows past its size at the start,
            // at most 250 times 20 ms, about 5 s, so the worker's post stays queued for the tap
            // below.
            for (int n = queue.internalGetSize(), i = 0; queue.internalGetSize() == n && i < 250; i++)
                Thread.sleep(20);
            shadowOf(lv).performItemClick(2);
            StandIn.waitFor("the alarm deleted", 5000, StandIn::progressClosed);
            assertEquals("2024-05-01 10:00:00,1;2024-05-02 11:00:00,1;", events());
            assertEquals(2, lv.getAdapter().getCount());
            assertEquals("2024-05-02 11:00:00", text(row(lv, 0), R.id.tvTime));
            // The selection count shown resets to zero after the delete.
            assertEquals("(0)", ((TextView) view.findViewById(R.id.selectedNum)).getText().toString());
        }
    }

    @Test
    public void blockAndResumeFromTheAlarmTabAndTheEventList() throws Exception {
        try (PushServer push = StandIn.push(); CameraServer server = StandIn.camera()) {
            ActivityController<MainActivity> c = start(push);
            MainActivity main = c.get();
            String token = token();

            // In the Alarm-row popup, the edit item followed by the positive button unregisters
            // the camera when registered and registers it again when not.
            alarmMenu(main, R.id.menuEdit);
            StandIn.press(AlertDialog.BUTTON_POSITIVE);
            StandIn.waitFor("the camera unregistered", 10000, () -> push.tokens(StandIn.UID).isEmpty());
            assertEquals("OFF", text(alarmRow(main), R.id.txtAlarmCnt));
            alarmMenu(main, R.id.menuEdit);
            StandIn.press(AlertDialog.BUTTON_POSITIVE);
            StandIn.waitFor("the camera registered again", 10000, () -> push.tokens(StandIn.UID).contains(token));
            // Registering again reuses the app's one token, and the count shows "0" again in place
            // of "OFF".
            assertEquals("0", text(alarmRow(main), R.id.txtAlarmCnt));

            EventListActivity list = eventList(main);
            list.findViewById(R.id.btnOnOff).performClick();
            StandIn.press(AlertDialog.BUTTON_POSITIVE);
            StandIn.waitFor("the camera unregistered", 10000, () -> push.tokens(StandIn.UID).isEmpty());
            // MainActivity is resumed before its row is read, as when coming back from the event
            // list, so the row reflects the change made there.
            c.pause().resume();
            assertEquals("OFF", text(alarmRow(main), R.id.txtAlarmCnt));
            list.findViewById(R.id.btnOnOff).performClick();
            StandIn.press(AlertDialog.BUTTON_POSITIVE);
            StandIn.waitFor("the camera registered again", 10000, () -> push.tokens(StandIn.UID).contains(token));
            c.pause().resume();
            assertEquals("0", text(alarmRow(main), R.id.txtAlarmCnt));
        }
    }
}

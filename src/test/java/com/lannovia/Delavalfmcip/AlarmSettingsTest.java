/*
 * Drives each alarm settings screen against StandIn's camera server and checks what the camera
 * holds after OK is pressed. Every test opens a screen with open(), which connects a camera for
 * StandIn.UID, gives the activity window focus and waits for its first query. It then changes
 * widgets and calls ok() to wait for the write, or clicks OK directly when the input should be
 * refused. Values are read back per section and key through CameraState.value, and refusals are
 * checked through the latest toast. tearDown resets StandIn after each test, so no camera or popup
 * state carries into the next one.
 */
package com.lannovia.Delavalfmcip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.CameraServer;
import standin.CameraState;

/** The alarm settings screens read the stand-in camera and write a changed value back on OK. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {
    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so StandIn's shared state is reset before
        // the next test opens a screen.
        StandIn.reset();
    }

    /** Opens the screen as CfgAlarmSettingActivity does and waits until the first query is done. */
    private static <T extends Activity> T open(Class<T> screen) {
        // The intent carries only the UID, so a connected Camera for StandIn.UID has to exist
        // before the activity is built.
        StandIn.connectedCamera();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("dev_uid", StandIn.UID);
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        // setup() does not give the window focus, and the screens start their first camera query
        // on focus gain, so without this call idle() could return before anything was read.
        c.windowFocusChanged(true);
        idle();
        return c.get();
    }

    /** Waits until the progress popup of the screen's worker is gone. */
    private static void idle() {
        // Gives up after 15000 ms if StandIn.progressClosed never turns true.
        StandIn.waitFor("the progress popup to close", 15000, StandIn::progressClosed);
    }

    /** Presses OK and waits until the worker, reconnect included, is done. */
    private static void ok(Activity a) {
        a.findViewById(R.id.btnOK).performClick();
        idle();
    }

    /**
     * Asserts the spinner is enabled before a test changes it, so a screen that left it disabled
     * fails here instead of silently sending nothing.
     */
    private static Spinner spinner(Activity a, int id) {
        Spinner s = a.findViewById(id);
        assertTrue(s.isEnabled());
        return s;
    }

    /**
     * Unlike spinner(), this does no check and returns the field as found.
     */
    private static EditText edit(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Only the on/off spinner changes, so RIGHT and BOTTOM must still be 639 and 479 after the
     * set, showing that the window bounds go back to the camera unchanged.
     */
    @Test
    public void motionOnOffAloneReachesTheCamera() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            CameraState cam = server.camera(StandIn.UID);
            Activity a = open(CfgMotionWinSettingActivity.class);
            Spinner on = spinner(a, R.id.spinMotionWinOn);
            // Position 1 is the value read from the camera. Choosing 0 must arrive as ENABLE "0".
            assertEquals(1, on.getSelectedItemPosition());
            on.setSelection(0);
            ok(a);
            assertEquals("0", cam.value("Motion1", "ENABLE"));
            assertEquals("639", cam.value("Motion1", "RIGHT"));
            assertEquals("479", cam.value("Motion1", "BOTTOM"));
        }
    }

    /** Two fingers on a line at y 100, at x1 and x2. */
    private static MotionEvent pinch(int action, float x1, float x2) {
        // The first pointer keeps the default id 0 and the second gets id 1, so the mask sees two
        // distinct fingers.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        coords[0].x = x1;
        coords[1].x = x2;
        coords[0].y = coords[1].y = 100;
        // The arguments are down time 0, event time 0, the action, 2 pointers, the properties and
        // coordinates, then zero meta and button state, precision 1 on both axes, and zero device,
        // edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Fingers pinched from 200 px to 140 px apart shrink the mask by 60/3 px, however often the held fingers are reported. */
    @Test
    public void motionMaskPinchedAndHeldShrinksOnce() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            Activity a = open(CfgMotionWinSettingActivity.class);
            View mask = a.findViewById(R.id.maskView);
            int width = mask.getWidth();
            // The second finger goes down with pointer index 1 shifted into the action, at x 50
            // and 250, so the fingers are 200 px apart.
            mask.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 250));
            // The same 80 and 220 position, 140 px apart, is reported three times, 50 ms apart.
            // Only the first report changes the distance, so the repeats must not shrink the mask
            // again.
            for (int i = 0; i < 3; i++) {
                mask.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 80, 220));
                Thread.sleep(50);
            }
            // 200 minus 140 is 60, and 60 divided by 3 is 20, so the width is expected to be
            // exactly 20 less than before.
            assertEquals(width - 20, mask.getWidth());
        }
    }

    @Test
    public void voiceDetectionOnAndSensitivityReachTheCamera() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            CameraState cam = server.camera(StandIn.UID);
            Activity a = open(CfgVoiceDetectionSettingActivity.class);
            SeekBar bar = a.findViewById(R.id.sbSensitivity);
            // The sensitivity read from the camera shows as progress 5.
            assertEquals(5, bar.getProgress());
            spinner(a, R.id.spinVoiceDetectionOn).setSelection(1);
            bar.setProgress(7);
            ok(a);
            assertEquals("1", cam.value("Vad", "ENABLE"));
            // Progress 7 is expected to reach the camera as THRESHOLD "30".
            assertEquals("30", cam.value("Vad", "THRESHOLD"));
        }
    }

    @Test
    public void globalTaskSwitchAndMotionLengthClampedTo10ReachTheCamera() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            CameraState cam = server.camera(StandIn.UID);
            Activity a = open(CfgAlarmGlobalSettingActivity.class);
            EditText len = edit(a, R.id.edtMinMotionLen);
            // "3" is the motion length read from the camera.
            assertEquals("3", len.getText().toString());
            spinner(a, R.id.spinGlobalTaskOn).setSelection(1);
            // 15 is above the limit of 10. The screen is expected both to send 10 and to write 10
            // back into the field.
            len.setText("15");
            ok(a);
            assertEquals("1", cam.value("GlobalOnOff", "TASK"));
            assertEquals("10", cam.value("GlobalOnOff", "ALARMDELAYTIME"));
            assertEquals("10", len.getText().toString());
        }
    }

    @Test
    public void alarmRecordingOnAndPostRecordingReachTheCamera() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            CameraState cam = server.camera(StandIn.UID);
            Activity a = open(CfgAlarmRecordSettingActivity.class);
            EditText post = edit(a, R.id.edtPostRecording);
            // "10" is the post-recording value read from the camera.
            assertEquals("10", post.getText().toString());
            spinner(a, R.id.spinAlarmRecording).setSelection(1);
            post.setText("20");
            ok(a);
            assertEquals("1", cam.value("StorageAlarmRecord", "ENABLE"));
            assertEquals("20", cam.value("StorageAlarmRecord", "DURATION"));
        }
    }

    @Test
    public void alarmRecordingSplitNotANumberIsRefusedThenTheCorrectedOneIsSent() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            CameraState cam = server.camera(StandIn.UID);
            Activity a = open(CfgAlarmRecordSettingActivity.class);
            EditText split = edit(a, R.id.edtFileSplit);
            // An empty split field is not a number and is refused with the shared toast. A second
            // OK with "30" must then get through.
            split.setText("");
            ok(a);
            assertEquals("Post-recording or file split invalid!", ShadowToast.getTextOfLatestToast());
            split.setText("30");
            ok(a);
            assertEquals("30", cam.value("StorageAlarmRecord", "SPLITDURATION"));
        }
    }

    @Test
    public void alarmSnapshotDurationReachesTheCamera() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            CameraState cam = server.camera(StandIn.UID);
            Activity a = open(CfgAlarmSnapshotSettingActivity.class);
            EditText duration = edit(a, R.id.edtSnapshotDuration);
            assertEquals("5", duration.getText().toString());
            duration.setText("12");
            ok(a);
            assertEquals("12", cam.value("StorageAlarmSnapshot", "DURATION"));
        }
    }

    @Test
    public void alarmSnapshotOutOfRangeOrNotANumberIsRefusedWithAToastAndNothingSent() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            CameraState cam = server.camera(StandIn.UID);
            Activity a = open(CfgAlarmSnapshotSettingActivity.class);
            EditText duration = edit(a, R.id.edtSnapshotDuration);
            EditText interval = edit(a, R.id.edtSnapshotInterval);
            duration.setText("21");
            // OK is clicked directly instead of through ok(), because a refused value opens no
            // progress popup to wait for.
            a.findViewById(R.id.btnOK).performClick();
            // 21 is one above the allowed 1 to 20 range.
            assertEquals(a.getString(R.string.txtSnapshotDuration) + " invalid! (1-20)", ShadowToast.getTextOfLatestToast());
            duration.setText("20");
            // Duration is put back to its upper bound 20, so only the interval, one above 86400,
            // can be refused.
            interval.setText("86401");
            a.findViewById(R.id.btnOK).performClick();
            assertEquals(a.getString(R.string.txtSnapshotInterval) + " invalid! (0-86400)", ShadowToast.getTextOfLatestToast());
            // The interval still holds 86401, yet the toast names the duration, so the duration is
            // checked before the interval.
            duration.setText("x");
            a.findViewById(R.id.btnOK).performClick();
            assertEquals(a.getString(R.string.txtSnapshotDuration) + " invalid! (1-20)", ShadowToast.getTextOfLatestToast());
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
            // After three refusals the camera still holds the duration it started with.
            assertEquals("5", cam.value("StorageAlarmSnapshot", "DURATION"));
        }
    }

    @Test
    public void alarmEmailSubjectWithASpaceArrivesAsASpace() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            CameraState cam = server.camera(StandIn.UID);
            Activity a = open(CfgAlarmEmailSettingActivity.class);
            EditText subject = edit(a, R.id.edtSubject);
            // "Alarm" is the subject read from the camera.
            assertEquals("Alarm", subject.getText().toString());
            subject.setText("front door");
            edit(a, R.id.edtMessage).setText("someone is there");
            ok(a);
            // A subject with a space must reach the camera with the space kept, not changed in
            // transit.
            assertEquals("front door", cam.value("EmailAlarmSending", "SUBJECT"));
            assertEquals("someone is there", cam.value("EmailAlarmSending", "MESSAGE"));
        }
    }

    @Test
    public void alarmEmailPortNotANumberIsRefusedThenTheCorrectedOneIsSent() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            CameraState cam = server.camera(StandIn.UID);
            Activity a = open(CfgAlarmEmailSettingActivity.class);
            EditText port = edit(a, R.id.edtPort);
            port.setText("x");
            ok(a);
            // This toast covers both the interval and the port, so the message alone does not tell
            // which field failed.
            assertEquals("Interval or port invalid!", ShadowToast.getTextOfLatestToast());
            port.setText("587");
            ok(a);
            assertEquals("587", cam.value("EmailAlarmSending", "PORT"));
        }
    }

    @Test
    public void externalInputOnAndOutputActiveReachTheCamera() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            CameraState cam = server.camera(StandIn.UID);
            Activity a = open(CfgExternalIOSettingActivity.class);
            spinner(a, R.id.spinDigitalInOn).setSelection(1);
            spinner(a, R.id.spinDigitalOutActive).setSelection(0);
            ok(a);
            // Spinner position 1 is expected to arrive as INPUT "1" and position 0 as OUTPUTACTIVE
            // "0".
            assertEquals("1", cam.value("DigitalIo", "INPUT"));
            assertEquals("0", cam.value("DigitalIo", "OUTPUTACTIVE"));
        }
    }
}

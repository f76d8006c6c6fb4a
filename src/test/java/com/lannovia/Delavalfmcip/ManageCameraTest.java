/*
 * Drives the home screen, and the screens it opens from a camera row, under Robolectric against
 * the CameraServer from StandIn.camera. Each change is checked in three places: the visible texts,
 * the device table read through stored, and the values the server reports. Every test starts from
 * home, which saves one device row for StandIn.UID and waits until the first camera in
 * MainActivity.CameraList is connected. rowMenu then opens that row's popup menu, and next builds
 * whichever screen was started for a result. Results are not passed back by themselves, so tests
 * that need one hand it over with receiveResult.
 */
package com.lannovia.Delavalfmcip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.tutk.IOTC.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraServer;
import standin.CameraState;

/** Managing a camera from the home list: edit, remove, motion switch, about, advanced settings, accounts, misc, SD format. */
@RunWith(RobolectricTestRunner.class)
public class ManageCameraTest {
    /**
     * JUnit runs this after each test, also after a failed assertion, so StandIn.reset happens
     * whatever the outcome.
     */
    @After
    public void tearDown() {
        StandIn.reset();
    }

    @Test
    public void editRenamesTheCameraInTheListAndTheDatabase() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            MainActivity a = home();
            rowMenu(a, R.id.menuEdit);
            // This is peeked rather than taken, because next consumes the same started intent. The
            // copy is kept to hand the edit screen's result back to MainActivity.
            IntentForResult started = shadowOf(a).peekNextStartedActivityForResult();
            EditDeviceActivity edit = next(a, EditDeviceActivity.class);
            ((EditText) edit.findViewById(R.id.edtNickName)).setText("Garage");
            edit.findViewById(R.id.btnOK).performClick();
            // OK must close the edit screen, whose result code and intent are then read from the
            // finished activity.
            assertTrue(edit.isFinishing());
            // Robolectric does not route a finished activity's result to its caller, so it is
            // delivered by hand. Without this step the list would never learn the new name.
            shadowOf(a).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
            StandIn.waitFor("the new name in the list", 5000, () -> StandIn.texts(a).contains("Garage"));
            assertFalse(StandIn.texts(a).contains("Door"));
            // The rename must also reach the device table, not only the adapter.
            assertEquals("Garage", stored("dev_nickname"));
        }
    }

    @Test
    public void removeTakesTheCameraOffTheListTheDatabaseAndTheLine() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            MainActivity a = home();
            // The camera is taken while the list still holds it, so its connection can be checked
            // after the row is gone.
            Camera camera = MainActivity.CameraList.get(0);
            rowMenu(a, R.id.menuRemove);
            StandIn.press(DialogInterface.BUTTON_POSITIVE);
            // stored returns null once no device row has this UID, and the progress popup must
            // also have closed.
            StandIn.waitFor("the row to go", 10000, () -> stored("dev_uid") == null && StandIn.progressClosed());
            assertFalse(StandIn.texts(a).contains("Door"));
            assertFalse(StandIn.texts(a).contains(StandIn.UID));
            // Removing the camera must close its connection, not only drop it from the list.
            assertFalse(camera.isChannelConnected());
            assertEquals(Camera.CONNECTION_STATE_DISCONNECTED, camera.getConnectStat());
        }
    }

    @Test
    public void theMotionSwitchFlipsTheGlobalAlarm() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            MainActivity a = home();
            // The alarm starts on, which decides what the Motion item offers: the tip asserted
            // next is the one for turning it off.
            assertEquals("1", server.camera(StandIn.UID).value("GlobalOnOff", "ALARM"));
            rowMenu(a, R.id.menuMotion);
            assertTrue(StandIn.texts(a).contains(a.getString(R.string.tips_global_alarm_off)));
            StandIn.press(DialogInterface.BUTTON_POSITIVE);
            // Confirming sends the switch to the camera, and the server's GlobalOnOff ALARM value
            // must go from "1" to "0".
            StandIn.waitFor("the alarm off", 10000, () -> "0".equals(server.camera(StandIn.UID).value("GlobalOnOff", "ALARM")) && StandIn.progressClosed());
        }
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            MainActivity a = home();
            a.findViewById(R.id.btnAbout).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
            // The string "1.0" is formatted into txtVersion. The screen's texts serve as the
            // failure message, so a mismatch shows what is on screen.
            assertTrue(StandIn.texts(a), StandIn.texts(a).contains(a.getString(R.string.txtVersion, "1.0")));
        }
    }

    @Test
    public void changingTheAppsOwnAccountPasswordKeepsTheAppWorking() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            MainActivity a = home();
            rowMenu(a, R.id.menuEdit);
            EditDeviceActivity edit = next(a, EditDeviceActivity.class);
            edit.findViewById(R.id.btnAdvanced).performClick();
            // This is peeked for the same reason as in the edit test: next consumes it, and the
            // intent is needed later for receiveResult on the edit screen.
            IntentForResult toHub = shadowOf(edit).peekNextStartedActivityForResult();
            CfgAdvancedSettingActivity hub = next(edit, CfgAdvancedSettingActivity.class);
            hub.findViewById(R.id.panelLoginAccount).performClick();
            CfgAccountSettingActivity accounts = next(hub, CfgAccountSettingActivity.class);
            ListView list = accounts.findViewById(R.id.lstAccounts);
            // The account list fills from the camera asynchronously. It must hold exactly one
            // entry, the admin account that home saved.
            StandIn.waitFor("the account list", 10000, () -> list.getAdapter().getCount() == 1 && StandIn.progressClosed());
            assertEquals("admin", list.getAdapter().getItem(0));
            shadowOf(list).performItemClick(0);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.edtPassword)).setText("n3w");
            // Confirming the dialog changes the password of the very account the app logs in with.
            StandIn.press(DialogInterface.BUTTON_POSITIVE);
            CameraState cam = server.camera(StandIn.UID);
            StandIn.waitFor("the new password everywhere", 15000, () -> "n3w".equals(stored("view_pwd")) && StandIn.progressClosed());
            // On the server, only the new password logs in now.
            assertTrue(cam.login("admin", "n3w"));
            assertFalse(cam.login("admin", StandIn.PWD));
            // The in-memory device entry and the Camera object must carry the new password too,
            // and the channel must stay connected through the change.
            assertEquals("n3w", MainActivity.DeviceList.get(0).View_Password);
            Camera camera = MainActivity.CameraList.get(0);
            assertEquals("n3w", camera.getPwd());
            assertTrue(camera.isChannelConnected());
            // btnAdd being enabled shows that the account list was read again after the change,
            // which needs the new password to log in.
            assertTrue("the list read again with the new password", accounts.findViewById(R.id.btnAdd).isEnabled());
            // back to the list: Back, Back, and OK on the edit screen keep the new password
            accounts.findViewById(R.id.btnBack).performClick();
            hub.findViewById(R.id.btnBack).performClick();
            // The hub's result is delivered by hand, as Robolectric does not pass it back.
            shadowOf(edit).receiveResult(toHub.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
            // OK on the edit screen reconnects the camera. The password it writes must be the new
            // one, not the one the screen loaded before the change.
            edit.findViewById(R.id.btnOK).performClick();
            StandIn.waitFor("the camera back", 10000, camera::isChannelConnected);
            assertEquals("n3w", stored("view_pwd"));
            assertEquals("n3w", camera.getPwd());
        }
    }

    @Test
    public void deviceMiscStoresItsSettingsAndFormatsTheSdCard() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            MainActivity a = home();
            CfgAdvancedSettingActivity hub = advanced(a);
            hub.findViewById(R.id.panelDeviceMisc).performClick();
            CfgDeviceMiscActivity misc = next(hub, CfgDeviceMiscActivity.class);
            Spinner privacy = misc.findViewById(R.id.spinPrivacyMode);
            SeekBar speaker = misc.findViewById(R.id.sbSpeaker);
            StandIn.waitFor("the settings read", 10000, () -> privacy.isEnabled() && speaker.isEnabled() && StandIn.progressClosed());
            // The speaker volume read from the camera starts at progress 5.
            assertEquals(5, speaker.getProgress());
            privacy.setSelection(1);
            speaker.setProgress(8);
            misc.findViewById(R.id.btnOK).performClick();
            CameraState cam = server.camera(StandIn.UID);
            // The privacy choice at position 1 is stored on the camera as ENABLE "1".
            StandIn.waitFor("the settings stored", 20000, () -> StandIn.progressClosed() && "1".equals(cam.value("Privacy", "ENABLE")));
            // Slider progress 8 is stored as VOLUME "80".
            assertEquals("80", cam.value("Speaker", "VOLUME"));
            // The card must hold files beforehand, so that the emptiness checked after formatting
            // shows the format worked.
            assertNotEquals(0, cam.sdFiles().size());
            misc.findViewById(R.id.panelSDFormat).performClick();
            // Right after the tap no alert is shown; the warning appears only once the camera has
            // answered.
            assertNull("the tap waited for the camera", ShadowAlertDialog.getLatestAlertDialog());
            StandIn.waitFor("the format warning", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            StandIn.press(DialogInterface.BUTTON_POSITIVE);
            StandIn.waitFor("the format to finish", 30000, () -> StandIn.progressClosed());
            assertTrue(cam.sdFiles().isEmpty());
            // String.valueOf turns a missing toast into "null", so the check also passes when no
            // toast was shown.
            assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("failed"));
        }
    }

    /** The home screen with the stand-in camera saved as "Door", once it is connected. */
    private static MainActivity home() {
        // The device row must exist before the activity is built, since the camera-list checks
        // that follow depend on it.
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice(StandIn.UID, "Door", "admin", StandIn.PWD, 0, 0, 0);
        // setup() runs create, start, post-create, resume and visible.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor("the camera to connect", 10000, () -> MainActivity.CameraList.get(0).isChannelConnected());
        return a;
    }

    /** Opens the first row's popup menu and taps one of its items. */
    private static void rowMenu(MainActivity a, int item) {
        ListView list = (ListView) a.findViewById(R.id.lstCameraList);
        // The list may not have laid out a row yet. The first child is the one camera that home
        // saved.
        StandIn.waitFor("the row", 5000, () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.deviceMenu).performClick();
        // The popup is found through the application's shadow, which tracks the most recently
        // shown PopupWindow.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(item).performClick();
    }

    /** The screen the activity started for a result, created and focused as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // This removes the started intent from the queue, so a second next for the same start
        // would find nothing.
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        // Every screen opened here must be told which camera to use through the dev_uid extra.
        assertEquals(StandIn.UID, started.intent.getStringExtra("dev_uid"));
        ActivityController<T> c = Robolectric.buildActivity(cls, started.intent).setup();
        // setup() alone reports no window focus, so work a screen does on gaining focus only runs
        // after this call.
        c.windowFocusChanged(true);
        return c.get();
    }

    /** Row menu Edit, then the edit screen's advanced settings. */
    private static CfgAdvancedSettingActivity advanced(MainActivity a) {
        rowMenu(a, R.id.menuEdit);
        EditDeviceActivity edit = next(a, EditDeviceActivity.class);
        edit.findViewById(R.id.btnAdvanced).performClick();
        return next(edit, CfgAdvancedSettingActivity.class);
    }

    private static String stored(String column) {
        // The column name is concatenated into the SQL, so callers pass only fixed column names;
        // the UID is bound as a parameter.
        try (SQLiteDatabase db = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
                Cursor c = db.rawQuery("select " + column + " from device where dev_uid = ?", new String[] {StandIn.UID})) {
            // This returns null when no row for the UID exists, which the removal test relies on.
            // The try-with-resources block closes both the cursor and the database.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

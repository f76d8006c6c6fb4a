/*
 * Exercises the camera's media screens under Robolectric: live video and SD playback, snapshots
 * and clips written to the phone's external storage, the light and music toggles, the listening
 * screen, and the photo and video lists on the camera's SD card. Before each test, connect mounts
 * external storage and gets a connected camera; afterwards, close resets StandIn and shuts the
 * server. Screens are built from intents made by intent, then driven with clicks, key events and
 * touch events. await polls each condition while advancing the main looper, so main-thread work
 * and drawing go on during waits. Results are checked on the server, in the camera's external
 * folder, in the snapshot table and in pixels counted by colours.
 */
package com.lannovia.Delavalfmcip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.Camera;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CameraServer;

/** Live video, snapshots, clips, light and music, listening, and the files on the phone and on the camera's SD card. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * This stream name is given to VideoScreenActivity as the stream_name extra for live video. SD
     * playback instead uses the name that the SD screen puts in its intent.
     */
    private static final String LIVE = "/live/1/h264.sdp";
    /**
     * A new server is created in connect for each test and closed in close.
     */
    private CameraServer server;

    @Before
    public void connect() throws Exception {
        // Marks external storage as mounted, the state checked before writing under
        // Environment.getExternalStorageDirectory, where folder looks for snapshots and clips.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StandIn.camera();
        StandIn.connectedCamera();
    }

    @After
    public void close() {
        StandIn.reset();
        server.close();
    }

    @Test
    public void liveVideoShowsTheCamerasFrames() throws Exception {
        VideoScreenActivity screen = video(LIVE).get();
        View monitor = screen.findViewById(R.id.monitor);
        // At least 3 distinct sampled colours means decoded frames are shown, not a blank or
        // single-colour view.
        await("a picture on the monitor", () -> colours(draw(monitor)) >= 3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panelMonitor).getVisibility());
        // The second argument of streaming is false in the video checks and true in the audio
        // ones.
        assertTrue(server.streaming(StandIn.UID, false));
        assertTrue(colours(StandIn.screenshot(screen, "target/video-screen.png")) >= 3);
        // back quits through the screen's own quit, which finishes with its result once the camera stopped
        back(screen);
        // The quit is not immediate, because the screen first waits for the camera to stop.
        assertFalse(screen.isFinishing());
        await("the quit", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(server.streaming(StandIn.UID, false));
    }

    @Test
    public void aSnapshotIsSavedListedAndDeleted() throws Exception {
        VideoScreenActivity screen = video(LIVE).get();
        await("the video", () -> screen.findViewById(R.id.panelMonitor).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btnSnapshot).performClick();
        assertEquals(screen.getString(R.string.tips_snapshot_ok), ShadowToast.getTextOfLatestToast());
        // Exactly one .jpg must be in the camera's folder, and its first two bytes are checked
        // against the JPEG start marker.
        File[] photos = folder().listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, photos.length);
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        assertTrue("a JPEG", jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);

        Activity local = local(photos[0]);
        // The list title is the file name without its .jpg extension.
        assertEquals(photos[0].getName().replace(".jpg", ""), title(local, R.id.gvPhotoList));
        // back leaves the thumbnails drawable while the window is still up
        Activity closing = local(photos[0]);
        closing.findViewById(R.id.btnBack).performClick();
        // Drawing after Back must not throw, even though the screen is finishing.
        draw(closing.getWindow().getDecorView());
        deleteAll(local);
        assertFalse(photos[0].exists());
        // Deleting must remove this camera's rows in the snapshot table as well as the files.
        assertEquals(0, rows());
    }

    @Test
    public void aClipIsRecordedListedAndDeleted() throws Exception {
        VideoScreenActivity screen = video(LIVE).get();
        await("the video", () -> screen.findViewById(R.id.panelMonitor).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btnRecord).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panelControlRecord).getVisibility());
        screen.findViewById(R.id.btnRecordControl).performClick();
        // The clip records for about 1500 ms. Using await rather than a sleep keeps the looper
        // running while recording.
        long end = System.currentTimeMillis() + 1500;
        await("the clip", () -> System.currentTimeMillis() > end);
        screen.findViewById(R.id.btnRecordControl).performClick();
        // Clips are saved under a .mov name, and their content is then checked as a RIFF AVI file.
        File[] clips = folder().listFiles((d, n) -> n.endsWith(".mov"));
        assertEquals(1, clips.length);
        String avi = new String(Files.readAllBytes(clips[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(avi.startsWith("RIFF") && avi.startsWith("AVI ", 8) && avi.contains("movi"));
        // Splitting on each 00dc chunk whose data starts with the JPEG marker gives one piece more
        // than there are frames, because limit -1 keeps trailing pieces. For example, 3 frames
        // give 4 pieces, so more than 3 pieces means at least 3 frames.
        assertTrue("frames in the clip", avi.split("(?s)00dc.{4}\u00ff\u00d8", -1).length > 3);
        // The time_len column in the snapshot table must be an hh:mm:ss string, such as 00:00:01.
        assertTrue("the clip's length", DatabaseUtils.stringForQuery(new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase(),
                "SELECT time_len FROM snapshot WHERE file_path = ?", new String[] { clips[0].getPath() }).matches("\\d\\d:\\d\\d:\\d\\d"));

        Activity local = local(clips[0]);
        // local opens on the photo tab (default_view photo), so the video tab is chosen by hand.
        local.findViewById(R.id.btnVideo).performClick();
        assertEquals(View.VISIBLE, local.findViewById(R.id.gvVideoList).getVisibility());
        assertEquals(clips[0].getName().replace(".mov", ""), title(local, R.id.gvVideoList));
        deleteAll(local);
        assertFalse(clips[0].exists());
        // The clip's thumbnail, stored at the clip path plus .jpg, must be deleted too.
        assertFalse(new File(clips[0] + ".jpg").exists());
        assertEquals(0, rows());
    }

    @Test
    public void lightAndMusicFollowTheButtons() {
        ActivityController<VideoScreenActivity> c = video(LIVE);
        View music = c.get().findViewById(R.id.btnMusic), light = c.get().findViewById(R.id.btnLight);
        // The background is read before focus. A different object afterwards shows that the
        // camera's answer was drawn.
        Object before = music.getBackground();
        c.windowFocusChanged(true);
        // the screen has asked the camera for its light and music and shown them
        await("the camera's music state", () -> music.getBackground() != before);
        // Each pass clicks once. After the first pass both must be "1" with the on drawables,
        // after the second "0" with the off ones; the camera value and the button image are
        // checked together.
        for (String on : new String[] { "1", "0" }) {
            light.performClick();
            await("light " + on, () -> on.equals(server.camera(StandIn.UID).value("LightStatus", "LIGHT"))
                    && drawn(light) == (on.equals("1") ? R.drawable.light_on : R.drawable.light_off));
            music.performClick();
            await("music " + on, () -> on.equals(server.camera(StandIn.UID).value("Mp3PlayerStatus", "STATUS"))
                    && drawn(music) == (on.equals("1") ? R.drawable.music_on : R.drawable.music_off));
        }
        // a music command the camera refuses ends at once, with its progress popup
        MainActivity.CameraList.get(0).setPwd("changed");
        music.performClick();
        // The progress popup must close within 5000 ms, even though the command failed.
        StandIn.waitFor("the progress closed", 5000, StandIn::progressClosed);
    }

    @Test
    public void theSoundButtonStopsAndStartsListening() {
        AudioActivity screen = audio().get();
        View sound = screen.findViewById(R.id.btnSound);
        // audio() already waited for sound, so the first press must stop it and the second must
        // start it again.
        for (boolean on : new boolean[] { false, true }) {
            touch(sound, MotionEvent.ACTION_DOWN);
            touch(sound, MotionEvent.ACTION_UP);
            await("sound " + on, () -> server.streaming(StandIn.UID, true) == on);
        }
    }

    @Test
    public void theAudioScreenCountsItsTimeAndStopsTheCameraWhenItGoes() {
        ActivityController<AudioActivity> c = audio();
        TextView timer = c.get().findViewById(R.id.timer);
        // The timer shows the time connected as hh:mm:ss.
        await("the time connected", () -> timer.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // back quits through the screen's own quit, which finishes once the camera stopped
        back(c.get());
        assertFalse(c.get().isFinishing());
        await("the quit", () -> c.get().isFinishing() && !server.streaming(StandIn.UID, true));
        // destroyed without a quit, as on rotation, it stops what it started
        audio().pause().stop().destroy();
        await("the camera stopped", () -> !server.streaming(StandIn.UID, true) && !server.streaming(StandIn.UID, false));
    }

    @Test
    public void aBusyCameraNeverHoldsUpTheScreens() throws Exception {
        Camera camera = MainActivity.CameraList.get(0);
        ActivityController<VideoScreenActivity> c = video(LIVE);
        // Holds the camera's command channel for 3000 ms, then fetches the system features on that
        // worker thread.
        busy(camera, 3000, camera.mUrlCfg::cmd_getSysFeature);
        long start = System.currentTimeMillis();
        c.windowFocusChanged(true);
        // Gaining focus must return in under 1500 ms, well before the channel frees at 3000 ms.
        // This shows the main thread does not wait on the channel.
        assertTrue("the video screen waited", System.currentTimeMillis() - start < 1500);
        // The features still arrive once the channel is free.
        await("the camera's features", () -> camera.mUrlCfg.CameraCfg.SysFeature.isValid);

        // an SD photo tapped before the storage parameters are known
        SdPhotoAndVideoViewActivity screen = sd();
        screen.findViewById(R.id.btnPhoto).performClick();
        // Marking the storage parameters unknown makes the tap need them from the camera while the
        // channel is held.
        camera.mUrlCfg.CameraCfg.StorageParams.isValid = false;
        busy(camera, 3000, camera.mUrlCfg::cmd_getStorageParams);
        start = System.currentTimeMillis();
        tap(list(screen, R.id.lstPhotoList), 0);
        assertTrue("the SD screen waited", System.currentTimeMillis() - start < 1500);
        // The photo viewer is still started after the parameters arrive.
        await("the photo opened", () -> shadowOf(screen).peekNextStartedActivity() != null);
    }

    @Test
    public void theSdCardsFilesAreListedAndDeleted() {
        SdPhotoAndVideoViewActivity screen = sd();
        AdapterView<?> videos = list(screen, R.id.lstVideoList);
        // This screen shows the video list first.
        assertEquals(View.VISIBLE, videos.getVisibility());
        assertEquals("20240101_121000.avi", title(screen, R.id.lstVideoList));
        deleteAll(screen);
        await("the clip gone", () -> videos.getAdapter().getCount() == 0);
        assertFalse(server.camera(StandIn.UID).sdFiles().contains("20240101_121000.avi"));

        screen.findViewById(R.id.btnPhoto).performClick();
        AdapterView<?> photos = list(screen, R.id.lstPhotoList);
        // The photo tab lists the two photos that sd waited for.
        assertEquals(2, photos.getAdapter().getCount());
        deleteAll(screen);
        await("the photos gone", () -> photos.getAdapter().getCount() == 0);
        // The one clip and the two photos are all gone from the card.
        assertEquals(0, server.camera(StandIn.UID).sdFiles().size());

        // a UID with no camera of its own closes the screen, whatever camera an earlier one used
        MainActivity.DeviceList.add(new DeviceInfo("STANDINCAMERA0000002", "Gate", "admin", StandIn.PWD, 0, 0, 0, RuntimeEnvironment.getApplication()));
        assertTrue(Robolectric.buildActivity(SdPhotoAndVideoViewActivity.class, intent(SdPhotoAndVideoViewActivity.class,
                "dev_uid", "STANDINCAMERA0000002", "dev_nickname", "Gate")).setup().get().isFinishing());
    }

    @Test
    public void anSdPhotoOpensAndAnSdRecordingPlays() {
        SdPhotoAndVideoViewActivity screen = sd();
        screen.findViewById(R.id.btnPhoto).performClick();
        tap(list(screen, R.id.lstPhotoList), 0);
        // The viewer is built from the intent the SD screen started, as the system would launch
        // it.
        ActivityController<RemoteSnapshotActivity> viewer = Robolectric.buildActivity(RemoteSnapshotActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        RemoteSnapshotActivity photo = viewer.get();
        ImageView image = photo.findViewById(R.id.imageSnapshot);
        await("the photo", () -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(colours(((BitmapDrawable) image.getDrawable()).getBitmap()) >= 3);
        assertEquals("20240101_120000.jpg", ((TextView) photo.findViewById(R.id.SnapshotName)).getText().toString());
        // closed, the viewer no longer hears the shared camera: the next photo is not drawn into it
        Drawable shown = image.getDrawable();
        photo.findViewById(R.id.btnClose).performClick();
        // The viewer is destroyed fully, so it must have stopped listening to the shared camera.
        viewer.pause().stop().destroy();
        tap(list(screen, R.id.lstPhotoList), 1);
        ImageView next = Robolectric.buildActivity(RemoteSnapshotActivity.class, shadowOf(screen).getNextStartedActivity())
                .setup().get().findViewById(R.id.imageSnapshot);
        await("the next photo", () -> next.getDrawable() instanceof BitmapDrawable);
        // The same object is still shown, so the destroyed viewer's ImageView never received the
        // second photo.
        assertSame(shown, image.getDrawable());

        screen.findViewById(R.id.btnVideo).performClick();
        tap(list(screen, R.id.lstVideoList), 0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        // SD playback streams a path on the camera's disk rather than LIVE.
        assertEquals("/disk/rtsp/20240101_121000.avi", play.getStringExtra("stream_name"));
        VideoScreenActivity video = Robolectric.buildActivity(VideoScreenActivity.class, play).setup().get();
        View monitor = video.findViewById(R.id.monitor);
        await("the recording", () -> colours(draw(monitor)) >= 3);
        assertEquals(View.VISIBLE, video.findViewById(R.id.panelMonitor).getVisibility());
        // Playback hides the light button, which live view shows.
        assertEquals(View.GONE, video.findViewById(R.id.btnLight).getVisibility());
    }

    /** StandIn.waitFor, with the window drawing its frames between polls as a phone's does. */
    private static void await(String what, BooleanSupplier cond) {
        StandIn.waitFor(what, 10000, () -> {
            // Each poll runs the main-looper tasks due within the next 16 ms of simulated time,
            // about one frame. Without this, posted UI work and redraws would not run while the
            // test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return cond.getAsBoolean();
        });
    }

    private static Intent intent(Class<?> screen, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras come as name and value pairs, and an odd count throws on extras[k + 1]. For
        // example, ("dev_uid", UID, "dev_nickname", "Door") adds two extras.
        for (int k = 0; k < extras.length; k += 2)
            i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    private ActivityController<AudioActivity> audio() {
        ActivityController<AudioActivity> c = Robolectric.buildActivity(AudioActivity.class,
                intent(AudioActivity.class, "dev_uid", StandIn.UID, "dev_nickname", "Door")).setup();
        // This returns only once the server streams sound, so callers start with listening on.
        await("sound", () -> server.streaming(StandIn.UID, true));
        return c;
    }

    private static ActivityController<VideoScreenActivity> video(String stream) {
        // The screen is not focused here: callers choose when to call windowFocusChanged, which
        // the light and busy tests time.
        return Robolectric.buildActivity(VideoScreenActivity.class,
                intent(VideoScreenActivity.class, "dev_uid", StandIn.UID, "stream_name", stream)).setup();
    }

    /** The phone's media screen, listing the one file given. */
    private static Activity local(File file) throws InterruptedException {
        ActivityController<PhotoAndVideoViewActivity> c = Robolectric.buildActivity(PhotoAndVideoViewActivity.class,
                intent(PhotoAndVideoViewActivity.class, "dev_uid", StandIn.UID, "dev_nickname", "Door", "default_view", "photo")).setup();
        c.windowFocusChanged(true);
        // The grid is picked by file extension: .jpg files go to the photo grid and all others to
        // the video grid.
        AdapterView<?> grid = list(c.get(), file.getName().endsWith(".jpg") ? R.id.gvPhotoList : R.id.gvVideoList);
        // a worker loads the files; the grid's adapter changes only on the UI thread, as the grid hears of it
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20))
            assertEquals(grid.getCount(), grid.getAdapter().getCount());
        // Exactly one file must be listed, the one the test just made.
        await("the file listed", () -> grid.getAdapter().getCount() == 1);
        return c.get();
    }

    /** The SD card screen with the camera's files listed. */
    private static SdPhotoAndVideoViewActivity sd() {
        ActivityController<SdPhotoAndVideoViewActivity> c = Robolectric.buildActivity(SdPhotoAndVideoViewActivity.class,
                intent(SdPhotoAndVideoViewActivity.class, "dev_uid", StandIn.UID, "dev_nickname", "Door")).setup();
        c.windowFocusChanged(true);
        AdapterView<?> photos = list(c.get(), R.id.lstPhotoList), videos = list(c.get(), R.id.lstVideoList);
        // Ready means two photos, one clip and the progress window closed; the tests rely on these
        // counts.
        await("the SD files", () -> photos.getAdapter().getCount() == 2 && videos.getAdapter().getCount() == 1
                && !c.get().mInProgressWindow.isShowing());
        return c.get();
    }

    /** Select, select all, delete, OK: as a person deletes what the visible list shows. */
    private static void deleteAll(Activity screen) {
        screen.findViewById(R.id.btnSelect).performClick();
        screen.findViewById(R.id.btnSelectAll).performClick();
        // Select all must show a non-zero count in brackets: "(3)" or "(12)" pass, while "(0)" and
        // "(03)" do not.
        assertTrue(((TextView) screen.findViewById(R.id.selectedNum)).getText().toString().matches("\\([1-9]\\d*\\)"));
        screen.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion is done when the count reads (0). On the SD screen, the progress window must
        // also be closed.
        await("the deletion", () -> StandIn.texts(screen).contains("(0)")
                && (!(screen instanceof SdPhotoAndVideoViewActivity) || !((SdPhotoAndVideoViewActivity) screen).mInProgressWindow.isShowing()));
    }

    private static AdapterView<?> list(Activity screen, int id) {
        return (AdapterView<?>) screen.findViewById(id);
    }

    private static String title(Activity screen, int id) {
        AdapterView<?> v = list(screen, id);
        // Builds a fresh row view for position 0 from the adapter, so it reads the data even when
        // no row is on screen.
        return ((TextView) v.getAdapter().getView(0, null, v).findViewById(R.id.title)).getText().toString();
    }

    private static void tap(AdapterView<?> list, int position) {
        // The adapter's own view for that position is passed, and the position is reused as the
        // row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void back(Activity screen) {
        // A full press, down then up, is sent because an activity's default Back handling tracks
        // the down and acts on the up.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Takes the camera's command channel for ms, then sends command there: a slow command of another screen. */
    private static void busy(Camera camera, long ms, Runnable command) throws InterruptedException {
        CountDownLatch taken = new CountDownLatch(1);
        new Thread(() -> {
            camera.urlEstablishRdtCtrlConn();
            // The latch is counted down only after the channel is held, so busy returns with the
            // channel already taken.
            taken.countDown();
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
            // The command runs on this worker thread after the hold, competing with whatever the
            // screen sends meanwhile.
            command.run();
        }).start();
        taken.await();
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at (1,1), inside the view, with no modifier keys.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private File folder() {
        // The app's folder for this camera on external storage is Delavalfmcip/ followed by the
        // UID.
        return new File(Environment.getExternalStorageDirectory(), "Delavalfmcip/" + StandIn.UID);
    }

    private static long rows() {
        // Counts this camera's rows in the snapshot table; both file tests expect 0 after
        // deleting.
        return DatabaseUtils.queryNumEntries(new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase(),
                "snapshot", "dev_uid = ?", new String[] { StandIn.UID });
    }

    private static int drawn(View v) {
        // Returns the resource id Robolectric recorded the background drawable being created from,
        // for comparison with R.drawable ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static Bitmap draw(View v) {
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out is drawn
        // into a 1x1 bitmap.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    private static int colours(Bitmap bmp) {
        Set<Integer> seen = new HashSet<>();
        // Samples every 4th pixel in each direction and counts the distinct colours. For example,
        // a 100x100 bitmap gives 25 x 25 = 625 samples.
        for (int y = 0; y < bmp.getHeight(); y += 4)
            for (int x = 0; x < bmp.getWidth(); x += 4)
                seen.add(bmp.getPixel(x, y));
        return seen.size();
    }
}

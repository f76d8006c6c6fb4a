package com.lannovia.Delavalfmcip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.CameraServer;

/** The LAN search lists the stand-in's cameras, and a tap returns the UID. */
@RunWith(RobolectricTestRunner.class)
public class ScanNetActivityTest {
    @Test
    public void theSearchListsTheCamerasAndATapReturnsTheUid() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            // A second camera on the server, so the search must list two.
            server.add("STANDINCAMERA0000002", "pw", true);
            ActivityController<ScanNetActivity> c = Robolectric.buildActivity(ScanNetActivity.class).setup();
            c.windowFocusChanged(true);
            ScanNetActivity activity = c.get();
            ListView list = activity.findViewById(R.id.lstSearchResult);
            StandIn.waitFor("two cameras", 10000, () -> list.getAdapter().getCount() == 2);
            // Unspecified measure specs let the list size itself before layout.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            // The UID is read from the row's own view, so the result is compared with what the
            // user sees.
            String uid = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.uid)).getText().toString();
            shadowOf(list).performItemClick(0);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(uid, shadowOf(activity).getResultIntent().getStringExtra("dev_uid"));
            // The returned UID has no leading or trailing whitespace.
            assertEquals(uid.trim(), uid);
        }
    }

    @Test
    public void aTapDuringARefreshReturnsTheUidShown() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            ScanNetActivity activity = Robolectric.buildActivity(ScanNetActivity.class).setup().windowFocusChanged(true).get();
            ListView list = activity.findViewById(R.id.lstSearchResult);
            // Only the default camera is on the server, so the first search ends with one row.
            StandIn.waitFor("the search to end", 10000, () -> StandIn.progressClosed() && list.getAdapter().getCount() == 1);
            activity.findViewById(R.id.btnRefresh).performClick();
            // Taps row 0 on every poll while the refresh runs, so at least one tap lands while the
            // refresh is still in progress.
            StandIn.waitFor("the refresh to end", 10000, () -> {
                shadowOf(list).performItemClick(0);
                return StandIn.progressClosed();
            });
            assertEquals(StandIn.UID, shadowOf(activity).getResultIntent().getStringExtra("dev_uid"));
        }
    }
}

/*
 * Drives the WalkLocation plugin and the WalkLocationService it starts. Phone grants location,
 * creates the service as the OS would and feeds GPS fixes two seconds apart. Fixes queue up until
 * drain or stop hands them to the web layer, and a spool file keeps points across a process
 * restart.
 */
package com.calralor.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.calralor.ring.stubs.Phone;

import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalkLocationPluginTest {

    private Phone phone;

    @Before
    public void launch() {
        phone = new Phone().launch();
    }

    @After
    public void stop() throws Exception {
        // Stops after every test, so the static WalkLocationService.running flag does not carry
        // into the next test.
        phone.call("WalkLocation", "stop", "{}");
    }

    private void startRun() throws Exception {
        phone.call("WalkLocation", "requestPermission", "{}");
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(phone.data("WalkLocation.requestPermission").getBoolean("granted"));
        assertTrue(phone.call("WalkLocation", "start", "{\"kind\":\"Run\",\"fresh\":true}")
            .getJSONObject("data").getBoolean("ok"));
    }

    private String distance() {
        // Builds the notification afresh and keeps only the distance part of its text, the part
        // before the " · " separator.
        return WalkLocationService.build(phone.activity).extras.getCharSequence(Notification.EXTRA_TEXT)
            .toString().split(" \u00b7 ")[0];
    }

    @Test
    public void startWithoutPermissionIsRefused() throws Exception {
        JSONObject start = phone.call("WalkLocation", "start", "{\"kind\":\"Run\"}").getJSONObject("data");
        assertFalse(start.getBoolean("ok"));
        assertEquals("permission", start.getString("reason"));
        // A refusal for lack of location permission must leave the service unstarted.
        assertFalse(WalkLocationService.running);
    }

    @Test
    public void startRunsTheServiceWithItsNotification() throws Exception {
        startRun();
        assertTrue(WalkLocationService.running);
        Notification n = shadowOf((NotificationManager) phone.activity.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(WalkLocationService.NOTIFICATION_ID);
        assertEquals("Run in progress", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("finding GPS"));
    }

    @Test
    public void statusDrainAndStop() throws Exception {
        startRun();
        // Two fixes queue two points. Drain hands both over and leaves the run going, and stop
        // then hands over only the one fix that arrived after the drain.
        phone.fix(52.0, 4.0, 5);
        phone.fix(52.0005, 4.0, 5);
        JSONObject status = phone.call("WalkLocation", "status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("running"));
        assertEquals(2, status.getInt("pending"));
        assertEquals("Run", status.getString("kind"));
        JSONObject drained = phone.call("WalkLocation", "drain", "{}").getJSONObject("data");
        assertEquals(2, drained.getJSONArray("points").length());
        assertEquals(52.0005, drained.getJSONArray("points").getJSONObject(1).getDouble("lat"), 1e-9);
        assertTrue(drained.getBoolean("running"));
        phone.fix(52.001, 4.0, 5);
        JSONObject stopped = phone.call("WalkLocation", "stop", "{}").getJSONObject("data");
        assertEquals(1, stopped.getJSONArray("points").length());
        assertFalse(WalkLocationService.running);
    }

    @Test
    public void drainReadsTheSpoolOnlyWhenMemoryIsEmpty() throws Exception {
        try (FileWriter w = new FileWriter(WalkLocationService.spool(phone.activity))) {
            // Two spooled points with a blank line between them. The service was never started, so
            // memory is empty: drain reads both points from the file, skipping the blank line, and
            // then deletes the file.
            w.write("{\"lat\":1,\"lng\":2,\"t\":3,\"acc\":4}\n\n{\"lat\":5,\"lng\":6,\"t\":7,\"acc\":8}\n");
        }
        assertEquals("after a process restart", 2,
            phone.call("WalkLocation", "drain", "{}").getJSONObject("data").getJSONArray("points").length());
        assertFalse(WalkLocationService.spool(phone.activity).exists());
    }

    @Test
    public void pointsSpooledBeforeAProcessKillAreDrainedWithTheNewOnes() throws Exception {
        try (FileWriter w = new FileWriter(WalkLocationService.spool(phone.activity))) {
            w.write("{\"lat\":1,\"lng\":2,\"t\":3,\"acc\":4}\n");
        }
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Unlike startRun, this start omits fresh, and the one spooled point is drained together
        // with the new fix.
        phone.call("WalkLocation", "start", "{\"kind\":\"Walk\"}");
        phone.fix(52.0, 4.0, 5);
        assertEquals(2,
            phone.call("WalkLocation", "drain", "{}").getJSONObject("data").getJSONArray("points").length());
    }

    @Test
    public void odometerSkipsInaccurateFixesAndNotificationShowsDistance() throws Exception {
        startRun();
        // At the equator, 0.0004° of latitude is about 44 m, and the text still shows finding GPS.
        // The 41 m fix is skipped, but the 40 m fix is accepted and adds 0.0096°, about 1067 m,
        // for 1.11 km in all. The last fix adds 0.09°, about 10 km, for 11.1 km.
        phone.fix(0.0, 0.0, 5);
        phone.fix(0.0004, 0.0, 5);
        assertEquals("44 m", "finding GPS", distance());
        phone.fix(0.05, 0.0, 41);
        assertEquals("a fix less accurate than 40 m is skipped", "finding GPS", distance());
        phone.fix(0.01, 0.0, 40);
        assertEquals("1.11 km", distance());
        phone.fix(0.1, 0.0, 10);
        assertEquals("11.1 km", distance());
    }
}

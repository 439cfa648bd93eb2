/*
 * Checks how the StepCounter plugin derives today's count from the phone's cumulative step
 * counter, fed through Phone.steps. The first reading of a day anchors it, later readings add
 * their difference, and a reading below the last one is counted as a fresh start from zero.
 */
package com.calralor.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;

import com.calralor.ring.stubs.Phone;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StepCounterPluginTest {

    private Phone phone;

    @Before
    public void launch() {
        phone = new Phone().launch();
    }

    private int today() throws Exception {
        return phone.call("StepCounter", "getToday", "{}").getJSONObject("data").getInt("steps");
    }

    @Test
    public void getTodayWithoutPermissionIsZero() throws Exception {
        JSONObject today = phone.call("StepCounter", "getToday", "{}").getJSONObject("data");
        assertTrue(today.getBoolean("available"));
        assertEquals(0, today.getInt("steps"));
    }

    @Test
    public void requestPermissionThenCountsTodaysSteps() throws Exception {
        phone.call("StepCounter", "requestPermission", "{}");
        phone.grant(Manifest.permission.ACTIVITY_RECOGNITION);
        assertTrue(phone.data("StepCounter.requestPermission").getBoolean("granted"));
        // 1000 sets the day's base, and 1250 then gives 1250 - 1000 = 250.
        phone.steps(1000);
        phone.steps(1250);
        assertEquals(250, today());
    }

    @Test
    public void requestPermissionDenied() throws Exception {
        phone.call("StepCounter", "requestPermission", "{}");
        phone.answerUser(false);
        assertFalse(phone.data("StepCounter.requestPermission").getBoolean("granted"));
    }

    @Test
    public void reanchorsOnANewDayAndAfterAReboot() throws Exception {
        // Saved state from yesterday: base 500 and last reading 1000. On the new day, 1200 counts
        // from yesterday's last reading, giving 200. Then 300, below 1200, counts as a restart
        // from zero, giving 200 + 300 = 500. Finally 350 adds 50, giving 550.
        phone.activity.getSharedPreferences("atri_steps", Context.MODE_PRIVATE).edit()
            .putString("day", LocalDate.now().minusDays(1).toString())
            .putFloat("base", 500).putFloat("last", 1000).commit();
        phone.grant(Manifest.permission.ACTIVITY_RECOGNITION);
        phone.call("StepCounter", "requestPermission", "{}");
        phone.steps(1200);
        assertEquals("steps since yesterday's last reading", 200, today());
        phone.steps(300);
        assertEquals("a reboot keeps the steps counted before it", 500, today());
        phone.steps(350);
        assertEquals(550, today());
    }
}

package com.calralor.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.OxygenSaturationRecord;
import android.health.connect.datatypes.Record;

import androidx.health.connect.client.records.ExerciseSessionRecord;

import com.calralor.ring.stubs.HealthConnectStandIn;
import com.calralor.ring.stubs.Phone;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthConnectPluginTest {

    /**
     * The plugin's read permissions as an array, so that a test can grant all of them at once and
     * compare the size of the dialog's request with READ.length.
     */
    private static final String[] READ = HealthConnectPlugin.Companion.readPermissions().toArray(new String[0]);

    private Phone phone;
    /**
     * Eight in the morning of the current day, so records starting up to three hours before it or
     * ending up to two hours after it still fall within today.
     */
    private final LocalDateTime today = LocalDate.now().atTime(8, 0);

    @Before
    public void launch() {
        phone = new Phone().launch();
    }

    /**
     * Only for calls that resolve at once: a call that waits for the user returns null from
     * phone.call, and this helper then fails with a NullPointerException.
     */
    private JSONObject data(String method, String options) throws Exception {
        return phone.call("HealthConnect", method, options).getJSONObject("data");
    }

    @Test
    public void statusBeforeAnyGrant() throws Exception {
        JSONObject status = data("status", "{}");
        assertEquals("available", status.getString("availability"));
        assertEquals(0, status.getJSONArray("granted").length());
        assertFalse(status.getBoolean("read"));
    }

    @Test
    public void askPermissionsReadOnlyThenWithWriteAndBackground() throws Exception {
        phone.call("HealthConnect", "askPermissions", "{}");
        assertEquals(READ.length, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions.length);
        phone.grant(READ);
        JSONObject status = phone.data("HealthConnect.askPermissions");
        assertTrue(status.getBoolean("read"));
        assertFalse(status.getBoolean("write"));

        phone.call("HealthConnect", "askPermissions", "{\"write\":true,\"background\":true}");
        // Asking for write and background as well adds three permissions to the same request;
        // granting only HealthConnectPlugin.BACKGROUND leaves write false and turns background
        // true.
        assertEquals(READ.length + 3, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions.length);
        phone.grant(HealthConnectPlugin.BACKGROUND);
        status = phone.data("HealthConnect.askPermissions");
        assertFalse("write was not granted", status.getBoolean("write"));
        assertTrue(status.getBoolean("background"));
    }

    @Test
    public void openSettingsAndOpenStoreStartTheirScreens() throws Exception {
        phone.call("HealthConnect", "openSettings", "{}");
        // Each screen is checked by the intent the plugin starts: the settings action first, then
        // a store link to the Health Connect app's package.
        assertEquals("android.health.connect.action.HEALTH_HOME_SETTINGS",
            shadowOf(phone.activity.getApplication()).getNextStartedActivity().getAction());
        phone.call("HealthConnect", "openStore", "{}");
        assertTrue(shadowOf(phone.activity.getApplication()).getNextStartedActivity().getDataString()
            .startsWith("market://details?id=com.google.android.apps.healthdata"));
    }

    @Test
    public void readDaysOneRowPerLocalDayTodayLast() throws Exception {
        phone.insert("steps", today, today.plusHours(1), "1200");
        phone.insert("steps", today.minusDays(1), today.minusDays(1).plusHours(1), "800");
        phone.insert("distance", today, today.plusHours(1), "950");
        phone.insert("calories", today, today.plusHours(1), "120");
        // Three days ending today, oldest first: two days ago has no records and reads all zeros,
        // yesterday has its 800 steps, and today has 1200 steps, 950 m and 120 kcal (Phone stores
        // calories as the given number times 1000). Comparing whole JSON strings also pins the key
        // order day, steps, meters, kcal.
        JSONArray days = data("readDays", "{\"days\":3}").getJSONArray("days");
        assertEquals(3, days.length());
        assertEquals("{\"day\":\"" + LocalDate.now().minusDays(2) + "\",\"steps\":0,\"meters\":0,\"kcal\":0}",
            days.getJSONObject(0).toString());
        assertEquals(800, days.getJSONObject(1).getLong("steps"));
        assertEquals("{\"day\":\"" + LocalDate.now() + "\",\"steps\":1200,\"meters\":950,\"kcal\":120}",
            days.getJSONObject(2).toString());
    }

    @Test
    public void readDaysClampsTheDayCount() throws Exception {
        // A day count of 0 is raised to one row, and 90 is cut to thirty.
        assertEquals(1, data("readDays", "{\"days\":0}").getJSONArray("days").length());
        assertEquals(30, data("readDays", "{\"days\":90}").getJSONArray("days").length());
    }

    @Test
    public void readSessionsWithTheirTotalsAndSleep() throws Exception {
        phone.insert("exercise", today, today.plusHours(1), "56", "52.0,4.0", "52.001,4.001");
        phone.insert("exercise", today.minusHours(3), today.minusHours(2), "83");
        phone.insert("steps", today.plusMinutes(10), today.plusMinutes(40), "3000");
        phone.insert("distance", today, today.plusHours(2), "2000");
        phone.insert("sleep", today.minusHours(9), today.minusHours(3));
        JSONObject sessions = data("readSessions", "{\"days\":1}");
        JSONObject run = sessions.getJSONArray("workouts").getJSONObject(0);
        assertEquals("Run", run.getString("kind"));
        assertEquals("consent", run.getString("route"));
        assertEquals(Phone.OTHER_APP, run.getString("app"));
        assertEquals(3000, run.getLong("steps"));
        assertEquals("half of the 2 h distance", 1000, run.getLong("meters"));
        assertEquals("none", sessions.getJSONArray("workouts").getJSONObject(1).getString("route"));
        assertEquals(today.minusHours(9).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            sessions.getJSONArray("sleep").getJSONObject(0).getLong("start"));
    }

    @Test
    public void readRouteAfterConsentOrRefusal() throws Exception {
        String id = phone.insert("exercise", today, today.plusHours(1), "56", "52.0,4.0", "52.001,4.001");
        // An empty id is rejected before anything is asked. With a real id the call waits for the
        // route screen: grant with no permissions allows it, and Phone hands back the stored
        // route, whose second point has latitude 52.001; answering no gives granted false.
        assertEquals("A session id is needed",
            phone.call("HealthConnect", "readRoute", "{\"id\":\"\"}").getJSONObject("error").getString("message"));
        phone.call("HealthConnect", "readRoute", "{\"id\":\"" + id + "\"}");
        phone.grant();
        JSONObject route = phone.data("HealthConnect.readRoute");
        assertTrue(route.getBoolean("granted"));
        assertEquals(52.001, route.getJSONArray("points").getJSONObject(1).getDouble("lat"), 1e-9);
        phone.call("HealthConnect", "readRoute", "{\"id\":\"" + id + "\"}");
        phone.answerUser(false);
        assertFalse(phone.data("HealthConnect.readRoute").getBoolean("granted"));
    }

    @Test
    public void writeVitalsKeepsOnlyInRangeSamplesInclusive() throws Exception {
        long at = System.currentTimeMillis();
        // Both limits are inclusive: heart rate from 30 to 220 bpm and SpO2 from 70 to 100
        // percent. So 29, 221, 69.9 and 100.1 are dropped, and four of the eight samples are
        // written, heart rate first, each marked with this app's package.
        JSONObject written = data("writeVitals", "{\"hr\":[{\"at\":" + at + ",\"bpm\":29},{\"at\":" + at
            + ",\"bpm\":30},{\"at\":" + at + ",\"bpm\":220},{\"at\":" + at + ",\"bpm\":221}],\"spo2\":[{\"at\":"
            + at + ",\"pct\":69.9},{\"at\":" + at + ",\"pct\":70},{\"at\":" + at + ",\"pct\":100},{\"at\":" + at
            + ",\"pct\":100.1}]}");
        assertEquals(4, written.getInt("written"));
        List<Record> stored = HealthConnectStandIn.records();
        assertEquals(4, stored.size());
        assertEquals(30, ((HeartRateRecord) stored.get(0)).getSamples().get(0).getBeatsPerMinute());
        assertEquals(phone.activity.getPackageName(), stored.get(0).getMetadata().getDataOrigin().getPackageName());
        assertEquals(100.0, ((OxygenSaturationRecord) stored.get(3)).getPercentage().getValue(), 0);
    }

    @Test
    public void kindNameFoldsExerciseTypes() {
        // kindName folds connect-client exercise types into a few names, for example treadmill
        // running into Run and HIIT into Strength; a type it does not group, such as golf, falls
        // to Other.
        HealthConnectPlugin.Companion hc = HealthConnectPlugin.Companion;
        assertEquals("Run", hc.kindName(ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL));
        assertEquals("Cycle", hc.kindName(ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY));
        assertEquals("Strength", hc.kindName(ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING));
        assertEquals("Strength", hc.kindName(ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING));
        assertEquals("Yoga", hc.kindName(ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING));
        assertEquals("Swim", hc.kindName(ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER));
        assertEquals("Other", hc.kindName(ExerciseSessionRecord.EXERCISE_TYPE_GOLF));
    }
}

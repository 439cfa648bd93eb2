/*
 * Stand-in for the phone and its web layer, run under Robolectric: it launches MainActivity, posts
 * the web layer's calls to Capacitor's MessageHandler as the WebView does, plays the user at the
 * permission requests and screens that the app opens, the step counter, GPS, the other apps that
 * write to Health Connect, and the OS's part for services, activities and notifications.
 */
package com.calralor.ring.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.health.connect.HealthConnectManager;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.ExerciseRoute;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.health.connect.client.impl.platform.records.IntDefMappingsKt;

import com.calralor.ring.MainActivity;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

public class Phone {

    /** The package of the other app that writes to Health Connect. */
    public static final String OTHER_APP = "org.example.tracker";

    public MainActivity activity;
    /** The latest answer that the web layer got for each "Plugin.method". */
    public final Map<String, JSONObject> answers = new HashMap<>();

    /** How Capacitor hands the page a call's answer: window.Capacitor.fromNative(answer). */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> waiting = new LinkedHashMap<>();
    private final Map<ComponentName, ServiceController<?>> services = new HashMap<>();
    private final List<Notification> shown = new ArrayList<>();
    /** Lines for the start that arrived since it last asked. */
    private final List<String> news = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    private ShadowActivity.PermissionsRequest shownRequest;
    private Intent screen;
    private Sensor stepCounter;
    private Looper plugins;
    private int calls;

    public Phone launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        // A fixed WebView package and version are reported, whatever the machine running the tests
        // has installed.
        webView.versionName = "130.0.6723.58";
        WebViewStandIn.setCurrentWebViewPackage(webView);
        HealthConnectStandIn.install();
        stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // A step-counter sensor is always present here, while a real phone may have none.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
        synchronized (WebViewStandIn.evaluated) { WebViewStandIn.evaluated.clear(); }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge's "CapacitorPlugins" thread, where plugin methods run.
        plugins = ReflectionHelpers.<HandlerThread>getField(activity.getBridge(), "handlerThread")
            .getLooper();
        settle();
        return this;
    }

    /** Answers one line of the start's input with what the web layer and the screen show. */
    public List<String> handle(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        List<String> out = new ArrayList<>();
        switch (w[0]) {
            case "grant" -> grant(Arrays.copyOfRange(w, 1, w.length));
            case "deny" -> answerUser(false);
            case "steps" -> steps(Float.parseFloat(w[1]));
            case "fix" -> fix(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Float.parseFloat(w[3]));
            case "insert" -> out.add("inserted " + insert(w[1], LocalDateTime.parse(w[2]),
                LocalDateTime.parse(w[3]), Arrays.copyOfRange(w, 4, w.length)));
            default -> {
                String[] call = w[0].split("\\.", 2);
                if (call.length < 2) throw new IllegalArgumentException("unknown line: " + line);
                int brace = line.indexOf('{');
                if (call(call[0], call[1], brace < 0 ? "{}" : line.substring(brace)) == null) {
                    out.add(w[0] + " waits for the user");
                }
            }
        }
        return report(out);
    }

    /** Posts a call as the web layer does; its answer, or null while the user is asked. */
    public JSONObject call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++calls);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options));
        waiting.put(id, plugin + "." + method);
        WebView view = activity.findViewById(com.getcapacitor.android.R.id.webview);
        ((MessageHandler) shadowOf(view).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        settle();
        // Unlike the page, which gets its answer later through a callback, this call waits in
        // settle; a call still unanswered after ten seconds returns null, just like one waiting
        // for the user.
        return waiting.containsKey(id) ? null : answers.get(plugin + "." + method);
    }

    /** The data of the latest answer to "Plugin.method"; its error message on a reject. */
    public JSONObject data(String call) throws Exception {
        JSONObject a = answers.get(call);
        return a.getBoolean("success") ? a.getJSONObject("data") : a.getJSONObject("error");
    }

    /** The user allows: the permissions become granted and the waiting request or screen is answered. */
    public void grant(String... permissions) {
        PackageManager pm = app.getPackageManager();
        for (String p : permissions) {
            shadowOf(app).grantPermissions(p);
            pm.grantRuntimePermission(app.getPackageName(), p, Process.myUserHandle());
        }
        answerUser(true);
    }

    /** Answers the permission request or the screen that waits for the user, if any. */
    public void answerUser(boolean allow) {
        ShadowActivity.PermissionsRequest request = unanswered();
        if (request != null) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = allow ? app.checkSelfPermission(request.requestedPermissions[i])
                    : PackageManager.PERMISSION_DENIED;
            }
            // As the OS does when the dialog closes, so that the activity can ask again.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (screen != null) {
            Intent asked = screen;
            screen = null;
            Intent result = null;
            if (allow && HealthConnectManager.ACTION_REQUEST_EXERCISE_ROUTE.equals(asked.getAction())) {
                String id = asked.getStringExtra(HealthConnectManager.EXTRA_SESSION_ID);
                for (Record r : HealthConnectStandIn.records()) {
                    if (r.getMetadata().getId().equals(id)) {
                        result = new Intent().putExtra(HealthConnectManager.EXTRA_EXERCISE_ROUTE,
                            ((ExerciseSessionRecord) r).getRoute());
                    }
                }
            }
            shadowOf(activity).receiveResult(asked, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        }
        settle();
    }

    /** The step counter reports its count since boot. */
    public void steps(float total) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {total})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        settle();
    }

    /** A GPS fix arrives, two seconds after the last one. */
    public void fix(double lat, double lng, float accuracy) {
        // Every fix comes exactly two seconds after the last one and carries the given accuracy,
        // rather than arriving at whatever interval a real location provider uses.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        settle();
    }

    /** Another app writes a record to Health Connect; returns its id. */
    public String insert(String type, LocalDateTime from, LocalDateTime to, String... values) {
        Metadata m = new Metadata.Builder()
            .setDataOrigin(new DataOrigin.Builder().setPackageName(OTHER_APP).build()).build();
        Instant start = from.atZone(ZoneId.systemDefault()).toInstant();
        Instant end = to.atZone(ZoneId.systemDefault()).toInstant();
        Record r = switch (type) {
            case "steps" -> new StepsRecord.Builder(m, start, end, Long.parseLong(values[0])).build();
            case "distance" -> new DistanceRecord.Builder(m, start, end,
                Length.fromMeters(Double.parseDouble(values[0]))).build();
            case "calories" -> new ActiveCaloriesBurnedRecord.Builder(m, start, end,
                Energy.fromCalories(Double.parseDouble(values[0]) * 1000)).build();
            case "sleep" -> new SleepSessionRecord.Builder(m, start, end).build();
            case "exercise" -> {
                // The type is connect-client's number, as the app reads it; the platform numbers differ.
                ExerciseSessionRecord.Builder b = new ExerciseSessionRecord.Builder(m, start, end,
                    IntDefMappingsKt.toPlatformExerciseSessionType(Integer.parseInt(values[0])));
                if (values.length > 1) {
                    List<ExerciseRoute.Location> route = new ArrayList<>();
                    long step = Duration.between(start, end).toMillis() / values.length;
                    for (int i = 1; i < values.length; i++) {
                        String[] p = values[i].split(",");
                        route.add(new ExerciseRoute.Location.Builder(start.plusMillis(step * i),
                            Double.parseDouble(p[0]), Double.parseDouble(p[1])).build());
                    }
                    b.setRoute(new ExerciseRoute(route));
                }
                yield b.build();
            }
            default -> throw new IllegalArgumentException("unknown record type: " + type);
        };
        return HealthConnectStandIn.save(r, OTHER_APP).getMetadata().getId();
    }

    /** Runs the loopers until every call is answered or waits for the user (ten seconds at most). */
    private void settle() {
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(plugins).idle();
            shadowOf(Looper.getMainLooper()).idle();
            services();
            List<String> scripts;
            synchronized (WebViewStandIn.evaluated) {
                scripts = new ArrayList<>(WebViewStandIn.evaluated);
                WebViewStandIn.evaluated.clear();
            }
            for (String s : scripts) {
                if (!s.startsWith(FROM_NATIVE)) continue;
                try {
                    JSONObject result = new JSONObject(s.substring(FROM_NATIVE.length(), s.length() - 1));
                    String call = waiting.remove(result.getString("callbackId"));
                    if (call == null) continue;
                    answers.put(call, result);
                    news.add(call + (result.getBoolean("success")
                        ? " -> " + (result.has("data") ? result.get("data") : "{}")
                        : " rejected: " + result.getJSONObject("error").optString("message")));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            if (waiting.isEmpty() || userAsked()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < deadline);
    }

    /** The app's latest permission request while the user has not answered it; else null. */
    private ShadowActivity.PermissionsRequest unanswered() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == answered ? null : request;
    }

    private boolean userAsked() {
        ShadowActivity.PermissionsRequest request = unanswered();
        if (request != null && request != shownRequest) {
            shownRequest = request;
            news.add("permission request: " + String.join(" ", request.requestedPermissions));
        }
        // A screen the app opened for a result; the permission dialog is answered as a request.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode >= 0
                    && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                screen = started.intent;
            }
        }
        return request != null || screen != null;
    }

    /** The OS's part: a service the app started is created and started, one it stopped is destroyed. */
    private void services() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<?> c = services.get(i.getComponent());
            try {
                if (c == null) {
                    c = Robolectric.buildService(Class.forName(i.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), i).create();
                    services.put(i.getComponent(), c);
                    news.add("service created: " + i.getComponent().getShortClassName());
                }
                // Start ids come from the same counter as callback ids, so they are not the 1, 2,
                // 3 sequence per service that the OS hands out.
                c.withIntent(i).startCommand(0, ++calls);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<?> c = services.remove(i.getComponent());
            if (c == null) continue;
            // A stopped service is destroyed at once, with no check for clients still bound to it,
            // which the OS would make.
            c.destroy();
            news.add("service destroyed: " + i.getComponent().getShortClassName());
        }
    }

    /** The answers that arrived and what the OS shows: started activities and notifications. */
    private List<String> report(List<String> out) {
        out.addAll(news);
        news.clear();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            out.add("activity: " + i.getAction() + (i.getData() == null ? "" : " " + i.getData()));
        }
        List<Notification> now = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getAllNotifications();
        for (Notification n : now) {
            if (!shown.contains(n)) {
                out.add("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        shown.clear();
        shown.addAll(now);
        return out;
    }
}

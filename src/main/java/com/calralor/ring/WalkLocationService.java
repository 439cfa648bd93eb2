package com.calralor.ring;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that keeps tracing a Walk/run while the screen is off.
 *
 * It owns GPS directly and runs as a foreground service of the location type.
 * Points are kept in an in-memory list and appended to a spool file in the
 * cache dir; both are cleared when the plugin drains them.
 */
public class WalkLocationService extends Service implements LocationListener {

    static final String ACTION_STOP = "com.calralor.ring.WALK_STOP";

    static final int NOTIFICATION_ID = 1108;
    static final String CHANNEL_ID = "walks";

    // Hard cap so a forgotten walk can't eat memory.
    private static final int MAX_POINTS = 20000;
    /** Minimum fix interval / distance. */
    private static final long MIN_TIME_MS = 2000;
    private static final float MIN_DISTANCE_M = 3f;

    /** Guards the in-memory buffer shared by the service and the plugin. */
    private static final Object lock = new Object();
    /**
     * Static so the plugin can read it without binding; it lives as long as the process.
     */
    private static final List<JSONObject> points = new ArrayList<>();
    /** Running odometer, metres. Kept even after points are drained. */
    private static double distanceM = 0;
    /**
     * Last fix accepted into the odometer, not the last fix recorded.
     */
    private static Location last = null;

    static volatile boolean running = false;
    static volatile String kind = "Walk";
    /** Epoch millis of the start; 0 while not running. */
    static volatile long startedAt = 0;

    private LocationManager locations;
    /**
     * Starting at 0 makes the first fix refresh the notification at once.
     */
    private long lastNotify = 0;

    static File spool(Context c) {
        return new File(c.getCacheDir(), "walk-points.jsonl");
    }

    /** Drain the buffered points (in-memory + spool) and clear both. */
    static JSONArray drain(Context c) {
        JSONArray out = new JSONArray();
        synchronized (lock) {
            // The spool mirrors every appended point, so it is read only when memory is empty, as
            // after a process restart; reading it otherwise would duplicate points.
            if (points.isEmpty()) loadSpool(c);
            for (JSONObject o : points) out.put(o);
            points.clear();
            File f = spool(c);
            // Deleted under the lock so a drain and a reload can't interleave.
            if (f.exists()) f.delete();
        }
        return out;
    }

    static int pending() { synchronized (lock) { return points.size(); } }

    private static void loadSpool(Context c) {
        File f = spool(c);
        if (!f.exists()) return;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty()) continue;
                try {
                    points.add(new JSONObject(line));
                } catch (JSONException e) { /* torn line — skip it, the lines after it still load */ }
                // A reload keeps at most the first MAX_POINTS lines of the spool.
                if (points.size() >= MAX_POINTS) break;
            }
        } catch (Exception e) { /* unreadable — keep what parsed */ }
    }

    private void append(JSONObject p) {
        synchronized (lock) {
            // After a process restart memory starts empty: take back the points spooled before it.
            if (points.isEmpty()) loadSpool(this);
            // At the cap the oldest point is dropped from memory; the spool file is not trimmed.
            if (points.size() >= MAX_POINTS) points.remove(0);
            points.add(p);
            // Durable spool so a process kill can't lose the walk; written under the lock so a
            // drain can't delete the spool between the two writes.
            try (FileWriter fw = new FileWriter(spool(this), true)) {
                fw.write(p.toString());
                fw.write('\n');
            } catch (Exception ignored) {
                // spool is best-effort; the in-memory buffer still holds the point
            }
        }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onDestroy then resets the run state.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && intent.hasExtra("kind")) {
            kind = intent.getStringExtra("kind");
        }
        // Set once per run, so a repeat start with a new kind keeps the elapsed time.
        if (startedAt == 0) startedAt = System.currentTimeMillis();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later the type must be location for GPS to keep working while
                // the app is in the background.
                startForeground(NOTIFICATION_ID, build(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, build(this));
            }
        } catch (Exception e) {
            // The OS can refuse the foreground promotion; without it the
            // service can't trace reliably, so stop cleanly.
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }

        // Repeat start commands only refresh kind and the notification; updates are requested once
        // per run.
        if (!running) {
            running = true;
            locations = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                // Prefer GPS for path accuracy; fall back to network when GPS
                // is disabled.
                if (locations != null && locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Callbacks run on the main looper, so onLocationChanged and its file write
                    // run on the main thread.
                    locations.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                } else if (locations != null) {
                    locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                // Permission was revoked between check and start.
                running = false;
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Sticky means the system may recreate the service with a null intent, which the null
        // checks above allow for.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location l) {
        if (l == null) return;
        try {
            JSONObject p = new JSONObject();
            p.put("lat", l.getLatitude());
            p.put("lng", l.getLongitude());
            // Falls back to the wall clock when the fix has no time.
            p.put("t", l.getTime() > 0 ? l.getTime() : System.currentTimeMillis());
            // 999 marks a fix with no accuracy.
            p.put("acc", l.hasAccuracy() ? l.getAccuracy() : 999.0);
            append(p);

            // Keep the odometer in the service. Skip inaccurate fixes so
            // drift doesn't inflate the total.
            if (l.hasAccuracy() && l.getAccuracy() <= 40) {
                if (last != null) distanceM += last.distanceTo(l);
                last = l;
            }

            // Refresh the notification periodically with odometer + elapsed.
            long now = System.currentTimeMillis();
            // Refreshed at most once every 30 seconds.
            if (now - lastNotify > 30_000) {
                lastNotify = now;
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(NOTIFICATION_ID, build(this));
            }
        } catch (Exception ignored) {
            // a malformed fix is dropped, never fatal
        }
    }

    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}
    @Override public void onStatusChanged(String p, int s, Bundle b) {}

    @Override
    public void onDestroy() {
        running = false;
        startedAt = 0;
        // The odometer resets only here, when the service ends.
        distanceM = 0;
        last = null;
        if (locations != null) {
            try { locations.removeUpdates(this); } catch (Exception ignored) {}
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    static Notification build(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // Recreating an existing channel is harmless, so this runs on every build.
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "Walks and runs", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Shown while OSCY Ring traces a walk or run with the screen off.");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        Intent open = new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Live readout: odometer and elapsed minutes.
        long mins = startedAt > 0 ? (System.currentTimeMillis() - startedAt) / 60000 : 0;
        String dist;
        // Example: 1234 m shows "1.23 km" and 12345 m shows "12.3 km"; 9999 m rounds to "10.00
        // km".
        if (distanceM < 50) {
            dist = "finding GPS";
        } else {
            // Two decimals under 10 km; one above.
            dist = String.format(Locale.US,
                distanceM < 10000 ? "%.2f km" : "%.1f km", distanceM / 1000.0);
        }
        String body = dist + " \u00b7 " + mins + " min \u00b7 traced with the screen off";

        return new Notification.Builder(ctx, CHANNEL_ID)
            .setContentTitle(kind + " in progress")
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_stat_ring)
            .setColor(RingForegroundService.orbColor("gold"))
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build();
    }
}

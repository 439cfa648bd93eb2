package com.calralor.ring;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Walk and run steps straight from the platform step counter
 * (TYPE_STEP_COUNTER). The hardware counter is cumulative since boot; this
 * folds it into a per-day running total using a midnight/reboot-aware baseline.
 */
@CapacitorPlugin(
    name = "StepCounter",
    permissions = {
        @Permission(alias = "activity", strings = { Manifest.permission.ACTIVITY_RECOGNITION })
    }
)
public class StepCounterPlugin extends Plugin implements SensorEventListener {

    private SensorManager sensors;
    private Sensor counter;
    /** Cumulative since boot; -1 until the first event arrives. */
    private float lastTotal = -1f;

    @Override
    public void load() {
        sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        counter = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the step count since boot, delivered as a float.
        lastTotal = event.values[0];
        // Called here so the stored "last" reading keeps up with every event, not just with
        // getToday calls; the return value is unused.
        todaySteps();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private boolean needsPermission() {
        // Below Android 10 activity recognition is not a runtime permission, so nothing is needed
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && getPermissionState("activity") != PermissionState.GRANTED;
    }

    private void listen() {
        if (sensors != null && counter != null) {
            sensors.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The bridge is going away: stop the sensor that listen() started.
        if (sensors != null) sensors.unregisterListener(this);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        if (needsPermission()) {
            requestPermissionForAlias("activity", call, "permCallback");
            return;
        }
        listen();
        JSObject ret = new JSObject();
        ret.put("granted", true);
        call.resolve(ret);
    }

    @PermissionCallback
    private void permCallback(PluginCall call) {
        // Re-read after the dialog, since the user may have denied it.
        boolean granted = !needsPermission();
        if (granted) listen();
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @PluginMethod
    public void getToday(PluginCall call) {
        JSObject ret = new JSObject();
        // "available" reflects only whether the hardware sensor exists; without permission steps
        // are always 0.
        if (counter == null || needsPermission()) {
            ret.put("available", counter != null);
            ret.put("steps", 0);
            call.resolve(ret);
            return;
        }
        listen();
        ret.put("available", true);
        ret.put("steps", todaySteps());
        call.resolve(ret);
    }

    /** Fold the cumulative counter into today's total, resetting at midnight/reboot. */
    private int todaySteps() {
        // Until the first sensor event after listen(), today reads 0.
        if (lastTotal < 0f) return 0;
        SharedPreferences p = getContext().getSharedPreferences("atri_steps", Context.MODE_PRIVATE);
        // The day key uses the default time zone, so the reset happens at local midnight;
        // Locale.US keeps the key in ASCII digits.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        float base = p.getFloat("base", -1f);
        String day = p.getString("day", "");
        float last = p.getFloat("last", -1f);

        if (!today.equals(day) || !p.contains("base") || lastTotal < last) {
            // New day, first run, or counter reset (reboot): on a new day
            // re-anchor at the last known reading so steps since it count
            // toward today; after a reboot the same day, carry the steps
            // counted before it; otherwise re-anchor at the current total.
            base = today.equals(day) && lastTotal < last ? base - last
                : !today.equals(day) && last >= 0f && last <= lastTotal ? last : lastTotal;
            p.edit().putFloat("base", base).putString("day", today).apply();
        }
        // Written on every call so the next day's re-anchor has a recent reading; apply() persists
        // asynchronously.
        p.edit().putFloat("last", lastTotal).apply();
        return Math.round(lastTotal - base);
    }
}

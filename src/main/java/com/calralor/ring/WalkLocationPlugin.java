/*
 * Bridges the web layer to the walk recorder service, and every method resolves its call with a
 * result object instead of rejecting. start checks location permission, can clear leftover points
 * through WalkLocationService.drain, then launches the foreground service with the walk kind. stop
 * and drain hand back the points the service buffered. status reads the service's static running,
 * pending and kind fields. Permission prompts come back through permCallback.
 */
package com.calralor.ring;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;

/**
 * JS bridge for the Walk recorder. The web layer asks for permission, starts
 * the foreground location service, and drains whatever points it buffered.
 */
@CapacitorPlugin(
    name = "WalkLocation",
    permissions = {
        @Permission(
            alias = "location",
            strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
        )
    }
)
public class WalkLocationPlugin extends Plugin {

    // A fine or a coarse grant each counts, so a coarse-only grant still lets start launch the
    // service.
    private boolean hasLocation() {
        Context c = getContext();
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // When permission is already held, the call resolves at once with no prompt; otherwise it
        // waits for permCallback.
        if (!hasLocation()) {
            requestPermissionForAlias("location", call, "permCallback");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("granted", true);
        call.resolve(ret);
    }

    @PermissionCallback
    private void permCallback(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports the state after the prompt, so a denial resolves with granted false rather than
        // an error.
        ret.put("granted", hasLocation());
        call.resolve(ret);
    }

    @PluginMethod
    public void start(PluginCall call) {
        JSObject ret = new JSObject();
        // Without permission the service is never started; the caller gets ok false and reason
        // "permission".
        if (!hasLocation()) {
            ret.put("ok", false);
            ret.put("reason", "permission");
            call.resolve(ret);
            return;
        }
        try {
            // A fresh walk must not inherit points left behind by an earlier
            // one, so clear the buffer and spool before starting.
            if (Boolean.TRUE.equals(call.getBoolean("fresh", false))) {
                // The drained points are discarded here; only the clearing matters.
                WalkLocationService.drain(getContext());
            }
            Intent i = new Intent(getContext(), WalkLocationService.class);
            // Defaults to "Walk"; the service copies it into its static kind, which titles the
            // notification.
            i.putExtra("kind", call.getString("kind", "Walk"));
            getContext().startForegroundService(i);
            ret.put("ok", true);
        } catch (Exception e) {
            ret.put("ok", false);
            // A refused start becomes ok false, with the exception message or "failed" when that
            // message is null.
            ret.put("reason", e.getMessage() == null ? "failed" : e.getMessage());
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            getContext().stopService(new Intent(getContext(), WalkLocationService.class));
        } catch (Exception ignored) {
            // stopping is best-effort
        }
        // Final drain of whatever the service buffered.
        ret.put("points", toJs(WalkLocationService.drain(getContext())));
        call.resolve(ret);
    }

    @PluginMethod
    public void drain(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("points", toJs(WalkLocationService.drain(getContext())));
        ret.put("running", WalkLocationService.running);
        call.resolve(ret);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("running", WalkLocationService.running);
        // Counts only in-memory points, so spooled points not yet reloaded after a process restart
        // are not included.
        ret.put("pending", WalkLocationService.pending());
        ret.put("permission", hasLocation());
        ret.put("kind", WalkLocationService.kind);
        call.resolve(ret);
    }

    // Copies element by element; an element whose read throws is skipped, so the result can be
    // shorter than src.
    private static JSArray toJs(JSONArray src) {
        JSArray out = new JSArray();
        for (int i = 0; i < src.length(); i++) {
            try {
                out.put(src.get(i));
            } catch (Exception ignored) {
                // skip entries that can't be read
            }
        }
        return out;
    }
}

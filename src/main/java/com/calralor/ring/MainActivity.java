/*
 * Starts the app's Capacitor bridge with the HealthConnect, StepCounter and WalkLocation plugins,
 * which are registered before super.onCreate so that the bridge it builds includes them.
 */
package com.calralor.ring;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(HealthConnectPlugin.class);
        registerPlugin(StepCounterPlugin.class);
        registerPlugin(WalkLocationPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

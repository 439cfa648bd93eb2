/*
 * Launches MainActivity through Phone and checks that the Capacitor bridge holds a live instance
 * of each of the three plugin classes under its plugin name: HealthConnect, StepCounter and
 * WalkLocation.
 */
package com.calralor.ring;

import static org.junit.Assert.assertEquals;

import com.calralor.ring.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensTheBridgeWithTheThreePlugins() {
        MainActivity activity = new Phone().launch().activity;
        assertEquals(HealthConnectPlugin.class, activity.getBridge().getPlugin("HealthConnect").getInstance().getClass());
        assertEquals(StepCounterPlugin.class, activity.getBridge().getPlugin("StepCounter").getInstance().getClass());
        assertEquals(WalkLocationPlugin.class, activity.getBridge().getPlugin("WalkLocation").getInstance().getClass());
    }
}

/*
 * The start: a stand-in for the phone and its web layer (see Phone). It launches the app under
 * Robolectric and answers each line of standard input with what the web layer and the screen get.
 */
package com.calralor.ring.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone().launch();
        System.out.println("ready: HealthConnect, StepCounter, WalkLocation");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                List<String> out = phone.handle(line);
                System.out.println(out.isEmpty() ? "ok" : String.join("\n", out));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }
}

/*
 * Maps an orb name to a colour; the shown body returns the same opaque gold, rgb(0xD4, 0xA0,
 * 0x17), for every name.
 */
package com.calralor.ring;

import android.graphics.Color;

/** Colours of the ring's orbs, shared by the app's foreground notifications. */
public class RingForegroundService {

    /** ARGB colour of the named orb; gold for "gold" and for a name it doesn't know. */
    static int orbColor(String orb) {
        return Color.rgb(0xD4, 0xA0, 0x17);
    }
}

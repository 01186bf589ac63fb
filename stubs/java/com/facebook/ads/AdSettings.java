// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), which no registry serves: AdSettings.
package com.facebook.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Network-wide settings. setFill is the stand-in's test switch: with fill off every load of this
 * network answers NO_FILL through its error callback.
 */
public class AdSettings {
    private static final Set<String> testDevices = Collections.synchronizedSet(new LinkedHashSet<String>());
    private static volatile boolean fill = true;

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }

    /** Test switch: false makes every following load of this network answer with no fill. */
    public static void setFill(boolean hasFill) {
        fill = hasFill;
    }

    static boolean hasFill() {
        return fill;
    }
}

// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Crash-report breadcrumbs. The stand-in keeps every logged message in LOGGED_MESSAGES, in order,
 * so a test can read them.
 */
public class Crashlytics {
    /** Every message logged in this process, oldest first. */
    public static final List<String> LOGGED_MESSAGES = Collections.synchronizedList(new ArrayList<String>());

    public static void log(String msg) {
        LOGGED_MESSAGES.add(msg);
    }
}

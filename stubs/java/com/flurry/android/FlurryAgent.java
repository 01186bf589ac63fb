// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which no registry serves.
package com.flurry.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flurry analytics calls. The stand-in keeps every logged event in LOGGED_EVENTS, in order, so a
 * test can read them; the session is the process, identified by its start time. setFill is the
 * stand-in's test switch for Flurry's ads (com.flurry.android.ads): with fill off every fetch
 * answers a FETCH error.
 */
public final class FlurryAgent {

    /** One logged event: its name and its parameters (empty when logged without any). */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, String> parameters;

        LoggedEvent(String name, Map<String, String> parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }

    /** Every event logged in this process, oldest first. */
    public static final List<LoggedEvent> LOGGED_EVENTS = Collections.synchronizedList(new ArrayList<LoggedEvent>());

    private static final String sessionId = String.valueOf(System.currentTimeMillis());
    private static volatile boolean fill = true;

    private FlurryAgent() {
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void logEvent(String eventId) {
        // Nothing is sent anywhere; the real agent queues events for Flurry's servers.
        LOGGED_EVENTS.add(new LoggedEvent(eventId, Collections.<String, String>emptyMap()));
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        LOGGED_EVENTS.add(new LoggedEvent(eventId, parameters == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(parameters))));
    }

    /** Test switch: false makes every following fetch of a Flurry ad answer with a FETCH error. */
    public static void setFill(boolean hasFill) {
        fill = hasFill;
    }

    /** Whether Flurry's ads fill (read by the stand-in's ad classes). */
    public static boolean hasFill() {
        return fill;
    }
}

package com.elnovik.nfa;

import com.elnovik.utilities.SharedPreference;

import java.util.concurrent.TimeUnit;

/**
 * Counts impressions of an ad unit, or of a network within an ad unit, against a {@link CapLimit}.
 * The count and the start of the current period are kept in preferences under the limiter's key,
 * so limiters with the same key share them and they survive restarts. Without a cap nothing is
 * limited.
 */
public class CapLimiter {

    private final String key;
    private final CapLimit cap;

    public CapLimiter(String adUnit, CapLimit cap) {
        // Ad unit limiters use the key "cap_" plus the ad unit; network limiters append "_" plus
        // the network name, so the two never share a count.
        this.key = "cap_" + adUnit;
        this.cap = cap;
    }

    public CapLimiter(String adUnit, String networkName, CapLimit cap) {
        this.key = "cap_" + adUnit + "_" + networkName;
        this.cap = cap;
    }

    public CapLimiter(Network network) {
        this(network.getAdUnit(), network.getNetworkName(), network.getCapLimit());
    }

    public boolean hasReachedCap() {
        // An expired period counts as not reached, however high the stored count is, because the
        // next recordImpression starts over at 1.
        if (cap == null || isPeriodOver()) {
            return false;
        }
        // With impressions 3, the third impression recorded within the period makes this true.
        return SharedPreference.readInteger(key, 0) >= cap.getImpressions();
    }

    public void recordImpression() {
        if (isPeriodOver()) {
            // A new period starts with this impression
            SharedPreference.writeLong(key + "_start", System.currentTimeMillis());
            SharedPreference.writeInteger(key, 1);
        } else {
            SharedPreference.writeInteger(key, SharedPreference.readInteger(key, 0) + 1);
        }
    }

    private boolean isPeriodOver() {
        long periodStart = SharedPreference.readLong(key + "_start", 0);
        // Without a cap the period is 0 ms, so every period is over: the count restarts at 1 on
        // each impression and is never limited.
        long period = TimeUnit.HOURS.toMillis(cap != null ? cap.getHours() : 0);
        // A missing start reads as 0, so the first check finds the period over. With hours 24 the
        // period is 86,400,000 ms, far less than the current epoch time.
        return System.currentTimeMillis() - periodStart >= period;
    }
}

package com.elnovik.nfa;

/**
 * One ad network of the ad config's waterfall (Gson element of "networks"). Networks are ordered by
 * priority, the lowest value being the preferred one; the ad unit is set after parsing.
 */
public class Network implements Comparable<Network> {

    /**
     * Gson sets these fields from the config by name; priority has no setter and comes only from
     * parsing.
     */
    private String networkName;
    private int priority;
    private String adUnit;
    private CapLimit capLimit;
    /**
     * Gson leaves this null when the config has no "customFields" object, so callers get null from
     * getCustomFields.
     */
    private CustomFields customFields;
    /**
     * Whether the network is worth preloading ads from when it is not the best one.
     */
    private boolean valuable;

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public int getPriority() {
        return priority;
    }

    public String getAdUnit() {
        return adUnit;
    }

    /**
     * Part of the CapLimiter preference key, so it must be set before a limiter is built from this
     * network.
     */
    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public CapLimit getCapLimit() {
        return capLimit;
    }

    public void setCapLimit(CapLimit capLimit) {
        this.capLimit = capLimit;
    }

    public CustomFields getCustomFields() {
        return customFields;
    }

    public boolean isValuble() {
        return valuable;
    }

    @Override
    public int compareTo(Network another) {
        // Lower priority sorts first, and equal priorities compare as 0. Comparing rather than
        // subtracting cannot overflow for any two int values.
        return priority < another.priority ? -1 : priority > another.priority ? 1 : 0;
    }

    @Override
    public String toString() {
        // For example "name(2)".
        return networkName + "(" + priority + ")";
    }

    /**
     * Network specific fields of the config ("customFields").
     */
    public static class CustomFields {
        /**
         * Each field stays null when the config omits it.
         */
        private String placementID;
        private String placementKey;
        private String dfpPath;

        public String getPlacementID() {
            return placementID;
        }

        public String getPlacementKey() {
            return placementKey;
        }

        public String getDfpPath() {
            return dfpPath;
        }
    }
}

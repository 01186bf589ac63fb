package com.elnovik.nfa;

/**
 * Impression cap of an ad unit or network (Gson object "capLimit" of the ad config): at most
 * impressions shown within a period of the given hours.
 */
public class CapLimit {

    /**
     * Gson fills these fields from the config by name, so they must keep the names of the JSON
     * keys.
     */
    private int impressions;
    /**
     * The length of one counting period, in hours.
     */
    private int hours;

    public CapLimit(int impressions, int hours) {
        this.impressions = impressions;
        this.hours = hours;
    }

    public int getImpressions() {
        return impressions;
    }

    public int getHours() {
        return hours;
    }
}

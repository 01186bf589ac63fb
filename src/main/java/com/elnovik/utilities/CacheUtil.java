package com.elnovik.utilities;

import android.text.format.DateUtils;

/**
 * The CacheUtil maintains global cache expiration timings
 *
 */
public class CacheUtil {

    /** Default expiration period */
    private static final long timerPeriod = DateUtils.HOUR_IN_MILLIS;

    /**
     * Returns a boolean on whehter a certain key's cache is expired. Defaults to one hour
     * @param key - key
     * @return - boolean
     */
    public static boolean isCacheExpired(String key) {
        return isCacheExpired(key, timerPeriod);
    }

    /**
     * Checking has a side effect. When it reports expired, the timestamp is reset, so the next
     * call returns false for a full period. A missing or zero timestamp counts as expired.
     */
    public static boolean isCacheExpired(String key, long cachePeriod) {
        boolean expired = false;

        if(SharedPreference.readLong(key, 0) == 0) {
            expired = true;
            SharedPreference.writeLong(key, System.currentTimeMillis());
        } else {
            long difference = System.currentTimeMillis() - SharedPreference.readLong(key, 0);
            long timeUntilExpired = cachePeriod - difference;
            // Example with a period of one hour (3600000 ms): a timestamp 1800000 ms old leaves
            // 1800000 and is not expired. At exactly 3600000 ms old the result is 0, which still
            // counts as fresh.
            if(timeUntilExpired < 0) {
                expired = true;
                //reset the path time stamp
                SharedPreference.writeLong(key, System.currentTimeMillis());
            }
        }
        return expired;
    }

    public static void forceExpiration(String key) {
        // Writing 0 makes the next check report expired.
        SharedPreference.writeLong(key, 0);
    }

    public static void unExpire(String key) {
        // Restarts the period without reporting expired.
        SharedPreference.writeLong(key, System.currentTimeMillis());
    }
}

package com.elnovik.utilities;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "ago" texts, and the cache expiry that follows the same clock. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilTest {

    /**
     * Units in milliseconds.
     */
    private static final long SEC = 1000, MIN = 60 * SEC, HOUR = 60 * MIN, DAY = 24 * HOUR;

    @Test
    public void agoTextsTakeTheLargestPassedUnit() {
        long now = System.currentTimeMillis();
        // A time in the future reads "0s", never a negative.
        assertEquals("0s", DateTimeUtil.getFormatedTime(now + HOUR));
        // Units are truncated, not rounded: 30.2 s gives "30s", 90 s gives "1m", 23 h 59 m gives
        // "23h", and 47 h gives "1d".
        assertEquals("30s", DateTimeUtil.getFormatedTime(now - 30 * SEC - 200));
        assertEquals("1m", DateTimeUtil.getFormatedTime(now - 90 * SEC));
        assertEquals("23h", DateTimeUtil.getFormatedTime(now - 23 * HOUR - 59 * MIN));
        assertEquals("1d", DateTimeUtil.getFormatedTime(now - 47 * HOUR));
        assertEquals("3d", DateTimeUtil.getFormatedTime(now - 3 * DAY - HOUR));
        // a ban shows the time left; an ended one nothing
        assertEquals("2h", DateTimeUtil.getBanTime(now + 2 * HOUR + 10 * MIN));
        // A ban that has ended shows "0s".
        assertEquals("0s", DateTimeUtil.getBanTime(now - HOUR));
    }

    @Test
    public void cacheExpiresAfterItsPeriodAndStartsAgain() {
        long now = System.currentTimeMillis();
        // never stamped: expired, and stamped now
        assertTrue(CacheUtil.isCacheExpired("feed"));
        assertFalse(CacheUtil.isCacheExpired("feed"));
        // one hour unless a period is given
        SharedPreference.writeLong("feed", now - 59 * MIN);
        assertFalse(CacheUtil.isCacheExpired("feed"));
        SharedPreference.writeLong("feed", now - 61 * MIN);
        assertTrue(CacheUtil.isCacheExpired("feed"));
        // Ten minutes old is fresh for a 15-minute period and expired for a 5-minute one.
        SharedPreference.writeLong("ads", now - 10 * MIN);
        assertFalse(CacheUtil.isCacheExpired("ads", 15 * MIN));
        assertTrue(CacheUtil.isCacheExpired("ads", 5 * MIN));
        // unExpire stamps the cache fresh (as a fetch does); forceExpiration makes it read expired
        CacheUtil.unExpire("ads");
        assertFalse(CacheUtil.isCacheExpired("ads", 5 * MIN));
        CacheUtil.forceExpiration("ads");
        assertTrue(CacheUtil.isCacheExpired("ads", 5 * MIN));
    }
}

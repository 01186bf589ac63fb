package com.elnovik.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheUtilTest {

    @Test
    public void cacheExpiresAfterItsPeriodAndStartsAgain() {
        long now = System.currentTimeMillis();
        // never stamped: expired, and stamped now
        assertTrue(CacheUtil.isCacheExpired("feed"));
        assertFalse(CacheUtil.isCacheExpired("feed"));
        // the default period is one hour
        SharedPreference.writeLong("feed", now - 59 * 60000);
        assertFalse(CacheUtil.isCacheExpired("feed"));
        SharedPreference.writeLong("feed", now - 61 * 60000);
        assertTrue(CacheUtil.isCacheExpired("feed"));
        assertFalse(CacheUtil.isCacheExpired("feed"));
        // a period of its own
        SharedPreference.writeLong("ads", now - 10 * 60000);
        assertFalse(CacheUtil.isCacheExpired("ads", 15 * 60000));
        assertTrue(CacheUtil.isCacheExpired("ads", 5 * 60000));
        // a fetch stamps the cache; unExpire clears the stamp
        CacheUtil.forceExpiration("ads");
        assertFalse(CacheUtil.isCacheExpired("ads", 5 * 60000));
        CacheUtil.unExpire("ads");
        assertTrue(CacheUtil.isCacheExpired("ads", 5 * 60000));
    }
}

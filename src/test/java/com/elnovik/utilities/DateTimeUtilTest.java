package com.elnovik.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilTest {

    private static final long SEC = 1000, MIN = 60 * SEC, HOUR = 60 * MIN, DAY = 24 * HOUR;

    @Test
    public void agoTextsTakeTheLargestPassedUnit() {
        long now = System.currentTimeMillis();
        assertEquals("0s", DateTimeUtil.getFormatedTime(now + HOUR));
        assertEquals("30s", DateTimeUtil.getFormatedTime(now - 30 * SEC - 200));
        assertEquals("1m", DateTimeUtil.getFormatedTime(now - 90 * SEC));
        assertEquals("59m", DateTimeUtil.getFormatedTime(now - 59 * MIN - 30 * SEC));
        assertEquals("2h", DateTimeUtil.getFormatedTime(now - 2 * HOUR - 5 * MIN));
        assertEquals("23h", DateTimeUtil.getFormatedTime(now - 23 * HOUR - 59 * MIN));
        assertEquals("1d", DateTimeUtil.getFormatedTime(now - 47 * HOUR));
        assertEquals("3d", DateTimeUtil.getFormatedTime(now - 3 * DAY - HOUR));
        // a ban shows the time left; an ended one shows nothing left
        assertEquals("2h", DateTimeUtil.getBanTime(now + 2 * HOUR + 10 * MIN));
        assertEquals("0s", DateTimeUtil.getBanTime(now - HOUR));
    }
}

package com.elnovik.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "ago" texts of the article header and the story cards. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilTest {

    private static String ago(long millis) {
        return DateTimeUtil.getFormatedTime(System.currentTimeMillis() - millis);
    }

    @Test
    public void agoTextsByUnit() {
        long s = 1000, m = 60 * s, h = 60 * m, d = 24 * h;
        assertEquals("30s", ago(30 * s + 200));
        assertEquals("5m", ago(5 * m + s));
        assertEquals("3h", ago(3 * h + s));
        assertEquals("23h", ago(d - s));
        assertEquals("1d", ago(47 * h));
        assertEquals("2d", ago(2 * d + s));
        assertEquals("0s", ago(-m));
    }
}

/*
 * Turns timestamps into short localized text and into elapsed amounts. getFormatedTime picks the
 * largest unit that the gap from now strictly exceeds and fills a string resource with the
 * truncated count. RTL builds use separate strings for one hour, two hours and one minute.
 * getBanTime reuses that formatter for time remaining. The *Since helpers return fractional
 * elapsed spans as doubles.
 */
package com.elnovik.utilities;

import android.content.res.Resources;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimeUtil {

    public static String getBanTime(long banEndTime) {
        long currentTime = System.currentTimeMillis();
        // leftTime is the remaining ban time, clamped at 0 once the ban has ended. Shifting now
        // back by leftTime lets the "ago" formatter show the time left. For a ban ending in 90
        // minutes, leftTime is 5,400,000 ms and the text shows 1 hour, because the count is
        // truncated. An ended ban shows 0 seconds.
        long leftTime = Math.max(banEndTime - currentTime, 0);
        long timestamp = currentTime - leftTime;
        return getFormatedTime(timestamp);
    }

    public static String getFormatedTime(long timeInMillis) {
        long differenceInMillis;
        long dayInMillis = 24 * 60 * 60 * 1000;
        long hoursInMillis = 60 * 60 * 1000;
        long minsInMillis = 60 * 1000;
        long secsInMillis = 1000;
        String formatedTime;
        boolean isRTL = ElnoVikApplication.isHebrewApp();
        differenceInMillis = System.currentTimeMillis() - timeInMillis;
        // Timestamps in the future are clamped to 0 seconds, so the output is never negative.
        differenceInMillis = Math.max(0, differenceInMillis);
        Resources mResources = ElnoVikApplication.getinstance().getResources();

        // The thresholds are strict, so exactly 86,400,000 ms falls to the hour branch and shows
        // 24 hours. 1.9 days shows 1 day, because integer division truncates.
        if (differenceInMillis > dayInMillis) {
            formatedTime = String.format(mResources.getString(R.string.dayAgo), String.valueOf(differenceInMillis / dayInMillis));
        } else if (differenceInMillis > hoursInMillis) {
            if (isRTL) {
                if ((differenceInMillis / hoursInMillis) == 1) {
                    formatedTime = mResources.getString(R.string.hour);
                } else if ((differenceInMillis / hoursInMillis) == 2) {
                    formatedTime = mResources.getString(R.string.two_hours);
                } else {
                    formatedTime = String.format(mResources.getString(R.string.hrAgo), String.valueOf(differenceInMillis / hoursInMillis));
                }
            } else {
                formatedTime = String.format(mResources.getString(R.string.hrAgo), String.valueOf(differenceInMillis / hoursInMillis));
            }
        } else if (differenceInMillis > minsInMillis) {
            if (isRTL && (differenceInMillis / minsInMillis) == 1) {
                formatedTime = mResources.getString(R.string.minute);
            } else {
                formatedTime = String.format(mResources.getString(R.string.minAgo), String.valueOf(differenceInMillis / minsInMillis));
            }
        } else {
            formatedTime = String.format(mResources.getString(R.string.secAgo), String.valueOf(differenceInMillis / secsInMillis));
        }
        return formatedTime;
    }

    public static String getFormattedDate(long publicationDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(publicationDate);
        // Uses pattern "dd/MM/yy" with the default locale and time zone, and formats
        // publicationDate directly.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        return sdf.format(publicationDate);
    }

    public static double minsSince(long fBackgroundTimestamp) {
        // Dividing by a double keeps the fraction: 90,000 ms gives 1.5. A timestamp in the future
        // gives a negative result, and the same holds for the helpers below.
        return (System.currentTimeMillis() - fBackgroundTimestamp) / 60000.0;
    }

    public static double daysSince(long timeStamp) {
        return (System.currentTimeMillis() - timeStamp) / 86400000.0;
    }

    public static long millisSince(long timeStamp) {
        return System.currentTimeMillis() - timeStamp;
    }

    public static double hoursSince(long timeStamp) {
        return (System.currentTimeMillis() - timeStamp) / 3600000.0;
    }


}

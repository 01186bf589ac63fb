// Stand-in for Google Mobile Ads (Play Services ads): AdSize, banner sizes.
package com.google.android.gms.ads;

/**
 * Banner size in dp; SMART_BANNER uses -1 (full width) and -2 (automatic height).
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

/*
 * Sizes a thumbnail container from the screen width: large images get a 16:9 height, videos 4:3,
 * and other types zero, all cut to 70% in landscape. The screen width is measured once and held in
 * a static field until reset.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ImageViewAspectRatioUtil {
    /**
     * -1 marks the width as not yet measured.
     */
    private static int screenWidth = -1;
    public static final int NO_IMAGE = 1;
    public static final int SMALL_IMAGE = 2;
    public static final int LARGE_IMAGE = 3;
    public static final int VIDEO = 4;
    

    public static ViewGroup.LayoutParams updateLayoutParams(int imageType, View mThumnailContainer) {
        
        int height = 0, displayWidth = getDisplayWidth(mThumnailContainer.getContext());
        // A type outside the four constants keeps height 0.
        switch (imageType) {
        
            case LARGE_IMAGE:
                // The division is done in integers before ceil, so the fraction is already gone:
                // 1080 gives 9720 / 16 = 607.
                height = (int) Math.ceil(displayWidth*9/16);
                break;

            case SMALL_IMAGE:
                height = 0;
                break;

            case NO_IMAGE:
                height = 0;
                break;
                
            case VIDEO:
                // 1080 gives 3240 / 4 = 810.
                height = (int) Math.ceil(displayWidth*3/4);
                break;
        }
        
        // The container's own LayoutParams object is modified and returned, with width forced to
        // MATCH_PARENT.
        ViewGroup.LayoutParams lp = mThumnailContainer.getLayoutParams();
        if(mThumnailContainer.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        	// The compound assignment casts back to int, truncating: 607 becomes 424.
        	height *= 0.7;
        }
        lp.height = height;
    	lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        return lp;
    }

    public static int getDisplayWidth(Context mContext) {
        // The first caller's display width, in pixels for the orientation at that moment, is kept
        // for every later call.
        if(screenWidth == -1) {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }
        return screenWidth; 
    }
    
    /**
     * Clears the cached screen width so it gets re-calculated
     */
    public static void resetScreenWidth() {
        screenWidth = -1;
    }
    
}

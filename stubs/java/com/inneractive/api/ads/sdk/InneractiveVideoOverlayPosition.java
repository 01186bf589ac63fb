// Stand-in for the Inneractive SDK (com.inneractive.api.ads.sdk), which no registry serves: InneractiveVideoOverlayPosition.
package com.inneractive.api.ads.sdk;

/**
 * Corner of a video ad where an overlay control sits.
 */
public enum InneractiveVideoOverlayPosition {
    Top_Left, Bottom_Left
}

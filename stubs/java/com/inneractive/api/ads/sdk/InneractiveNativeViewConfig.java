// Stand-in for the Inneractive SDK (com.inneractive.api.ads.sdk), which no registry serves: InneractiveNativeViewConfig.
package com.inneractive.api.ads.sdk;

/**
 * How a bound native ad is shown; the setters chain.
 */
public class InneractiveNativeViewConfig {
    private boolean inFeed;
    private boolean videoAutoPlay;
    private boolean videoStartMuted;

    public InneractiveNativeViewConfig() {
    }

    public InneractiveNativeViewConfig setInFeed(boolean inFeed) {
        this.inFeed = inFeed;
        return this;
    }

    public InneractiveNativeViewConfig setVideoAutoPlay(boolean videoAutoPlay) {
        this.videoAutoPlay = videoAutoPlay;
        return this;
    }

    public InneractiveNativeViewConfig setVideoStartMuted(boolean videoStartMuted) {
        this.videoStartMuted = videoStartMuted;
        return this;
    }
}

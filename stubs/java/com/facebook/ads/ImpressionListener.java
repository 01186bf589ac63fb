// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), which no registry serves: ImpressionListener.
package com.facebook.ads;

/**
 * Told when an ad's impression is logged.
 */
public interface ImpressionListener {
    void onLoggingImpression(Ad ad);
}

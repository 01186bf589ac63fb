// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), which no registry serves: Ad.
package com.facebook.ads;

/**
 * Any Audience Network ad; the type the listeners are called with.
 */
public interface Ad {
}

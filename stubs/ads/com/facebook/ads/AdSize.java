/*
 * STAND-IN for the Facebook Audience Network ad SDK (no registry here serves it, and ads are not
 * rebuilt): only the members the app calls. It serves no ad and calls no listener.
 */
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_90 = new AdSize();

    private AdSize() {
    }
}

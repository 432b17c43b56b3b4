/*
 * STAND-IN for the Facebook Audience Network ad SDK (no registry here serves it, and ads are not
 * rebuilt): only the members the app calls. It serves no ad and calls no listener.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
    }

    public void setAdListener(InterstitialAdListener listener) {
    }

    public boolean show() {
        return false;
    }
}

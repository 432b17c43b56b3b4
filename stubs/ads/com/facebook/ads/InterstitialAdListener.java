/*
 * STAND-IN for the Facebook Audience Network ad SDK (no registry here serves it, and ads are not
 * rebuilt): only the members the app calls. It serves no ad and calls no listener.
 */
package com.facebook.ads;

public interface InterstitialAdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}

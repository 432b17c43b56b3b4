/*
 * STAND-IN for the Facebook Audience Network ad SDK (no registry here serves it, and ads are not
 * rebuilt): only the members the app calls. It serves no ad and calls no listener,
 * so it is an empty layout that takes no room.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }
}

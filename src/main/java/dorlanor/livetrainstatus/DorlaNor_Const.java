package dorlanor.livetrainstatus;

/**
 * App-wide settings: whether the ad code runs, the ad placement ids, and the privacy policy page
 * shipped in the app's assets.
 */
public class DorlaNor_Const {
    public static final boolean isActive_Flag = true;
    public static final String FB_BANNER_AD_PUB_ID = "YOUR_BANNER_PLACEMENT_ID";
    public static final String FB_INTRESTITIAL_AD_PUB_ID = "YOUR_INTERSTITIAL_PLACEMENT_ID";
    public static final String PRIVACY_POLICY = "file:///android_asset/privacy_policy.html";
}

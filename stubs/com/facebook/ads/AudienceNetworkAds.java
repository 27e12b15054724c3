// Stand-in for the Meta Audience Network SDK (not served here): AudienceNetworkAds.initialize, which does nothing here.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    /**
     * Here nothing starts, unlike the SDK.
     */
    public static void initialize(Context context) {
    }
}

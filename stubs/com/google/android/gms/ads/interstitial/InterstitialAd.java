// Stand-in for the Google Mobile Ads SDK (not served here): interstitial.InterstitialAd (load, setFullScreenContentCallback, show).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.internal.ads.Al;
import com.google.android.gms.internal.ads.np;

public class InterstitialAd {

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;

    /** Made by the loader when a load fills. */
    public InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The result reaches the callback later, on the main thread. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        try {
            new Al(context, adUnitId).f(adRequest.a(), loadCallback);
        } catch (IllegalStateException e) {
            np.c(context).a(e, "InterstitialAd.load");
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    /** The ad is shown and closed at once: the shown, then the dismissed callback runs. */
    public void show(Activity activity) {
        FullScreenContentCallback callback = this.fullScreenContentCallback;
        // Without a callback nothing happens here; the SDK would still display the ad.
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}

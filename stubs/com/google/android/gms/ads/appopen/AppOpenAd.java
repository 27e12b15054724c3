// Stand-in for the Google Mobile Ads SDK (not served here): appopen.AppOpenAd and its AppOpenAdLoadCallback.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.internal.ads.Zd;
import com.google.android.gms.internal.ads.np;

public class AppOpenAd {

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;

    /** Made by the loader when a load fills. */
    public AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The result reaches the callback later, on the main thread, through onAdLoaded(Object). */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            AppOpenAdLoadCallback loadCallback) {
        try {
            new Zd(context, adUnitId, adRequest.a(), 3, loadCallback).a();
        } catch (IllegalStateException e) {
            np.c(context).a(e, "AppOpenAd.load");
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

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback {
    }
}

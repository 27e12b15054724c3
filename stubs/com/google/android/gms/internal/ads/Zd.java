// Stand-in for an internal class of the Google Mobile Ads SDK (not served here): Zd, the app-open ad loader behind AppOpenAd.load.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;

/** One load of an app-open ad; with no ad server it ends in "no fill" unless a test fills. */
public final class Zd {

    private final String adUnitId;
    private final AppOpenAd.AppOpenAdLoadCallback callback;

    public Zd(Context context, String adUnitId, AdRequest request, int orientation,
              AppOpenAd.AppOpenAdLoadCallback callback) {
        this.adUnitId = adUnitId;
        this.callback = callback;
    }

    /** Starts the load; the callback runs on the main thread. */
    public void a() {
        final boolean fill = MobileAds.isTestFill();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    callback.onAdLoaded((Object) new AppOpenAd(adUnitId));
                } else {
                    callback.onAdFailedToLoad(LoadAdError.noFill());
                }
            }
        });
    }
}

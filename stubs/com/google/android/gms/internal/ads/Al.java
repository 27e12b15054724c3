// Stand-in for an internal class of the Google Mobile Ads SDK (not served here): Al, the interstitial loader behind InterstitialAd.load.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/** Loads interstitials for one ad unit; with no ad server a load ends in "no fill" unless a test fills. */
public final class Al {

    private final String adUnitId;

    public Al(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Starts one load; the callback runs on the main thread. */
    public void f(AdRequest request, final AdLoadCallback callback) {
        final boolean fill = MobileAds.isTestFill();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    callback.onAdLoaded((Object) new InterstitialAd(adUnitId));
                } else {
                    callback.onAdFailedToLoad(LoadAdError.noFill());
                }
            }
        });
    }
}

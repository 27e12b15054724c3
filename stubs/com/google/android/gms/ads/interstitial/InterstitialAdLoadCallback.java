// Stand-in for the Google Mobile Ads SDK (not served here): interstitial.InterstitialAdLoadCallback.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

/**
 * Callers override either onAdLoaded(InterstitialAd) or onAdLoaded(Object); the loader calls
 * onAdLoaded(Object), which by default forwards to the typed one.
 */
public abstract class InterstitialAdLoadCallback extends AdLoadCallback {

    @Override
    public void onAdLoaded(Object ad) {
        onAdLoaded((InterstitialAd) ad);
    }

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}

// Stand-in for the Google Mobile Ads SDK (not served here): the base of the ad load callbacks.
package com.google.android.gms.ads;

/**
 * Not generic: callers override onAdLoaded(Object) as well as the typed onAdLoaded of the
 * subclasses, and a type parameter would make the first a name clash. Loaders call
 * onAdLoaded(Object); the subclasses forward it to their typed method.
 */
public abstract class AdLoadCallback {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded(Object ad) {
    }
}

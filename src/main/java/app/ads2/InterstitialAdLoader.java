/*
 * Carries a context, ad unit id, request and callback so that an interstitial load can be started
 * later as a Runnable, for example on another thread.
 */
package app.ads2;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.internal.ads.Al;
import com.google.android.gms.internal.ads.np;

public final class InterstitialAdLoader implements Runnable {

    public final Context context;
    public final String adUnitId;
    public final AdRequest adRequest;
    public final AdLoadCallback callback;

    public InterstitialAdLoader(Context context, String adUnitId, AdRequest adRequest,
                                AdLoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // Any IllegalStateException from building Al or calling f is caught and passed to np
            // with the label below, so run() does not throw it.
            new Al(context, adUnitId).f(adRequest.a(), callback);
        } catch (IllegalStateException e) {
            np.c(context).a(e, "InterstitialAd.load");
        }
    }
}

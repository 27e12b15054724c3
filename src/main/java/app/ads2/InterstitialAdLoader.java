package app.ads2;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.internal.ads.Al;
import com.google.android.gms.internal.ads.np;

/**
 * Runnable that performs one interstitial load using the context, unit id, request and callback
 * captured at construction.
 */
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
        Context context = this.context;
        String adUnitId = this.adUnitId;
        AdRequest adRequest = this.adRequest;
        AdLoadCallback callback = this.callback;
        try {
            Al al = new Al(context, adUnitId);
            al.f(adRequest.a(), callback);
        } catch (IllegalStateException e) {
            // An IllegalStateException from creating or loading is handed to np under this tag and
            // not thrown out of run(). Other exceptions still propagate.
            np reporter = np.c(context);
            reporter.a(e, "InterstitialAd.load");
        }
    }
}

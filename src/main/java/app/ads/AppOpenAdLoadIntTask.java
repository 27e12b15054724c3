/*
 * Runnable that keeps a context, ad unit id, AdRequest, orientation int and AppOpenAd load
 * callback. On run it passes them to a new Zd, with adRequest.a() in place of the request, and
 * then calls that Zd's a(). An IllegalStateException from that step is passed with the label
 * "AppOpenAd.load" to np.c(context).a instead of escaping run.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.internal.ads.Zd;
import com.google.android.gms.internal.ads.np;

public final class AppOpenAdLoadIntTask implements Runnable {
    public final Context context;
    public final AppOpenAd.AppOpenAdLoadCallback callback;
    public final String adUnitId;
    public final AdRequest adRequest;
    /**
     * Forwarded unchanged as Zd's fourth argument, the slot where AppOpenAdLoadTask always passes
     * 3.
     */
    public final int orientation;
    
    public AppOpenAdLoadIntTask(Context context, String adUnitId,
        AdRequest adRequest, int orientation, AppOpenAd.AppOpenAdLoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.orientation = orientation;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        try {
            new Zd(context, adUnitId, adRequest.a(), orientation, callback).a();
        } catch (IllegalStateException illegalStateException) {
            np.c(context).a(illegalStateException, "AppOpenAd.load");
        }
    }
}

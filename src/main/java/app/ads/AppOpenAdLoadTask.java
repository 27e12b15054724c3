/*
 * Same load step as AppOpenAdLoadIntTask but without an orientation field. Run builds a Zd from
 * the stored context, ad unit id, adRequest.a() and callback, then calls its a(). Any
 * IllegalStateException goes to np.c(context).a with the label "AppOpenAd.load".
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.internal.ads.Zd;
import com.google.android.gms.internal.ads.np;

public final class AppOpenAdLoadTask implements Runnable {
    public final Context context;
    public final AppOpenAd.AppOpenAdLoadCallback callback;
    public final String adUnitId;
    public final AdRequest adRequest;
    
    public AppOpenAdLoadTask(Context context,
        String adUnitId, AdRequest adRequest, AppOpenAd.AppOpenAdLoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        try {
            // The fixed 3 fills the slot where AppOpenAdLoadIntTask passes its orientation field.
            new Zd(context, adUnitId, adRequest.a(), 3, callback).a();
        } catch (IllegalStateException illegalStateException) {
            np.c(context).a(illegalStateException, "AppOpenAd.load");
        }
    }
}

// Stand-in for an internal class of the Google Mobile Ads SDK (not served here): np, the SDK's reporter of caught exceptions.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public final class np {

    private static np instance;

    private np() {
    }

    public static synchronized np c(Context context) {
        if (instance == null) {
            instance = new np();
        }
        return instance;
    }

    /** Logs the exception under the name of the call it came from. */
    public void a(Throwable throwable, String tag) {
        Log.w("Ads", tag, throwable);
    }
}

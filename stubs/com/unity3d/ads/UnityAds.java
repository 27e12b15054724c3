// Stand-in for the Unity Ads SDK (not served here): UnityAds.initialize and its error type; start-up always completes here.
package com.unity3d.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {

    private UnityAds() {
    }

    /** Reports completion on the main thread. */
    public static void initialize(Context context, String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener initializationListener) {
        if (initializationListener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // onInitializationFailed is never called here, whatever the gameId.
                initializationListener.onInitializationComplete();
            }
        });
    }

    public enum UnityAdsInitializationError {
        INTERNAL_ERROR,
        INVALID_ARGUMENT
    }
}

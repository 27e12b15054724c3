// Stand-in for the Google Mobile Ads SDK (not served here): MobileAds, its start-up and the switch that lets a test make loads fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * There is no ad server here: every load reports "no fill" unless a test calls setTestFill(true).
 */
public class MobileAds {

    private static volatile boolean testFill = false;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialize(context, null);
    }

    /** Reports completion on the main thread, as the SDK does once its start-up has run. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        // With a null listener nothing happens here, whereas the SDK still starts up.
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Empty status; the SDK's reports per-adapter states.
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }

    /** For tests only: true makes every following ad load succeed. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    public static boolean isTestFill() {
        return testFill;
    }
}

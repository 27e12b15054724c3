// Stand-in for the Google Mobile Ads SDK (not served here): the initialization status handed to the start-up listener.
package com.google.android.gms.ads.initialization;

/** The app reads nothing from it. */
public interface InitializationStatus {
}

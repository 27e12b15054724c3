/*
 * Abstract subclass of the Mobile Ads load callback that adds no members of its own.
 */
package app.ads2;

public abstract class AdLoadCallback extends com.google.android.gms.ads.AdLoadCallback {
}

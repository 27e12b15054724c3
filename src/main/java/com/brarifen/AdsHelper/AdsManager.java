/*
 * A lazily created singleton that every screen shares for ads. initAds starts the SDK and begins
 * an asynchronous interstitial load whose result lands in a single field. showInterstitial
 * consumes that field, clears it and, once the ad is dismissed, starts the next load, so loading
 * and showing alternate. The banner and native slots each build a fresh AdView into a container,
 * replacing what was there. Every public method reads the purchase status on each call, so a
 * purchase made while the app runs takes effect on the next call.
 */
package com.brarifen.AdsHelper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.brarifen.R;

import app.util2.MediaFileUtils;

import callbacks.AdCompletionListener;

/**
 * One place for the banner, interstitial and native ads of the screens. Nothing loads or shows
 * while the stored purchase status is "Purchased".
 */
public class AdsManager {

    /**
     * Created on the first getInstance call and then kept, so the interstitial field is shared by
     * every activity that uses the manager.
     */
    private static AdsManager instance;

    /** The loaded interstitial, or null until a load succeeds and again after it was shown. */
    private InterstitialAd interstitialAd;

    private AdsManager() {
    }

    /**
     * The method is synchronized so that two threads calling at once cannot each create an
     * instance.
     */
    public static synchronized AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    private static boolean isPurchased(Context context) {
        // The comparison is exact and case-sensitive; any other status value counts as not
        // purchased and lets ads run.
        return MediaFileUtils.getPurchaseStatus(context).equals("Purchased");
    }

    /** Starts the ad SDK and loads an interstitial for showInterstitial. */
    public void initAds(Activity activity) {
        if (isPurchased(activity)) return;
        MobileAds.initialize(activity);
        // The load finishes later through its callback, so a showInterstitial call made right
        // after initAds usually finds no ad and reports "Ad not loaded".
        loadInterstitial(activity);
    }

    private void loadInterstitial(Activity activity) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // A failed load leaves the field null, and nothing here loads again until an ad is
        // dismissed or initAds is called again.
        InterstitialAd.load(activity, activity.getString(R.string.ad_unit_id_interstitial), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                        Log.i("AdsManager", loadAdError.getMessage());
                    }
                });
    }

    /** Puts a banner into the activity's R.id.banner_container; nothing when the layout has none. */
    public void loadAdMobBanner(Activity activity) {
        if (isPurchased(activity)) return;
        ViewGroup container = activity.findViewById(R.id.banner_container);
        if (container == null) return;
        AdView adView = new AdView(activity);
        adView.setAdUnitId(activity.getString(R.string.admob_banner_id));
        adView.setAdSize(AdSize.BANNER);
        // Clearing the container first makes repeated calls replace the banner rather than stack a
        // second one.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the loaded interstitial and loads the next one after it closes. Without a loaded ad
     * nothing is shown. The listener, which may be null, hears whether an ad was shown.
     */
    public void showInterstitial(final Activity activity, final AdCompletionListener listener) {
        // When the status is Purchased, the method returns before the listener is reached.
        if (isPurchased(activity)) return;
        if (interstitialAd == null) {
            if (listener != null) listener.onComplete(false, "Ad not loaded");
            return;
        }
        // The ad is read into a local so that show() and the callbacks act on this ad even though
        // the callbacks clear the field.
        InterstitialAd ad = interstitialAd;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitialAd = null;
                // Only a dismissed ad starts the next load; a failed show clears the field without
                // loading again.
                loadInterstitial(activity);
                if (listener != null) listener.onComplete(true, "Ad dismissed");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                interstitialAd = null;
                if (listener != null) listener.onComplete(false, adError.getMessage());
            }
        });
        ad.show(activity);
    }

    /**
     * Shows or hides the activity's banner container. After a purchase the banner can only be
     * hidden.
     */
    public void setBannerVisibility(Activity activity, int visibility) {
        // Example: after a purchase, VISIBLE is rejected while GONE or INVISIBLE still hides the
        // container; before a purchase every value passes.
        if (isPurchased(activity) && visibility != View.GONE && visibility != View.INVISIBLE) return;
        View container = activity.findViewById(R.id.banner_container);
        if (container != null) container.setVisibility(visibility);
    }

    /**
     * Puts the native ad view into the given container. Its only caller passes false for the
     * last argument, whose meaning is not known, so it changes nothing here.
     */
    public void loadNativeAd(Activity activity, RelativeLayout container, boolean flag) {
        // A null container ends the call before any view is created.
        if (isPurchased(activity) || container == null) return;
        AdView adView = new AdView(activity);
        adView.setAdUnitId(activity.getString(R.string.admob_native_id));
        adView.setAdSize(AdSize.BANNER);
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}

/*
 * Loads and shows one AdMob app open ad each time the process returns to the foreground. The
 * constructor registers the instance for per-activity callbacks and for process-level ON_START.
 * The activity callbacks keep currentActivity pointing at the latest started or resumed activity.
 * ON_START calls showAdIfAvailable. A loaded ad is cached in appOpenAd. Showing is skipped on the
 * startup and splash screens, when adMode differs from its initial value, or when the stored
 * purchase value reads "Purchased". Dismissing the ad clears the cache and starts fetchAd, so a
 * fresh ad is ready for the next foreground event.
 */
package com.brarifen.AdsHelper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.brarifen.AppActivities.SplashActivity;
import com.brarifen.AppActivities.StartupScreenActivity;
import com.brarifen.R;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver
{
    private AppOpenAd appOpenAd = null;

    private Activity currentActivity;

    /** True if the app is currently showing an app open ad. */
    private static boolean isShowingAd = false;

    private final Application application;

    /**
     * Only the value "nnn" lets showAdIfAvailable go on, and nothing in this class ever changes
     * it.
     */
    private String adMode = "nnn";

    /**
     * Both registrations hold a reference to this instance, so a caller may create it without
     * keeping it; currentActivity stays null until the first activity starts or resumes.
     */
    public AppOpenManager(Application application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder()
                .build();
    }

    /**
     * Returns the empty string when nothing was stored, and showAdIfAvailable treats that as not
     * purchased.
     */
    private String getPurchaseState(Context context){
        SharedPreferences prefs = context.getSharedPreferences("check_Purchased", Context.MODE_PRIVATE);
        return prefs.getString("Value", "");
    }

    public void fetchAd() {
        try {
            // A cached ad makes this call a no-op, so repeated calls never replace an ad that has
            // not been shown yet.
            if (isAdAvailable()) return;

            AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdLoaded(final Object ad) {
                    // The loaded object is cast and handed to c, which runs the base onAdLoaded
                    // and stores the ad.
                    c((AppOpenAd) ad);
                }

                public void c(final AppOpenAd ad) {
                    super.onAdLoaded(ad);
                    AppOpenManager.this.appOpenAd = ad;
                }
            };

            AdRequest request = createAdRequest();
            // The ad unit id is read from the resources of currentActivity. The result arrives
            // later through loadCallback, not from this call.
            AppOpenAd.load(this.application, currentActivity.getResources().getString(R.string.admob_app_open_ad), request, loadCallback);

        } catch (Exception e) {
            // Any exception while building or starting the request is printed and dropped, and
            // appOpenAd stays unchanged.
            e.printStackTrace();
        }
    }

    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    public void showAdIfAvailable() {
        // No ad is shown over the startup or splash screens, and in those cases no fetch starts
        // either.
        if (this.currentActivity instanceof StartupScreenActivity) return;
        if (this.currentActivity instanceof SplashActivity) return;
        if(adMode.equals("nnn") && !getPurchaseState(this.currentActivity).equals("Purchased")) {
            // isShowingAd blocks a second show while an ad is on screen. With no cached ad, the
            // else branch starts a load instead, so an ad can only appear on a later foreground
            // event.
            if (!isShowingAd && isAdAvailable()) {

                Log.d("AppOpenManager", "Will show ad.");

                FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // The ad must be cleared before fetchAd runs, because fetchAd returns
                        // early while an ad is still cached.
                        appOpenAd = null;
                        isShowingAd = false;
                        fetchAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The flag is set only once the SDK reports the ad on screen. It is
                        // static, so every instance shares it.
                        isShowingAd = true;
                    }
                };

                appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                appOpenAd.show(this.currentActivity);

            } else {

                Log.d("AppOpenManager", "Can not show ad.");
                fetchAd();
            }
        }
    }


    /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");

    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Start and resume both update the activity that is used to show ads and to read
        // resources.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {

    }


    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the current activity's destruction clears currentActivity, until the next start or
        // resume.
        if (currentActivity == activity) currentActivity = null;
    }
}

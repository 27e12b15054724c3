/*
 * Sets up the process. Vector resources and MultiDex are enabled before onCreate. The ad SDKs and
 * an AppOpenManager start only when the stored purchase status is not "Purchased". The Firebase
 * messaging token is requested in every case and logged by logFcmToken.
 */
package com.brarifen;

import androidx.multidex.MultiDex;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brarifen.AdsHelper.AppOpenManager;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.ads.initialization.InitializationStatus;

import app.util2.MediaFileUtils;

public class App extends Application
 {

    final private String unityGameId = "YOUR_UNITY_GAME_ID";
    final private Boolean testMode = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // MultiDex.install runs in attachBaseContext so that secondary dex files are available
        // before onCreate loads classes from them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A purchased app skips all ad setup, and AppOpenManager checks a stored purchase value
        // again before each show.
        if(!MediaFileUtils.getPurchaseStatus(this).equals("Purchased")){
            MobileAds.initialize(this, App::onMobileAdsInitialized);
            // The instance is not kept, but its lifecycle registrations keep it reachable and
            // drive it from here on.
            new AppOpenManager(this);
            AudienceNetworkAds.initialize(this);



            // Initialization results are only logged, and they arrive asynchronously, so a failure
            // does not stop the rest of onCreate.
            UnityAds.initialize(this, unityGameId, testMode, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    Log.e("UnityAdsTest", "Unity Ads initialization complete");
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    Log.e("UnityAdsTest", "Unity Ads initialization failed: [" + error + "] " + message);
                }
            });
        }

        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(App::logFcmToken);
    }

    private static void onMobileAdsInitialized(InitializationStatus initializationStatus) {
    }

    private static void logFcmToken(Task<String> task) {
        // On failure the exception is logged and nothing else happens; the token is read only from
        // a successful task.
        if (!task.isSuccessful()) {
            Log.w("MyFBLogs_TestLogs", "Fetching FCM registration token failed", task.getException());
            return;
        }

        String token = task.getResult();
        Log.e("MyFBLogs_TestLogs", token);
    }
}

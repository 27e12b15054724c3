package com.brarifen;

import I.a_2;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.e_2;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brarifen.AdsHelper.AppOpenManager;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import m2.j_2;

import r1.b_2;

import app.util2.MediaFileUtils;

public class App extends Application
 {

    final private String unityGameId = "YOUR_UNITY_GAME_ID";
    final private Boolean testMode = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        e_2.D(true);
        a_2.l(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ad SDKs start only when the stored purchase status is not "Purchased". The messaging
        // token fetch below runs either way.
        if(!MediaFileUtils.getPurchaseStatus(this).equals("Purchased")){
            MobileAds.b(this, App::onMobileAdsInitialized);
            // The manager registers itself with the application in its constructor, so no
            // reference is kept here.
            new AppOpenManager(this);
            AudienceNetworkAds.initialize(this);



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

        FirebaseMessaging.n()
                .q()
                .c(App::logFcmToken);
    }

    /**
     * The initialization status is not used.
     */
    private static void onMobileAdsInitialized(b_2 initializationStatus) {
    }

    private static void logFcmToken(j_2<String> task) {
        // On failure, the exception is logged and the token is not read.
        if (!task.n()) {
            Log.w("MyFBLogs_TestLogs", "Fetching FCM registration token failed", task.i());
            return;
        }

        String token = task.j();
        Log.e("MyFBLogs_TestLogs", token);
    }
}

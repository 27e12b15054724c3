package com.brarifen.AppActivities;

import static android.content.ContentValues.TAG;

import app.gallery.NotificationAccessFragment;
import app.gallery.StoragePermissionFragment;
import app.util2.AppUtils;
import app.util2.MediaFileUtils;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.brarifen.MainActivity;
import com.brarifen.R;

import java.util.concurrent.atomic.AtomicBoolean;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

/**
 * Splash screen: gets ad consent, optionally shows an interstitial, then opens MainActivity or the
 * onboarding pager. Several paths can end the splash, and openNextScreen lets only the first one
 * navigate.
 */
public class SplashActivity extends AppCompatActivity {
    boolean adLoaded = false;
    boolean paused = false;
    /**
     * Atomic so that MobileAds.initialize runs once. Both the immediate consent check and the
     * form-dismiss callback can reach initMobileAds.
     */
    private final AtomicBoolean mobileAdsStarted = new AtomicBoolean(false);
    private InterstitialAd interstitialAd;
    private boolean navigated = false;
    private ConsentInformation consentInformation;
    boolean openMainAfterAd;

    /**
     * The length of the progress animation and of the ad timeout in startAdFlow.
     */
    private final int splashDelayMillis = 4000; // 4 seconds

    NotificationAccessFragment notificationAccessFragment;
    StoragePermissionFragment storagePermissionFragment;

    /**
     * Only true on API 33 and later when both images and audio are granted. On older releases it
     * is always false, and the caller falls back to the storage check.
     */
    private boolean hasMediaPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                &&
                (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_MEDIA_IMAGES)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_MEDIA_AUDIO)
                                == PackageManager.PERMISSION_GRANTED);
    }
	
    private void startProgressAnimation() {
        TextView statusText = findViewById(R.id.progress_Text);
        ProgressBar progressBar = findViewById(R.id.progress_bar);

        // Runs from 0 to the bar's max over splashDelayMillis. The label reads as a percentage
        // only when that max is 100.
        ValueAnimator animator = ValueAnimator.ofInt(0, progressBar.getMax());
        animator.setDuration(splashDelayMillis);
        animator.addUpdateListener(valueAnimator -> {
            int animProgress = (int) valueAnimator.getAnimatedValue();
            statusText.setText(animProgress + "%");
            progressBar.setProgress(animProgress);

        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        animator.start();
    }

    /**
     * 0 (also the default when unset) means follow system, 1 means light, and any other value
     * means dark; see applyNightMode.
     */
    private int getThemeType() {
        SharedPreferences pref = getSharedPreferences("btnthemedata", Context.MODE_PRIVATE);
        return pref.getInt("type", 0);
    }

    /**
     * Purchased users skip loading and showing, and no ad loads without consent to request ads;
     * both still get the timeout below. The immediate show only acts if interstitialAd was
     * already set; the usual show comes from onAdLoaded.
     */
    private void startAdFlow(boolean openMain) {
        boolean disableAdFlow = MediaFileUtils.getPurchaseStatus(this).equals("Purchased");
        if (!disableAdFlow) {
            if (consentInformation.canRequestAds()) loadInterstitialAd(openMain);
            if (isNetworkAvailable(this) && !paused) {
                showInterstitialAd();
            }
        }
        // Fallback: if no ad has been shown after 4 s, navigate. For purchased users this is the
        // only path, so they leave after about 4000 + 100 ms.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> onAdTimeout(openMain), splashDelayMillis);
    }

    private void navigateAfterDelay(boolean openMain) {
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> openNextScreen(openMain), 100);
    }

    /**
     * Opens MainActivity only if media or storage access, notification access and the directory
     * step are all satisfied. Otherwise it opens onboarding. The fragments are created only to run
     * their checks.
     */
    private void startSplashFlow() {
        notificationAccessFragment = new NotificationAccessFragment();
        storagePermissionFragment = new StoragePermissionFragment();
        boolean openMainActivity = (hasMediaPermissions() || storagePermissionFragment.hasWriteStoragePermission(this))
                && notificationAccessFragment.isListenerEnabled(this)
                && AppUtils.isDirPermissionSkipped(this);
        startAdFlow(openMainActivity);
        AppUtils.setLocked(this, true);
        startProgressAnimation();
    }

    private void initMobileAds() {
        // getAndSet returns the previous value, so every call after the first returns here.
        if (mobileAdsStarted.getAndSet(true)) return;
        MobileAds.initialize(this);
    }

    private void onAdTimeout(boolean openMain) {
        // Once an ad has been shown, navigation is left to its dismiss or failure callback.
        if (!adLoaded) {
            navigateAfterDelay(openMain);
        }
    }

    private void openNextScreen(boolean openMain) {
        // The timeout, a load failure and an ad dismissal can each call this; only the first
        // starts an activity.
        if (navigated) return;
        navigated = true;
        if (openMain) {
            // Directories are created before MainActivity starts, only on this path.
            MediaFileUtils.createDirectories();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        } else {
            startActivity(new Intent(getApplicationContext(), StartupScreenActivity.class));
        }
    }

    /**
     * formError is null when the form succeeded or was not needed. MobileAds starts here only if
     * ads may be requested; the splash flow and the privacy flag are done either way.
     */
    private void onConsentFormDismissed(FormError formError) {
        Log.e("MyValueTick", "Dismiss Listener." + formError);
        if (formError != null) {
            Log.e("MyValueTick", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        }
        if (consentInformation.canRequestAds()) {
            initMobileAds();
        }
        startSplashFlow();
        AppUtils.setPrivacyRequired(this, consentInformation.getConsentStatus()
                == ConsentInformation.ConsentStatus.REQUIRED);
    }

    private void onConsentInfoUpdated() {
        Log.e("MyValueTick", "Update Listener.");
        // The UMP listener fires whether or not a form was actually shown, so
        // onConsentFormDismissed runs on both paths.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> onConsentFormDismissed(formError));
    }

    private static void logConsentError(FormError formError) {
        Log.e("MyValueTick", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
    }

    private void applyNightMode() {
        int themeType = getThemeType();
        if (themeType == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else if (themeType == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    /**
     * The info update is asynchronous. The canRequestAds check below sees consent stored from an
     * earlier session, so returning users start at once and may start again from the dismiss
     * or failure callback. mobileAdsStarted and navigated absorb that repeat.
     */
    private void requestConsentInfo() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params, this::onConsentInfoUpdated, formError -> {
                    logConsentError(formError);
                    startSplashFlow();
                });

        if (consentInformation.canRequestAds()) {
            initMobileAds();
            startSplashFlow();
        }
    }

    // True when there is an active connection and the Wi-Fi or mobile network is connected.
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if ((mobileNetwork != null && mobileNetwork.isConnectedOrConnecting())
                    || (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting())) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    public void loadInterstitialAd(boolean openMain) {
        // Kept in a field so the load and dismiss callbacks route to the same destination.
        openMainAfterAd = openMain;
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getResources().getString(R.string.admob_interstitial_splash_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.getMessage());
                        interstitialAd = null;
                        // Navigates without waiting for the timeout. When the timeout fires later,
                        // navigated blocks a second start.
                        navigateAfterDelay(openMainAfterAd);
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd loadedAd) {
                        interstitialAd = loadedAd;
                        // Shown only while the activity is in the foreground. Setting adLoaded
                        // makes onAdTimeout skip navigation, so only a shown ad sets it.
                        if (!paused) {
                            adLoaded = true;
                            showInterstitialAd();
                        }
                        Log.i(TAG, "onAdLoaded");

                        loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                interstitialAd = null;
                                // Normal exit after the user closes the ad.
                                navigateAfterDelay(openMainAfterAd);
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                interstitialAd = null;
                                // No dismissal follows, and the timeout skips a loaded ad.
                                navigateAfterDelay(openMainAfterAd);
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }
                });
    }

    public void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, where AppCompat applies it without recreating the splash.
        applyNightMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AppUtils.saveDisplayWidth(this);
        requestConsentInfo();
    }

    @Override
    protected void onPause() {
        // While true, loaded ads are not shown.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
    }
}

/*
 * Tests that the launcher's SplashActivity sends the user either to onboarding or to MainActivity
 * and applies the saved night mode. launch() clears the storage folders, saves a theme type in
 * btnthemedata, checks that the manifest's launcher is SplashActivity and builds it from that
 * intent; opened() then advances the fake clock and returns the one screen started. Each test
 * first sets the inputs the routing reads: granted permissions, the notification listener setting
 * and the HASSKIPPED flag. The night mode is a static AppCompatDelegate setting, so setUp clears
 * other classes' live delegates and end() restores the default.
 */
package com.brarifen.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatDelegate;

import com.brarifen.App;
import com.brarifen.MainActivity;
import com.brarifen.AppActivities.SplashActivity;
import com.brarifen.AppActivities.StartupScreenActivity;
import com.brarifen.NotiService.NotiService_Sticky;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import storage.StoragePaths;

/** J1: the launcher's SplashActivity picks the next screen and the night mode. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<SplashActivity>> splashes = new ArrayList<>();

    /** Activities other test classes left alive would be recreated by a night mode change. */
    static void forgetOtherActivities() throws Exception {
        // sActivityDelegates is a private static field reached by reflection; if AppCompat lacks
        // it, getDeclaredField throws and every test here fails in setUp.
        Field f = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        f.setAccessible(true);
        ((Collection<?>) f.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetOtherActivities();
    }

    @After
    public void end() {
        for (ActivityController<SplashActivity> c : splashes) c.pause().stop().destroy();
        // Turns off the ad fill that splashAdNotShownStillOpensNextScreen switches on, so later
        // tests start without an ad.
        MobileAds.setTestFill(false);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Starts the launcher activity with the saved theme type and returns the screen it opens. */
    private String launch(int theme) {
        org.apache.commons.io.FileUtils.deleteQuietly(StoragePaths.rootFolder); // StoragePaths outlives a test
        // commit() writes synchronously, so the value is saved before the activity reads it.
        app.getSharedPreferences("btnthemedata", 0).edit().putInt("type", theme).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        // Built from the launcher intent so the splash sees the same intent the home screen would
        // send.
        splashes.add(Robolectric.buildActivity(SplashActivity.class, launcher).setup());
        return opened();
    }

    private String opened() {
        // Runs posted and delayed work up to 5 seconds of fake time, enough to cover any delay
        // before the splash moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(app).getNextStartedActivity();
        // A second started intent would mean the splash opened more than one screen.
        assertNull("opens one screen only", shadowOf(app).getNextStartedActivity());
        return next == null ? null : next.getComponent().getClassName();
    }

    private void grantAll() {
        // These three permissions plus the listener entry below make up every step the routing
        // checks except the folder step.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotiService_Sticky.class.getName());
    }

    /** Dark saved on a light device: the splash still opens its next screen once. */
    @Test
    public void firstStartOpensOnboardingInSavedNightMode() {
        // The manifest's Application class is App.
        assertTrue(app instanceof App);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Theme type 2 gives MODE_NIGHT_YES, checked on the next line.
        assertEquals(StartupScreenActivity.class.getName(), launch(2));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The onboarding route makes no folders.
        assertFalse(StoragePaths.imagesFolder.exists());
    }

    @Test
    public void everyStepDoneOpensMainAndMakesFolders() {
        grantAll();
        // HASSKIPPED counts the folder step as done without any saved folder.
        app.getSharedPreferences("WADirPermPrefs", 0).edit().putBoolean("HASSKIPPED", true).commit();
        // Type 1 gives MODE_NIGHT_NO.
        assertEquals(MainActivity.class.getName(), launch(1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // Only the route to MainActivity creates the storage folders.
        assertTrue(StoragePaths.imagesFolder.isDirectory());
        assertTrue(StoragePaths.statusFolder.isDirectory());
    }

    @Test
    public void anyStepMissingKeepsOnboarding() {
        grantAll(); // folder step neither done nor skipped
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
        // Type 0 resets the mode to MODE_NIGHT_FOLLOW_SYSTEM, replacing the AUTO_BATTERY set just
        // above.
        assertEquals(StartupScreenActivity.class.getName(), launch(0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        app.getSharedPreferences("WADirPermPrefs", 0).edit().putBoolean("HASSKIPPED", true).commit();
        // An empty listener list makes the notification step count as missing.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        assertEquals(StartupScreenActivity.class.getName(), launch(0));

        grantAll();
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO); // media check fails, write still held
        // Losing audio alone still reaches MainActivity, so holding the write permission is enough
        // for the storage step here.
        assertEquals(MainActivity.class.getName(), launch(0));
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both write and audio denied, the storage step is missing and onboarding opens.
        assertEquals(StartupScreenActivity.class.getName(), launch(0));
    }

    /** A filled splash ad that fails to show, or that loads while the splash is paused: the splash still goes on. */
    @Test
    public void splashAdNotShownStillOpensNextScreen() throws Exception {
        // Makes the ad load succeed so the splash has an ad to show.
        MobileAds.setTestFill(true);
        // Built step by step rather than with setup(); this splash is splashes.get(0).
        splashes.add(Robolectric.buildActivity(SplashActivity.class).create().start().resume());
        Field ad = SplashActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        while (ad.get(splashes.get(0).get()) == null) shadowOf(Looper.getMainLooper()).runOneTask(); // loads, is shown
        Field callback = InterstitialAd.class.getDeclaredField("fullScreenContentCallback");
        callback.setAccessible(true);
        ((FullScreenContentCallback) callback.get(ad.get(splashes.get(0).get())))
                .onAdFailedToShowFullScreenContent(new AdError(0, "not shown", "test"));
        // The failure still leads to onboarding.
        assertEquals(StartupScreenActivity.class.getName(), opened());

        // Paused at once, so the ad finishes loading while the splash is not in front.
        splashes.add(Robolectric.buildActivity(SplashActivity.class).create().start().resume().pause());
        // 100 ms of fake time lets the ad load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // loads while paused
        splashes.get(1).resume();
        // After resume the splash still moves on to exactly one screen.
        assertEquals(StartupScreenActivity.class.getName(), opened());
    }
}

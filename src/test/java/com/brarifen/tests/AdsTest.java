/*
 * Checks ad loading across App, MainActivity and the activities AppOpenManager watches, through
 * AdsManager and a MobileAds whose fill is switched with setTestFill. The process lifecycle
 * registry is static and shared by every test in the JVM. The before hook therefore prunes older
 * AppOpenManagers, and the after hook sends ON_STOP, so each test starts with one manager and a
 * stopped process. Checks read ShadowLog by tag, and ShadowLog.clear marks where the lines a test
 * counts begin.
 */
package com.brarifen.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.brarifen.App;
import com.brarifen.AdsHelper.AdsManager;
import com.brarifen.AdsHelper.AppOpenManager;
import com.brarifen.AppActivities.HelpActivity;
import com.brarifen.AppActivities.SplashActivity;
import com.brarifen.AppActivities.StartupScreenActivity;
import com.brarifen.MainActivity;
import com.brarifen.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J18: banner, interstitial, native and app-open ads through the stand-ins; none once purchased. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Cast to LifecycleRegistry so the tests can send process events by hand; static because the
     * owner is the same object for the whole run.
     */
    private static final LifecycleRegistry process =
            (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();

    /**
     * ProcessLifecycleOwner lives as long as the JVM (and its initializer does not run here), so
     * the App of every earlier test left its AppOpenManager on it (with no activity, an ON_START
     * throws in it): keep only this App's.
     */
    @Before
    public void oneAppOpenManager() throws Exception {
        // LifecycleRegistry has no public way to list its observers, so its private map is read by
        // reflection; this depends on the field keeping that name.
        Field map = LifecycleRegistry.class.getDeclaredField("mObserverMap");
        map.setAccessible(true);
        List<LifecycleObserver> managers = new ArrayList<>();
        // Each entry's key is the observer as it was added; observers that are not AppOpenManagers
        // are left in place.
        for (Object e : (Iterable<?>) map.get(process)) {
            Object observer = ((Map.Entry<?, ?>) e).getKey();
            if (observer instanceof AppOpenManager) managers.add((LifecycleObserver) observer);
        }
        // Every manager but the last one found is removed.
        for (LifecycleObserver stale : managers.subList(0, managers.size() - 1)) process.removeObserver(stale);
    }

    /** Back in the background, so the next App's AppOpenManager is not started as it is added. */
    @After
    public void noFillInBackground() {
        // Fill goes back off, so the next test starts unfilled whatever this one set.
        MobileAds.setTestFill(false);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    private static void idle(long ms) {
        // Advances the paused main looper by simulated time and runs every post due within ms; no
        // real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        // Only the message text is kept, so assertions compare plain strings in the order they
        // were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AdView adIn(ViewGroup container) {
        // Null unless the container holds exactly one child and that child is an AdView; a null
        // result then fails the caller's getAdUnitId with NullPointerException.
        return container.getChildCount() == 1 && container.getChildAt(0) instanceof AdView
                ? (AdView) container.getChildAt(0) : null;
    }

    private static ViewGroup exitAdContainer(MainActivity main) {
        // Back on MainActivity opens ExitDialog instead of finishing; the dialog's ad container is
        // returned, so callers can check when the ad arrives.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof app.util2.ExitDialog && exit.isShowing());
        return exit.findViewById(R.id.ad_container);
    }

    @Test
    public void appStartInitialisesSdksAndLogsTokenFailure() {
        assertTrue(app instanceof App);
        // Lets the posts from App's start run before the log is read.
        idle(100);
        assertTrue(logs("UnityAdsTest").contains("Unity Ads initialization complete"));
        // The token failure is the first line under its tag and carries the exception thrown by
        // the token fetch.
        ShadowLog.LogItem token = ShadowLog.getLogsForTag("MyFBLogs_TestLogs").get(0);
        assertEquals("Fetching FCM registration token failed", token.msg);
        assertEquals("no push messaging service", token.throwable.getMessage());
    }

    @Test
    public void mainActivityGetsBanner() {
        MainActivity main = main();
        AdView banner = adIn(main.findViewById(R.id.banner_container));
        // The banner's unit id must equal the string resource, which shows MainActivity added it
        // with the configured id.
        assertEquals(main.getString(R.string.admob_banner_id), banner.getAdUnitId());
    }

    @Test
    public void interstitialShownWhenFilledSkippedWhenNot() {
        List<String> heard = new ArrayList<>();
        MobileAds.setTestFill(true);
        MainActivity main = main(); // loads the first interstitial
        idle(100);
        // With an ad loaded, the callback hears true and "Ad dismissed".
        AdsManager.getInstance().showInterstitial(main, (shown, msg) -> heard.add(shown + " " + msg));
        MobileAds.setTestFill(false);
        // After this load fails with fill off, the next show reports false and "Ad not loaded",
        // which gives the two-entry list below.
        AdsManager.getInstance().initAds(main); // this load fails
        idle(100);
        AdsManager.getInstance().showInterstitial(main, (shown, msg) -> heard.add(shown + " " + msg));
        assertEquals(List.of("true Ad dismissed", "false Ad not loaded"), heard);
    }

    /** Moves the process to the background and back: ProcessLifecycleOwner's ON_STOP, ON_START. */
    private static void foreground() {
        // Each call is one round from background to foreground; ON_STOP comes first, so that
        // ON_START is a real change of state.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Test
    public void appOpenAdOnForegroundButNotOverSplashOrOnboarding() {
        MobileAds.setTestFill(true);
        // HelpActivity is the ordinary screen over which the ad is finally expected.
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
        foreground(); // no ad stored yet: a load starts and fills
        idle(100);
        // Drops the load's lines, so the counted log starts with the two rounds below.
        ShadowLog.clear();
        for (Class<? extends Activity> c : List.of(SplashActivity.class, StartupScreenActivity.class)) {
            Robolectric.buildActivity(c).setup();
            foreground();
        }
        // Over splash and onboarding, each round logs only onStart and never "Will show ad.", even
        // with an ad stored.
        assertEquals(List.of("onStart", "onStart"), logs("AppOpenManager"));
        // Resuming HelpActivity makes it current again; the next round logs "Will show ad." right
        // after the two earlier lines.
        help.pause().resume();
        foreground();
        assertEquals("Will show ad.", logs("AppOpenManager").get(2));
    }

    @Test
    public void exitDialogGetsNativeAdAfterItsDelay() {
        ViewGroup container = exitAdContainer(main());
        // Empty right after the dialog opens: the native ad is added only after a delay, which
        // 1500 ms of simulated time covers.
        assertEquals(0, container.getChildCount());
        idle(1500);
        AdView ad = adIn(container);
        assertEquals(app.getString(R.string.admob_native_id), ad.getAdUnitId());
    }

    @Test
    public void nothingOnceStatusIsPurchased() {
        // The value "Purchased" under check_Purchased/Value is what turns ads off in every check
        // below.
        app.getSharedPreferences("check_Purchased", 0).edit().putString("Value", "Purchased").commit();
        MobileAds.setTestFill(true);
        idle(100); // what the App's first start posted
        ShadowLog.clear();
        ((App) app).onCreate(); // starts again, now purchased
        idle(100);
        // A purchased start logs nothing under UnityAdsTest, while the token fetch still runs and
        // fails as before.
        assertTrue(logs("UnityAdsTest").isEmpty());
        assertEquals(List.of("Fetching FCM registration token failed"), logs("MyFBLogs_TestLogs"));

        MainActivity main = main();
        ViewGroup exitAds = exitAdContainer(main);
        // Two seconds covers the banner load and the dialog's delayed native ad, so empty
        // containers mean nothing was added, not that it has not arrived yet.
        idle(2000);
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.banner_container)).getChildCount());
        assertEquals(0, exitAds.getChildCount());
        List<String> heard = new ArrayList<>();
        AdsManager.getInstance().initAds(main);
        idle(100);
        AdsManager.getInstance().showInterstitial(main, (shown, msg) -> heard.add(msg));
        // With the purchase stored, the callback is not called at all, not even with false.
        assertTrue(heard.isEmpty());
        ShadowLog.clear();
        foreground();
        // The foreground round logs only onStart and shows nothing while purchased.
        assertEquals(List.of("onStart"), logs("AppOpenManager"));
    }
}

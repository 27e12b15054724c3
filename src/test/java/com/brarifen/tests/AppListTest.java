/*
 * Runs AppListActivity against apps installed in Robolectric's package manager and reads the
 * selection back from lockedApps/pkgName, a plain concatenation of package names. open installs a
 * fixed set of apps and builds the activity. It then polls the main looper while the background
 * scan runs on a real thread. Each test taps row switches or the all-apps switch and checks the
 * stored string and the switches together. The after hook tears the activity down through ctl, so
 * every test must call open first.
 */
package com.brarifen.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.MainActivity;
import com.brarifen.R;
import com.brarifen.AppActivities.AppListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** J3: AppListActivity lists the apps to watch and keeps the chosen ones in lockedApps/pkgName. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; end reads it without a null check.
     */
    private ActivityController<AppListActivity> ctl;

    @After
    public void end() {
        // Runs the activity through the rest of its lifecycle, so no live activity carries over
        // into the next test.
        ctl.pause().stop().destroy();
    }

    private void install(String pkg, String label, int flags) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        // The flags decide how the list treats the app: 0 is a user app, FLAG_SYSTEM a built-in
        // one, and both together an updated built-in one.
        pi.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** Installs a few apps, opens the list and waits for the background scan. */
    private AppListActivity open(Intent intent) throws Exception {
        install("com.example.notes", "Notes", 0);
        install("com.android.camera", "Camera", ApplicationInfo.FLAG_SYSTEM);
        install("com.android.clock", "Clock", ApplicationInfo.FLAG_SYSTEM);
        install("com.android.upd", "Updated", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        install("com.whatsapp", "WhatsApp", 0);
        ctl = Robolectric.buildActivity(AppListActivity.class, intent).setup();
        AppListActivity a = ctl.get();
        View loading = a.findViewById(R.id.loadingLayout);
        // The scan finishes off the main thread, so the loop sleeps in real time and idles the
        // main looper until the loading view is gone; it gives up after about five seconds (500 x
        // 10 ms).
        for (int i = 0; i < 500 && loading.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, loading.getVisibility());
        // A further 100 ms of simulated time lets the list lay out its rows before
        // findViewByPosition reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a;
    }

    private String locked() {
        // Empty when nothing is stored; packages are joined with no separator, so the contains
        // checks below test substrings.
        return app.getSharedPreferences("lockedApps", 0).getString("pkgName", "");
    }

    private SwitchCompat row(RecyclerView rv, int i, String label) {
        View v = rv.getLayoutManager().findViewByPosition(i);
        // The label is checked first, so a row is never toggled at the wrong position.
        assertEquals(label, ((TextView) v.findViewById(R.id.app_name)).getText().toString());
        return v.findViewById(R.id.lock);
    }

    @Test
    public void listsSelectedAppsMessengerFirstAndRowSwitchStoresPackage() throws Exception {
        // The From_Main_Activity extra selects the path in which button2 later opens MainActivity.
        AppListActivity a = open(new Intent(app, AppListActivity.class).putExtra("From_Main_Activity", 1000));
        RecyclerView rv = a.findViewById(R.id.rv_recyclerview);
        // Of the five installed apps, four rows appear: Clock is left out, while Camera, also a
        // system app, is kept.
        assertEquals("Notes, Camera, Updated, WhatsApp; not Clock nor this app", 4, rv.getAdapter().getItemCount());
        // WhatsApp leads and is watched from the first start.
        assertTrue(row(rv, 0, "WhatsApp").isChecked());
        // The messenger's package is stored before any tap.
        assertEquals("com.whatsapp", locked());
        // Notes' position depends on the list's order, so rows 1 to 3 are searched by label.
        int notes = -1;
        for (int i = 1; i < 4; i++)
            if (((TextView) rv.getLayoutManager().findViewByPosition(i).findViewById(R.id.app_name)).getText().equals("Notes")) notes = i;
        SwitchCompat s = row(rv, notes, "Notes");
        assertFalse(s.isChecked());
        s.performClick();
        assertTrue(s.isChecked());
        // Tapping appends with nothing in between, "com.whatsapp" plus "com.example.notes";
        // tapping again removes just that package.
        assertEquals("com.whatsappcom.example.notes", locked());
        row(rv, notes, "Notes").performClick();
        assertEquals("com.whatsapp", locked());

        a.findViewById(R.id.button2).performClick();
        // The next started activity is MainActivity, and the list finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void allAppsSwitchSelectsAndClearsEveryApp() throws Exception {
        AppListActivity a = open(new Intent(app, AppListActivity.class));
        RecyclerView rv = a.findViewById(R.id.rv_recyclerview);
        SwitchCompat all = a.findViewById(R.id.switchButton);
        assertTrue(all.isEnabled());
        all.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Turning the switch on stores true under active_All_Apps/checked_1 and adds all four
        // listed packages, checked by substring because their order is not fixed.
        assertTrue(app.getSharedPreferences("active_All_Apps", 0).getBoolean("checked_1", false));
        for (String p : new String[]{"com.whatsapp", "com.example.notes", "com.android.camera", "com.android.upd"})
            assertTrue(p, locked().contains(p));
        // Every row's switch follows the all-apps switch.
        for (int i = 0; i < 4; i++)
            assertTrue(((SwitchCompat) rv.getLayoutManager().findViewByPosition(i).findViewById(R.id.lock)).isChecked());

        all.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Turning it off empties the stored string and stores false.
        assertEquals("", locked());
        assertFalse(app.getSharedPreferences("active_All_Apps", 0).getBoolean("checked_1", true));
        assertFalse(((SwitchCompat) rv.getLayoutManager().findViewByPosition(0).findViewById(R.id.lock)).isChecked());

        // Opened without From_Main_Activity, the button just closes the list.
        a.findViewById(R.id.button2).performClick();
        assertTrue(a.isFinishing());
        // Only a finish happens; no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void whatsAppAndBusinessKeepTheirOwnLocks() throws Exception {
        // Installed before open, so the business package gets its own row, row 1, right after the
        // main one.
        install("com.whatsapp.w4b", "WhatsApp Business", 0);
        AppListActivity a = open(new Intent(app, AppListActivity.class));
        RecyclerView rv = a.findViewById(R.id.rv_recyclerview);
        row(rv, 1, "WhatsApp Business").performClick();
        // Locking the business package appends it after the main package.
        assertEquals("com.whatsappcom.whatsapp.w4b", locked());
        // Unlocking WhatsApp keeps Business locked, and Business alone does not show WhatsApp locked.
        row(rv, 0, "WhatsApp").performClick();
        // Removing "com.whatsapp" must not cut that text out of "com.whatsapp.w4b", so the stored
        // string becomes just the business package.
        assertEquals("com.whatsapp.w4b", locked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After a rebind the main row reads unlocked even though its package is a prefix of the
        // stored string, so the row state cannot come from a plain substring test.
        assertFalse(row(rv, 0, "WhatsApp").isChecked());
        assertTrue(row(rv, 1, "WhatsApp Business").isChecked());
    }
}

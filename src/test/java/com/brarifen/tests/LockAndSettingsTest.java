/*
 * Checks the settings screen and the main screen's lock overlay under Robolectric, including what
 * they store in shared preferences, the database and the night-mode setting. Each test builds a
 * fresh activity through settings() or Robolectric.buildActivity. It then acts on views or on
 * shadows such as the fingerprint manager, the biometric prompt and alert dialogs, and calls
 * idle() so posted work runs before it asserts. Preference files and keys are read back by name,
 * so the tests pin down the exact storage that screens and receivers share. The default night mode
 * is process-wide, which is why tearDown restores it after every test.
 */
package com.brarifen.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brarifen.AppActivities.OpenSingleChatActivity;
import com.brarifen.AppActivities.SettingActivity;
import com.brarifen.MainActivity;
import com.brarifen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

import app.data.DatabaseHelper;
import app.util2.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class LockAndSettingsTest {
    /**
     * The same application context the activities use, so preferences they write are visible here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // AppCompatDelegate's default night mode is static, so a test that switches to Dark would
        // otherwise leave every later test dark.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Advances the paused main looper's clock by one second and runs everything due, so delayed
     * posts fire before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Makes the shadow fingerprint manager report hardware and one enrolled fingerprint, then
     * returns the shadow so a test can drive authentication results through it.
     */
    private ShadowFingerprintManager fingerprint() {
        ShadowFingerprintManager f = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
        f.setIsHardwareDetected(true);
        f.setDefaultFingerprints(1);
        return f;
    }

    /**
     * Reads with default false, so a key never written reads the same as one stored false; where
     * the two must differ, the tests read with default true instead.
     */
    private boolean pref(String file, String key) {
        return app.getSharedPreferences(file, 0).getBoolean(key, false);
    }

    /**
     * setup() runs create, start, post-create, resume and visible; idle() then flushes work the
     * screen posts while starting.
     */
    private SettingActivity settings() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        return s;
    }

    /**
     * Presses one button, given as a DialogInterface.BUTTON_* constant, on the most recently shown
     * alert dialog and lets the resulting work run.
     */
    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    // J15: the switch asks BiometricPrompt; only a success stores btnfingerdata/checked9
    @Test
    public void fingerprintSwitchStoresOnSuccessOnly() {
        // Hardware and an enrolled finger are set before the screen is built, because the
        // fingerprint row's visibility is asserted right after creation.
        fingerprint();
        // The lock flag is set first so the test can show later that a successful enrolment also
        // clears it.
        AppUtils.setLocked(app, true);
        SettingActivity s = settings();
        assertEquals(View.VISIBLE, s.fingerprintLayout.getVisibility());

        // Turning the switch on opens a biometric prompt instead of changing state at once.
        s.fingerprintSwitch.performClick();
        idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // A prompt ending in an error must leave both the switch and the stored flag off.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        idle();
        assertFalse(s.fingerprintSwitch.isChecked());
        assertFalse(pref("btnfingerdata", "checked9"));

        s.fingerprintSwitch.performClick();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(s.fingerprintSwitch.isChecked());
        assertTrue(pref("btnfingerdata", "checked9"));
        // Enabling through a successful prompt also counts as unlocking, so the lock flag is
        // cleared.
        assertFalse(AppUtils.isLocked(app));

        // turning it off needs no prompt
        s.fingerprintSwitch.performClick();
        idle();
        assertFalse(pref("btnfingerdata", "checked9"));
        assertFalse(s.fingerprintSwitch.isChecked());
    }

    // J15: with the lock on, the overlay stays after a failure and goes on a match
    @Test
    public void fingerprintOverlayUntilMatch() {
        ShadowFingerprintManager f = fingerprint();
        // checked9 true together with the lock flag is the state in which MainActivity shows the
        // fingerprint overlay on start.
        app.getSharedPreferences("btnfingerdata", 0).edit().putBoolean("checked9", true).apply();
        AppUtils.setLocked(app, true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View overlay = a.findViewById(R.id.fingerprint_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // A non-matching finger changes the title to Failed but keeps both the overlay and the
        // lock.
        f.authenticationFails();
        idle();
        assertEquals("Failed", ((TextView) a.findViewById(R.id.f_title)).getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(AppUtils.isLocked(app));

        f.authenticationSucceeds();
        // The title changes at once, before idle, while the overlay disappears only after the
        // looper runs, so the hide is posted rather than done inside the callback.
        assertEquals("Successfully", ((TextView) a.findViewById(R.id.f_title)).getText().toString());
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(AppUtils.isLocked(app));

        // lock flag cleared: a new start shows no overlay
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, b.findViewById(R.id.fingerprint_layout).getVisibility());
    }

    // J16: the six media switches and gallery duplication store what the receivers read
    @Test
    public void mediaSwitchesAndGalleryDuplication() {
        SettingActivity s = settings();
        // The two arrays are parallel: switch i stores into files[i] under key checked(i+1). For
        // example, i = 0 gives btnimage/checked1 and i = 5 gives btnstatus/checked6.
        SwitchCompat[] sw = {s.imageSwitch, s.videoSwitch, s.audioSwitch, s.documentSwitch, s.voiceSwitch, s.statusSwitch};
        String[] files = {"btnimage", "btnvideo", "btnaudio", "btndocument", "btnvoice", "btnstatus"};
        for (int i = 0; i < 6; i++) {
            assertTrue(sw[i].isChecked());
            sw[i].performClick();
            // Read with default true, so the check passes only if false was actually written and
            // not merely because the key is missing.
            assertFalse(app.getSharedPreferences(files[i], 0).getBoolean("checked" + (i + 1), true));
            sw[i].performClick();
            assertTrue(pref(files[i], "checked" + (i + 1)));
        }
        assertFalse(s.galleryDuplicationSwitch.isChecked());
        // Turning duplication on first shows a confirmation dialog and stores nothing until the
        // dialog is answered.
        s.galleryDuplicationSwitch.performClick();
        assertFalse(pref("btncheckbox", "checked7"));
        // Declining must also turn the switch back off, not just leave the preference unset.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(s.galleryDuplicationSwitch.isChecked());
        assertFalse(pref("btncheckbox", "checked7"));

        s.galleryDuplicationSwitch.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.galleryDuplicationSwitch.isChecked());
        assertTrue(pref("btncheckbox", "checked7"));
        // Turning duplication off takes effect immediately, with no dialog.
        s.galleryDuplicationSwitch.performClick();
        assertFalse(pref("btncheckbox", "checked7"));
    }

    // J16: in Dark the main screen, a chat screen and Settings are dark, and every text reads on it
    @Test
    public void darkThemeDarkensScreensWithReadableText() throws Exception {
        StartTest.forgetOtherActivities();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        // Seeds one chat with two messages so the main and chat screens have text to measure
        // against the dark background.
        DatabaseHelper db = new DatabaseHelper(app);
        db.insertChatTitle("Ann", "2024-01-05 09:03:07.120");
        db.insertChat("Ann", "hi", "0");
        db.insertChat("Ann", "hello", "1");
        // All three screens are built after the night mode is set, so each starts in Dark rather
        // than being recreated into it.
        Activity[] screens = {Robolectric.buildActivity(MainActivity.class).setup().get(), settings(),
                Robolectric.buildActivity(OpenSingleChatActivity.class,
                        new Intent(app, OpenSingleChatActivity.class).putExtra("title", "Ann")).setup().get()};
        idle();
        for (Activity a : screens) {
            // The layout root is the first child of the content frame; for a DrawerLayout its
            // first child, the main content, is checked instead of the drawer container.
            View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
            if (root instanceof DrawerLayout) root = ((ViewGroup) root).getChildAt(0);
            int bg = color(root.getBackground());
            // Relative luminance below 0.05 counts as dark, where pure black is 0 and white is 1.
            assertTrue(a + " is dark", Color.luminance(bg) < 0.05);
            TypedValue theme = new TypedValue();
            // The theme's colorBackground is checked too, so views without their own background
            // also sit on a dark window.
            a.getTheme().resolveAttribute(android.R.attr.colorBackground, theme, true);
            assertTrue(a + " has a dark theme", Color.luminance(theme.data) < 0.05);
            assertReadable(root, bg);
        }
    }

    /**
     * Returns a ColorDrawable's colour or a GradientDrawable's default fill colour. Anything else,
     * including null, gives 0, which has alpha 0, so assertReadable treats it as no opaque
     * background.
     */
    private static int color(Drawable d) {
        if (d instanceof ColorDrawable) return ((ColorDrawable) d).getColor();
        if (d instanceof GradientDrawable && ((GradientDrawable) d).getColor() != null)
            return ((GradientDrawable) d).getColor().getDefaultColor();
        return 0;
    }

    /** Each shown text against the nearest plain, opaque background behind it: contrast 3:1 at least. */
    private static void assertReadable(View v, int behind) {
        // A hidden view returns before the recursion, so nothing inside it is checked.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only a fully opaque solid background replaces the colour inherited from the parent. For
        // example, a black parent with a child background at alpha 128 keeps black as the
        // reference.
        if (Color.alpha(color(v.getBackground())) == 255) behind = color(v.getBackground());
        // Buttons and empty texts are skipped; every other TextView is measured.
        if (v instanceof TextView && !(v instanceof Button) && ((TextView) v).getText().length() > 0) {
            float text = Color.luminance(((TextView) v).getCurrentTextColor()), back = Color.luminance(behind);
            // The ratio is (lighter + 0.05) / (darker + 0.05) over relative luminance. White text
            // (1.0) on black (0.0) gives 1.05 / 0.05 = 21, and 0.2 on 0.02 gives 0.25 / 0.07 ≈
            // 3.6, which passes.
            assertTrue(((TextView) v).getText() + " reads", (Math.max(text, back) + 0.05) / (Math.min(text, back) + 0.05) >= 3);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) assertReadable(((ViewGroup) v).getChildAt(i), behind);
    }

    // J16: theme, erase chat history, privacy options row, help
    @Test
    public void themeEraseAndPrivacyRow() throws Exception {
        // Puts one row into each of the five tables the erase must empty; DeleteMessage_Pro is
        // filled by raw SQL.
        DatabaseHelper db = new DatabaseHelper(app);
        db.insertChatTitle("Ann", "1");
        db.insertChat("Ann", "hi", "rec");
        db.insertOtherAppsTitle("Bob", "1");
        db.insertOtherAppsMessage("Bob", "yo");
        db.getWritableDatabase().execSQL("INSERT INTO DeleteMessage_Pro (Title,Text,Date) VALUES (?,?,?)", new Object[]{"Ann", "x", "1"});
        // With privacy not required the storage row is hidden; the end of the test turns it on to
        // show the row appears.
        AppUtils.setPrivacyRequired(app, false);
        SettingActivity s = settings();
        assertEquals(View.GONE, s.storageLayout.getVisibility());

        // screens of earlier tests stay registered with AppCompat; unregister them before the switch
        StartTest.forgetOtherActivities();
        s.themeLayout.performClick();
        AlertDialog theme = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the theme list is stored as type 2 in btnthemedata and switches the default
        // night mode to MODE_NIGHT_YES.
        shadowOf(theme).clickOnItem(2);
        click(DialogInterface.BUTTON_POSITIVE);
        // Read with default -5 so a missing value cannot pass as any real choice.
        assertEquals(2, app.getSharedPreferences("btnthemedata", 0).getInt("type", -5));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // reopened, the stored Dark is checked, and OK without a tap keeps it
        s = settings();
        s.themeLayout.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, app.getSharedPreferences("btnthemedata", 0).getInt("type", -5));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // the action bar's menu leads to the help dialog
        Toolbar bar = s.findViewById(androidx.appcompat.R.id.action_bar);
        // performIdentifierAction returns true only when the menu handled the item.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.how_it_works, 0));
        assertEquals("How it Works?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        s = settings();
        // Confirming the erase dialog must leave all five seeded tables with zero rows.
        s.findViewById(R.id.eraseChatHistory).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        for (String t : new String[]{"AllChat_Pro", "DeleteMessage_Pro", "ChatTitle_Pro", "Other_Apps_Title", "Other_Apps_Messages"})
            assertEquals(t, 0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), t));
        String actions = "";
        // Collects every broadcast the app sent, in order, so the assertion checks that each of
        // the two actions went out exactly once and in that order.
        for (Intent i : shadowOf(app).getBroadcastIntents()) actions += i.getAction() + " ";
        assertEquals("the.hexcoders.whatsdelete.USER_ACTION the.hexcoders.whatsdelete.USER_ACTION_OTHER ", actions);

        // With privacy required the storage row shows, and tapping it must leave the settings
        // screen open.
        AppUtils.setPrivacyRequired(app, true);
        s = settings();
        assertEquals(View.VISIBLE, s.storageLayout.getVisibility());
        s.storageLayout.performClick();
        idle();
        assertFalse(s.isFinishing());
    }
}

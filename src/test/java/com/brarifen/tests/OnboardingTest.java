/*
 * Robolectric tests that walk StartupScreenActivity's onboarding pager: battery exemption at page
 * 0, storage permission at 1, messenger folder access at 2, and notification access at 3, the last
 * page. start() builds a fully set-up activity and records its controller so end() can tear down
 * every round, including earlier ones that a second start() replaced. tap() clicks a view on a
 * page fragment and drains the main looper, so posted work has run before the assertions. Each
 * test first prepares the shadowed state (installed packages, granted permissions,
 * Settings.Secure, SharedPreferences), then checks page moves, started intents, dialogs, toasts,
 * preferences and folders.
 */
package com.brarifen.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.externalstorage.ExternalStorageProvider;
import com.brarifen.AppActivities.AppListActivity;
import com.brarifen.AppActivities.StartupScreenActivity;
import com.brarifen.NotiService.NotiService_Sticky;
import com.brarifen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import app.gallery.BatteryOptimizationFragment;
import app.gallery.FolderAccessFragment;
import app.gallery.NotificationAccessFragment;
import app.gallery.StoragePermissionFragment;
import storage.StoragePaths;

/** J2: the four onboarding pages of StartupScreenActivity. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<StartupScreenActivity> ctl;
    private StartupScreenActivity act;
    /**
     * Holds every controller built in a test, not just the current one, so a second start() does
     * not leave the first activity alive after the test.
     */
    private final java.util.List<ActivityController<?>> ctls = new java.util.ArrayList<>();

    @After
    public void end() {
        // Drives each activity through pause, stop and destroy in lifecycle order, oldest first.
        for (ActivityController<?> c : ctls) c.pause().stop().destroy();
    }

    private void start() {
        // setup() runs create, start, postCreate, resume and visible, so the pages exist once this
        // returns; ctl and act now point at this new round.
        ctls.add(ctl = Robolectric.buildActivity(StartupScreenActivity.class).setup());
        act = ctl.get();
        // Runs work the activity posted while starting, such as building the pager's pages, before
        // a test looks at them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view with this id on the page of class c; returns the page. */
    private Fragment tap(Class<?> c, int id) {
        // Only fragments currently added to the manager are searched; a page the pager has not
        // created yet ends in the AssertionError below.
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (c.isInstance(f)) {
                // performClick returns true only when a click listener ran, so this fails on a
                // view that has no listener set.
                assertTrue(f.getView().findViewById(id).performClick());
                // Posted results of the click, such as a page change or a dialog, are run before
                // the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return f;
            }
        throw new AssertionError("no page " + c);
    }

    private int page() {
        // viewPager is a static field read from the class, not from act, so it shows whichever
        // pager was assigned last.
        return StartupScreenActivity.viewPager.getCurrentItem();
    }

    private void install(String pkg) {
        // A minimal PackageInfo with the package name on both it and its ApplicationInfo, enough
        // for the shadow package manager to report the package as installed.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    @Test
    public void batteryPageMovesOnWhenExempt() {
        PowerManager pm = app.getSystemService(PowerManager.class);
        // Makes PowerManager report this package as already exempt from battery optimisation
        // before the activity starts.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        start();
        assertEquals(0, page());
        tap(BatteryOptimizationFragment.class, R.id.storage_btn);
        assertEquals(1, page());
        // The exempt path starts no system prompt.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void batteryPageAsksSystemThenMovesOnWhateverChosen() {
        start();
        tap(BatteryOptimizationFragment.class, R.id.storage_btn);
        // When not exempt, the tap starts the system request carrying a package: URI for this app.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), ask.getData());
        // The page does not move while the prompt is open.
        assertEquals(0, page());
        // The page moves on at resume even though isIgnoringBatteryOptimizations still returns
        // false.
        ctl.pause().resume(); // back from the prompt, still not exempt
        assertEquals(1, page());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void storagePageMakesFoldersOnGrantAndToastsOnFinalDenial() {
        // The folder Files are static and the disk persists between tests in one run, so folders
        // made by an earlier test would otherwise make the exists() check below pass or fail for
        // the wrong reason.
        org.apache.commons.io.FileUtils.deleteQuietly(StoragePaths.rootFolder); // StoragePaths outlives a test
        start();
        tap(StoragePermissionFragment.class, R.id.storage_btn);
        ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        // The first requested permission is images; the result arrays below are sized from the
        // request itself.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, req.requestedPermissions[0]);
        int[] denied = new int[req.requestedPermissions.length];
        // -1 is PackageManager.PERMISSION_DENIED, so every requested permission reads as refused.
        java.util.Arrays.fill(denied, -1);
        // Robolectric shows no permission dialog, so the test delivers the result straight to the
        // activity with the request's own code.
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, denied);
        assertEquals("Go to Settings and Grant the permission to use this feature.", ShadowToast.getTextOfLatestToast());
        // A refusal must leave the folders unmade.
        assertFalse(StoragePaths.imagesFolder.exists());

        // Starts a second activity; act now refers to it, and the first is still destroyed by
        // end().
        start(); // a new round, as after a restart
        tap(StoragePermissionFragment.class, R.id.storage_btn);
        req = shadowOf(act).getLastRequestedPermission();
        shadowOf(app).grantPermissions(req.requestedPermissions);
        // new int[3] is all zeros, PERMISSION_GRANTED, for three permissions; this matches only
        // while the request asks for exactly three.
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[3]);
        for (java.io.File f : new java.io.File[]{StoragePaths.imagesFolder, StoragePaths.videosFolder,
                StoragePaths.documentsFolder, StoragePaths.audioFolder, StoragePaths.voiceNotesFolder, StoragePaths.statusFolder})
            assertTrue(f.getName(), f.isDirectory());
        // With no messenger package installed, the move goes from page 1 past the folder page
        // straight to 3.
        assertEquals("no messenger installed: folder page skipped", 3, page());
    }

    @Test
    public void storagePageWithWriteOnlyGoesToFolderPageForMessenger() {
        // Only the legacy write permission is held, which the next taps accept without asking for
        // more.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        tap(StoragePermissionFragment.class, R.id.storage_btn);
        assertEquals(3, page());
        // Installing the messenger between taps changes where the same button leads: page 3
        // without it, page 2 with it.
        install("com.whatsapp");
        tap(StoragePermissionFragment.class, R.id.storage_btn);
        assertEquals(2, page());
        // Neither tap requested a permission.
        assertNull(shadowOf(act).getLastRequestedPermission());
    }

    @Test
    public void folderPageSavesPickedTreeAndGreysRow() {
        // Registers the document provider at its authority so the tree URI returned below can be
        // resolved and queried.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        // The messenger's media folder must exist on disk for the provider to report it.
        new java.io.File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp/Media").mkdirs();
        install("com.whatsapp");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Gives StorageManager a mounted primary emulated volume at the external storage
        // directory, whose "primary" id the picker's initial URI uses.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("emulated;0",
                Environment.getExternalStorageDirectory(), "Internal", Process.myUserHandle(), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build());
        start();
        Fragment f = tap(FolderAccessFragment.class, R.id.whatsapp_layout);
        TextView status = f.getView().findViewById(R.id.status_btn1);
        // The row still reads ALLOW until a picked folder comes back.
        assertEquals("ALLOW", status.getText().toString());
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The initial URI holds the document id
        // "primary:Android/media/com.whatsapp/WhatsApp/Media" percent-encoded, ':' as %3A and '/'
        // as %2F.
        assertTrue(picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString()
                .endsWith("/document/primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia"));
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Android/media/com.whatsapp/WhatsApp/Media");
        // The result arrives while the activity is paused and is followed by resume, the order
        // Android uses when returning from a picker.
        ctl.pause();
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        ctl.resume();
        // The tree URI is saved as a string keyed by the messenger's package name.
        assertEquals(tree.toString(), app.getSharedPreferences("WADirPermPrefs", 0).getString("com.whatsapp", ""));
        assertEquals("ALLOWED", status.getText().toString());
        // The row's icon is disabled once access is saved.
        assertFalse(f.getView().findViewById(R.id.icon1).isEnabled());
        // With a folder saved, the Allow button moves on to the last page.
        tap(FolderAccessFragment.class, R.id.storage_btn);
        assertEquals(3, page());
    }

    @Test
    public void folderPageNotNowSkipsStep() {
        start();
        // With no messenger installed and nothing saved, the Allow button opens a dialog instead
        // of moving on.
        tap(FolderAccessFragment.class, R.id.storage_btn);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The negative button is the skip choice.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The skip is stored as HASSKIPPED, the same flag StartTest sets to count the folder step
        // as done.
        assertTrue(app.getSharedPreferences("WADirPermPrefs", 0).getBoolean("HASSKIPPED", false));
        assertEquals(3, page());
    }

    @Test
    public void notificationPageShowsDialogThenOpensAppList() {
        start();
        tap(NotificationAccessFragment.class, R.id.imageView_Enable_Access);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The first tap only shows the explanation; no settings screen is started yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // The secure setting lists enabled listeners as "package/class"; this entry marks
        // NotiService_Sticky as enabled.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotiService_Sticky.class.getName());
        // Coming back with access makes the activity open AppListActivity and finish itself.
        ctl.pause().resume(); // back from settings with access
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), next.getComponent().getClassName());
        // The extra From_Main_Activity carries 1000 on this route.
        assertEquals(1000, next.getIntExtra("From_Main_Activity", 0));
        assertTrue(act.isFinishing());
        assertTrue(StoragePaths.rootFolder.isDirectory());
    }

    @Test
    public void storagePageAsksForAudioWhenOnlyImagesGranted() {
        // Images alone is not treated as enough; the request must still include audio.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        start();
        tap(StoragePermissionFragment.class, R.id.storage_btn);
        assertTrue(java.util.Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_MEDIA_AUDIO));
    }

    @Test
    public void folderPageOpensPickerBelowAndroid10() {
        install("com.whatsapp");
        start();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as 28 only around the tap and restored in finally, so a failing tap
        // cannot leave other tests on the wrong version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            tap(FolderAccessFragment.class, R.id.whatsapp_layout);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Even below Android 10 the row opens the tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(app).getNextStartedActivity().getAction());
    }
}

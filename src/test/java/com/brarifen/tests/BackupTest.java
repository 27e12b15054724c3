/*
 * Robolectric tests for backing up the app's SQLite database into a folder picked through the
 * storage access framework and copying it back. setUp mounts an emulated primary volume served by
 * ExternalStorageProvider and seeds one chat row, so the database file exists before any test
 * runs. The helpers answer the latest dialog, reply to the folder picker with the tree URI, and
 * check that a restore copied the bytes and restarted MainActivity. The tests drive
 * SettingActivity, a first run of MainActivity, and DayChangedReceiver under a shifted default
 * time zone, which tearDown puts back because it is JVM-wide state.
 */
package com.brarifen.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.brarifen.AppActivities.SettingActivity;
import com.brarifen.BroadcastClasses.DayChangedReceiver;
import com.brarifen.MainActivity;
import com.brarifen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.data.DatabaseHelper;
import app.util2.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Tree URI on the primary volume; pick hands it back as the picker result, and the day-change
     * test stores it directly, so both paths write to the same folder.
     */
    private final Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download/WDeleteProChatBackUp");
    private File db, backup;

    @Before
    public void setUp() {
        // as on a device, the public Download folder lies in the shared storage the provider serves
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Registering the provider under its authority lets content-resolver calls on the tree URI
        // reach it; the volume added next lets it resolve the "primary" root to external storage.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("emulated;0",
                Environment.getExternalStorageDirectory(), "Internal", Process.myUserHandle(), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build());
        // Same place as the tree's document id plus the file name, so the tests can read directly
        // what the provider wrote.
        backup = new File(Environment.getExternalStorageDirectory(), "Download/WDeleteProChatBackUp/wdelete_chat_backup.db");
        db = app.getDatabasePath("WhatsDelete.db");
        // Inserting a row creates the database file on disk; the restore checks count this row as
        // the first one.
        DatabaseHelper h = new DatabaseHelper(app);
        h.insertChat("Ann", "kept message", "rec");
        h.close();
    }

    @After
    public void tearDown() {
        // clockAt replaces the process-wide default zone, so it must be restored or later tests
        // would see the shifted clock.
        TimeZone.setDefault(zone);
    }

    private static void idle() {
        // Runs main-looper tasks due within the next second, letting dialogs, toasts and short
        // delayed posts complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static AlertDialog click(String title, int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, String.valueOf(shadowOf(d).getTitle()));
        // Buttons are chosen by DialogInterface constants, for example BUTTON_POSITIVE; the idle
        // afterwards lets the click's work land before the caller asserts.
        d.getButton(which).performClick();
        idle();
        return d;
    }

    /** The picker was asked for with 1011; answer it with the backup folder's tree URI. */
    private void pick(Activity a) {
        // Consumes the pending request, so a later call returns null unless a new picker was
        // started.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1011, asked.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
        // The grant flags are what let the code under test persist the permission; the last
        // assertion reads that persisted grant back.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle();
        assertEquals(tree.toString(), AppUtils.getBackupUri(a));
        assertTrue("later backups write there", a.getContentResolver().getPersistedUriPermissions().get(0).isWritePermission());
    }

    private void assertRestored(int rows) throws Exception {
        // The whole file is compared byte for byte, so a restore must copy the backup verbatim.
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(db.toPath()));
        assertEquals(rows, new DatabaseHelper(app).getChats("Ann").size());
        click("Backup restored successfully!", DialogInterface.BUTTON_POSITIVE);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // assertEquals on the full flag value means no other flags may be set on the restart
        // intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    private void dropDatabase() {
        // Deletes the main file, marked by the empty suffix, plus the WAL, shared-memory and
        // rollback-journal side files, so restored rows cannot come from leftovers.
        for (String s : new String[]{"", "-wal", "-shm", "-journal"}) new File(db.getPath() + s).delete();
    }

    // J17: backup asks for a folder, writes the database there; restore copies it back
    @Test
    public void backupThroughPickerThenRestore() throws Exception {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        s.findViewById(R.id.s_restore).performClick();
        click("Restore Messages Backup!", DialogInterface.BUTTON_POSITIVE);
        // Restoring before any folder is kept fails with this toast and starts no picker.
        assertEquals("no folder kept yet", "Invalid directory!", ShadowToast.getTextOfLatestToast());

        s.findViewById(R.id.s_backup).performClick();
        click("Backup All Messages!", DialogInterface.BUTTON_POSITIVE);
        pick(s);
        // Kept so the second backup can be shown to overwrite the first file.
        byte[] saved = Files.readAllBytes(backup.toPath());
        assertArrayEquals(Files.readAllBytes(db.toPath()), saved);

        // folder kept: the next backup goes straight through
        DatabaseHelper h = new DatabaseHelper(app);
        h.insertChat("Ann", "second", "rec");
        h.close();
        s.findViewById(R.id.s_backup).performClick();
        click("Backup All Messages!", DialogInterface.BUTTON_POSITIVE);
        // Null proves the kept URI is reused and no picker is opened again.
        assertNull(shadowOf(s).getNextStartedActivityForResult());
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(backup.toPath()));
        assertFalse(Arrays.equals(saved, Files.readAllBytes(backup.toPath())));

        dropDatabase();
        s.findViewById(R.id.s_restore).performClick();
        click("Restore Messages Backup!", DialogInterface.BUTTON_POSITIVE);
        // Two rows: the one from setUp plus "second".
        assertRestored(2);
    }

    // J17: on a first run with a backup present MainActivity offers the restore
    @Test
    public void firstRunOffersRestore() throws Exception {
        backup.getParentFile().mkdirs();
        Files.copy(db.toPath(), backup.toPath());
        // A backup file present with no database is the state in which MainActivity offers the
        // restore.
        dropDatabase();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        click("Messages Backup Found!", DialogInterface.BUTTON_POSITIVE);
        pick(a);
        assertRestored(1);
        // Completing the restore clears the first-run flag.
        assertFalse(AppUtils.isFirstTime(app));
    }

    /** Moves the default time zone so the wall clock reads hh:mm:20 now. */
    private static void clockAt(int hour, int minute) {
        // Milliseconds since midnight UTC, because currentTimeMillis counts from the epoch in UTC.
        long now = System.currentTimeMillis() % 86400000L;
        // Offset that makes UTC plus offset equal the target time plus 20 s; for 02:00 when UTC
        // reads 23:00:00 it is floorMod(7,220,000 - 82,800,000, 86,400,000) = 10,820,000, that is
        // +3:00:20.
        long offset = Math.floorMod((hour * 60L + minute) * 60000L + 20000L - now, 86400000L);
        // Keeps the offset within ±12 h: a raw +20 h becomes -4 h, which gives the same wall
        // clock.
        if (offset > 43200000L) offset -= 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "TEST"));
    }

    // J17: DayChangedReceiver backs up at 02:00 only, into the kept folder
    @Test
    public void dayChangedBacksUpAtTwoOnly() throws Exception {
        clockAt(2, 0);
        new DayChangedReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
        assertEquals("no folder kept yet", "Invalid directory!", ShadowToast.getTextOfLatestToast());

        AppUtils.saveBackupUri(app, tree.toString());
        clockAt(2, 1);
        assertEquals("02:01", AppUtils.getCurrentTime());
        new DayChangedReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
        // File.length is 0 for a missing file, so no backup was written at 02:01.
        assertEquals(0, backup.length());

        clockAt(2, 0);
        assertEquals("02:00", AppUtils.getCurrentTime());
        new DayChangedReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
        // Only at exactly 02:00 with a kept folder does the receiver write the backup.
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(backup.toPath()));
    }
}

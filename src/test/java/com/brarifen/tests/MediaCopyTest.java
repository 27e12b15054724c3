/*
 * Exercises the media copying path: the foreground watcher service, RecursiveFileObserver events
 * on messenger folders, My_B_Receiver handling media-scan intents, and the folder listing in
 * MediaFileUtils. setUp sends AsyncTask work to a paused executor and deletes both the copy
 * folders and the messenger folders, so each test starts from empty trees. Files are written with
 * make(), and events or scans are delivered directly. Copy work runs only inside drain(); the
 * tests then check StoragePaths' destination folders and whether the source survived. Switches are
 * set in the same preference files and keys the settings screen writes.
 */
package com.brarifen.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;

import com.brarifen.BackgroundService.NewfileReciever;
import com.brarifen.BackgroundService.RecursiveFileObserver;
import com.brarifen.BroadcastClasses.My_B_Receiver;
import com.android.externalstorage.ExternalStorageProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util2.MediaFileUtils;
import storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class MediaCopyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds AsyncTask work until drain() runs it, so copies happen exactly when the test chooses.
     */
    private final PausedExecutorService exec = new PausedExecutorService();
    private File ext, wa, wab;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(exec);
        // The SAF open of the messenger file is tried first; without a grant it fails and the
        // plain file is read.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        // The copy root and the messenger folders share one external-storage parent.
        ext = StoragePaths.rootFolder.getParentFile();
        FileUtils.deleteQuietly(StoragePaths.rootFolder);
        // Deleting each Media folder's parent removes the whole messenger tree, not only its
        // media.
        wa = new File(ext, StoragePaths.getWhatsAppBasePath() + "/WhatsApp/Media");
        wab = new File(ext, StoragePaths.getBusinessBasePath() + "/WhatsApp Business/Media");
        FileUtils.deleteQuietly(wa.getParentFile());
        FileUtils.deleteQuietly(wab.getParentFile());
    }

    /**
     * Writes "data of " plus the relative path, creating parent folders, so a copied file's text
     * shows which source it came from.
     */
    private static File make(File dir, String rel) throws Exception {
        File f = new File(dir, rel);
        FileUtils.writeStringToFile(f, "data of " + rel, "UTF-8");
        return f;
    }

    /** Runs the queued AsyncTasks and the main looper until both are quiet. */
    private void drain() {
        // Main-looper work can queue new background tasks, and finished tasks post back to the
        // looper, so the loop repeats until runAll() executes nothing.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (exec.runAll() > 0);
    }

    private void pref(String file, String key, boolean on) {
        // commit() writes synchronously, so the switch value is stored before the next event is
        // handled.
        app.getSharedPreferences(file, 0).edit().putBoolean(key, on).commit();
    }

    private static String text(File f) throws Exception {
        return FileUtils.readFileToString(f, "UTF-8");
    }

    private RecursiveFileObserver watcher(File dir) {
        // The listener does nothing, so only the observer's own copying is under test.
        return new RecursiveFileObserver(app, dir.getPath(), (event, file) -> { });
    }

    private void scan(File f) {
        // Calls onReceive directly rather than broadcasting, then drains so the copy has finished
        // before returning.
        new My_B_Receiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
        drain();
    }

    // J9: the service runs in the foreground with its notice on its channel.
    @Test
    public void watcherServiceStartsInForeground() {
        NewfileReciever service = Robolectric.buildService(NewfileReciever.class).create().get();
        // Creating the service must promote it to the foreground with this notification id,
        // without stopping it.
        assertEquals(99988303, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("foreground_channel_id", n.getChannelId());
        assertEquals("WDelete Pro service is running", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.contentIntent);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channel is created with IMPORTANCE_NONE.
        assertEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel("foreground_channel_id").getImportance());

        // Removing the task schedules the service's restart 5 s later on the elapsed-time clock.
        service.onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm's PendingIntent must start a service, and that service must be NewfileReciever
        // itself.
        assertTrue(shadowOf(alarm.operation).isService());
        assertEquals(NewfileReciever.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    // J9: a voice note and a status moved into watched folders are copied, the originals kept.
    @Test
    public void watcherCopiesMovedVoiceNoteAndStatus() throws Exception {
        File voiceRoot = new File(wa, "WhatsApp Voice Notes");
        File note = make(voiceRoot, "202405/PTT-1.opus");
        File status = make(new File(wab, ".Statuses"), "st.jpg");

        // Event paths are relative to the watched folder and may include a subfolder. The copy is
        // stored flat under the file name: 202405/PTT-1.opus lands as voiceNotesFolder/PTT-1.opus.
        watcher(voiceRoot).onEvent(FileObserver.MOVED_TO, "202405/PTT-1.opus");
        watcher(new File(wab, ".Statuses")).onEvent(FileObserver.MOVED_TO, "st.jpg");
        drain();

        assertEquals("data of 202405/PTT-1.opus", text(new File(StoragePaths.voiceNotesFolder, "PTT-1.opus")));
        assertEquals("data of st.jpg", text(new File(StoragePaths.statusFolder, "st.jpg")));
        assertTrue(note.exists() && status.exists());
    }

    // J9 rules: only MOVED_TO copies; duplication on moves; each switch off skips its kind;
    // a .nomedia file is deleted at the source and never copied.
    @Test
    public void watcherRules() throws Exception {
        File voiceRoot = new File(wa, "WhatsApp Voice Notes");
        File statusRoot = new File(wa, ".Statuses");
        RecursiveFileObserver voice = watcher(voiceRoot), stat = watcher(statusRoot);

        make(statusRoot, "created.jpg");
        // A CREATE event copies nothing; only MOVED_TO does.
        stat.onEvent(FileObserver.CREATE, "created.jpg");
        drain();
        assertFalse(new File(StoragePaths.statusFolder, "created.jpg").exists());

        // With duplication on (btncheckbox/checked7), a moved file is moved rather than copied:
        // the copy exists and the source is gone.
        pref("btncheckbox", "checked7", true);
        File moved = make(statusRoot, "moved.mp4");
        stat.onEvent(FileObserver.MOVED_TO, "moved.mp4");
        drain();
        assertEquals("data of moved.mp4", text(new File(StoragePaths.statusFolder, "moved.mp4")));
        assertFalse(moved.exists());

        // With duplication off and the voice and status switches off, moved files of both kinds
        // are skipped and left in place.
        pref("btncheckbox", "checked7", false);
        pref("btnvoice", "checked5", false);
        pref("btnstatus", "checked6", false);
        File note = make(voiceRoot, "202405/off.opus");
        voice.onEvent(FileObserver.MOVED_TO, "202405/off.opus");
        File st = make(statusRoot, "off.jpg");
        stat.onEvent(FileObserver.MOVED_TO, "off.jpg");
        drain();
        assertFalse(new File(StoragePaths.voiceNotesFolder, "off.opus").exists());
        assertFalse(new File(StoragePaths.statusFolder, "off.jpg").exists());
        assertTrue(note.exists() && st.exists());

        pref("btnvoice", "checked5", true);
        // The voice switch is back on, so the .nomedia rule, not the switch, is what stops this
        // copy.
        File nomedia = make(voiceRoot, "202405/.nomedia");
        voice.onEvent(FileObserver.MOVED_TO, "202405/.nomedia");
        drain();
        assertFalse(nomedia.exists());
        assertFalse(new File(StoragePaths.voiceNotesFolder, ".nomedia").exists());
    }

    // J10: a scanned messenger image is copied into the images folder; the watcher service starts.
    @Test
    public void scanReceiverCopiesImageAndStartsWatcher() throws Exception {
        File img = make(wa, "WhatsApp Images/IMG-1.jpg");
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(img));
        // The manifest must register My_B_Receiver for scan intents on file URIs; scan() then
        // invokes it directly.
        assertEquals(My_B_Receiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        scan(img);

        assertEquals("data of WhatsApp Images/IMG-1.jpg", text(new File(StoragePaths.imagesFolder, "IMG-1.jpg")));
        // Without duplication the scanned original stays in place.
        assertTrue(img.exists());
        // Handling a scan also starts the watcher service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NewfileReciever.class.getName(), started.getComponent().getClassName());
    }

    // J10 rules: which folders go where (Sent, Business, gifs as videos), move, the switches.
    @Test
    public void scanReceiverRules() throws Exception {
        // Files from a Sent subfolder, animated gifs, and Business video and audio are all copied,
        // and gifs go to the videos folder.
        scan(make(wa, "WhatsApp Documents/Sent/report.pdf"));
        scan(make(wa, "WhatsApp Animated Gifs/anim.mp4"));
        scan(make(wab, "WhatsApp Business Video/vid.mp4"));
        scan(make(wab, "WhatsApp Business Audio/song.mp3"));
        scan(make(wa, "WhatsApp Voice Notes/202405/PTT.opus"));
        assertTrue(new File(StoragePaths.documentsFolder, "report.pdf").exists());
        assertTrue(new File(StoragePaths.videosFolder, "anim.mp4").exists());
        assertTrue(new File(StoragePaths.videosFolder, "vid.mp4").exists());
        assertTrue(new File(StoragePaths.audioFolder, "song.mp3").exists());
        assertFalse(new File(StoragePaths.voiceNotesFolder, "PTT.opus").exists());

        // With duplication on, a scanned file is moved, here from a Sent folder.
        pref("btncheckbox", "checked7", true);
        File sent = make(wa, "WhatsApp Images/Sent/IMG-S.jpg");
        scan(sent);
        assertEquals("data of WhatsApp Images/Sent/IMG-S.jpg", text(new File(StoragePaths.imagesFolder, "IMG-S.jpg")));
        assertFalse(sent.exists());

        // With each media switch off, a scan of that kind copies nothing; keys checked1 to
        // checked4 follow the settings screen's order.
        pref("btncheckbox", "checked7", false);
        pref("btnimage", "checked1", false);
        pref("btnvideo", "checked2", false);
        pref("btnaudio", "checked3", false);
        pref("btndocument", "checked4", false);
        scan(make(wa, "WhatsApp Images/off.jpg"));
        scan(make(wa, "WhatsApp Video/off.mp4"));
        scan(make(wa, "WhatsApp Audio/off.mp3"));
        scan(make(wa, "WhatsApp Documents/off.pdf"));
        assertFalse(new File(StoragePaths.imagesFolder, "off.jpg").exists());
        assertFalse(new File(StoragePaths.videosFolder, "off.mp4").exists());
        assertFalse(new File(StoragePaths.audioFolder, "off.mp3").exists());
        assertFalse(new File(StoragePaths.documentsFolder, "off.pdf").exists());
    }

    // Folder listing: newest first, a missing folder gives an empty list, and the async load
    // delivers the list on the main thread.
    @Test
    public void mediaListing() throws Exception {
        File dir = StoragePaths.documentsFolder;
        File old = make(dir, "old.pdf"), mid = make(dir, "mid.pdf"), neu = make(dir, "new.pdf");
        // Distinct modification times fix the expected order: new, then mid, then old.
        old.setLastModified(1_000_000_000L);
        mid.setLastModified(2_000_000_000L);
        neu.setLastModified(3_000_000_000L);

        ArrayList list = MediaFileUtils.getMediaFiles(dir.getPath());
        assertEquals(List.of(neu, mid, old), list);
        // A folder that does not exist gives an empty list rather than null or an exception.
        assertTrue(MediaFileUtils.getMediaFiles(new File(ext, "missing").getPath()).isEmpty());

        List<Object> got = new ArrayList<>();
        // The callback receives a success flag and the list, and must run on the main looper.
        MediaFileUtils.loadFilesAsync(app, 0, dir.getAbsolutePath(), (ok, files) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            got.add(ok);
            got.add(files);
        });
        // Polls for up to 100 × 50 ms = 5 s, idling the main looper each time so a result posted
        // there gets delivered.
        for (int i = 0; i < 100 && got.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(true, List.of(neu, mid, old)), got);
    }
}

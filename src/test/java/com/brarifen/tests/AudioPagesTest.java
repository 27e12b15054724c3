/*
 * Hosts each audio page in a bare FragmentActivity and drives it through Robolectric's MediaPlayer
 * shadow, which reports each created player into players. page() runs one scripted session per
 * page: two files listed, then play, pause, seek, resume, a switch to the other row and an
 * unreadable file. It ends with selection and deletion, with the delete task captured and run by
 * hand. The last test sets the visible hint before the page has a view and checks that the reload
 * receiver is gone after removal.
 */
package com.brarifen.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.gallery.AudioFilesFragment;
import app.gallery.VoiceNotesFragment;
import storage.StoragePaths;

/** J12: the Audio and Voice pages list, play, pause, seek, select and delete their files. */
@RunWith(RobolectricTestRunner.class)
public class AudioPagesTest {

    /**
     * Records the ActionMode the page starts, so the test can read its title and menu.
     */
    public static class Host extends FragmentActivity {
        ActionMode mode;
        @Override public void onActionModeStarted(ActionMode m) { mode = m; }
    }

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private RecyclerView list;

    @Before
    public void setUp() {
        // StoragePaths fixes its folders when loaded, so the environment's storage root is set to
        // their parent, and the environment then reports the same folders.
        ShadowEnvironment.setExternalStorageDirectory(StoragePaths.rootFolder.getParentFile().toPath());
        // Every MediaPlayer the pages create is appended here, so the last element is always the
        // newest player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static void waitUntil(BooleanSupplier done) throws Exception {
        // Polls up to 300 times, each round advancing 20 ms of simulated time and sleeping 10 ms
        // of real time for background work; the final assert fails if the condition never held
        // (about 3 s real, 6 s simulated).
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static DataSource source(File f) {
        // Built from the file URI, so it compares equal to the player's data source and matches
        // the registered media info.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(f));
    }

    private View row(int i) {
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private void touch(int i, boolean longPress) {
        View row = row(i);
        // Touches the centre of the row in list coordinates: half its width across, and its top
        // plus half its height down.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of simulated time between DOWN and UP passes the long-press timeout, so the
        // gesture counts as a long press and not a tap.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the UP event posted, such as the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the page; plays, pauses, seeks and resumes a file, switches rows; selects and deletes both. */
    private void page(Fragment page, File dir, int listId, int delete) throws Exception {
        File[] files = GalleryTest.make(dir, "one.opus", "two.opus");
        // Each file reports a duration of 10 000 ms, which is why the seek bar's max is expected
        // to be 10 000.
        for (File f : files) ShadowMediaPlayer.addMediaInfo(source(f), new MediaInfo(10_000, 0));
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The page lists its files only once it is visible.
        page.setUserVisibleHint(true);
        list = page.getView().findViewById(listId);
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.deleted_icon).getVisibility());

        row(0).findViewById(R.id.play_button).performClick();
        // The play tap created a new player, so it is the last one in players.
        ShadowMediaPlayer first = players.get(players.size() - 1);
        assertEquals(source(files[0]), first.getDataSource());
        assertEquals(State.STARTED, first.getState());
        SeekBar seek = row(0).findViewById(R.id.seek_bar);
        assertEquals(10_000, seek.getMax());
        row(0).findViewById(R.id.play_button).performClick();
        assertEquals(State.PAUSED, first.getState());
        // DPAD_RIGHT moves the paused seek bar forward one step, and the page must pass the new
        // progress to the player, so the two values agree.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seek.getProgress() > 0);
        assertEquals(seek.getProgress(), first.getCurrentPositionRaw());
        row(0).findViewById(R.id.play_button).performClick();
        assertEquals(State.STARTED, first.getState());
        // Another row's file replaces the first player.
        row(1).findViewById(R.id.play_button).performClick();
        ShadowMediaPlayer second = players.get(players.size() - 1);
        // END means the first player was released, not only stopped.
        assertEquals(State.END, first.getState());
        assertEquals(State.STARTED, second.getState());
        // A file the player cannot open stops the old one and plays nothing, also when its row binds again.
        ShadowMediaPlayer.addException(source(files[0]), new IOException("unreadable"));
        row(0).findViewById(R.id.play_button).performClick();
        // Rebinding row 0 checks that the failed file does not start when its row is drawn again;
        // its seek bar stays disabled.
        list.getAdapter().notifyItemChanged(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.END, second.getState());
        assertFalse(row(0).findViewById(R.id.seek_bar).isEnabled());
        // Row 1 plays again, so the long press below has playback to stop.
        row(1).findViewById(R.id.play_button).performClick();
        second = players.get(players.size() - 1);

        // A long press stops playback and starts the selection; a tap adds the other file.
        touch(1, true);
        assertEquals(State.END, second.getState());
        touch(0, false);
        // The title counts the selected rows: the long-pressed one plus the tapped one give "2".
        assertEquals("2", host.mode.getTitle().toString());
        host.mode.getMenu().performIdentifierAction(delete, 0);
        List<Runnable> deleting = new ArrayList<>();
        // The delete task is queued into deleting instead of running, so the list can be checked
        // before any file work happens.
        ShadowPausedAsyncTask.overrideExecutor(deleting::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Resetting the executor lets later AsyncTasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // One task deletes both files.
        assertEquals(1, deleting.size());
        deleting.forEach(Runnable::run);
        // The work off the main thread leaves the list the rows are drawn from alone.
        assertEquals(2, list.getAdapter().getItemCount());
        // After the task runs, both files disappear, and the adapter reaches zero once the result
        // comes back to the main thread.
        waitUntil(() -> !files[0].exists() && !files[1].exists() && list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void audioPage() throws Exception {
        page(new AudioFilesFragment(), StoragePaths.audioFolder, R.id.my_recycler_view, R.id.delete);
    }

    @Test
    public void voicePage() throws Exception {
        // Each page has its own list id and delete menu id.
        page(new VoiceNotesFragment(), StoragePaths.voiceNotesFolder, R.id.recyclerView, R.id.action_delete);
    }

    /** The pager's hint comes before the view: the page lists once the view exists; its receiver goes with the view. */
    @Test
    public void hintBeforeViewAndReceiverGoneWithView() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Fragment[] pages = {new AudioFilesFragment(), new VoiceNotesFragment()};
        File[] dirs = {StoragePaths.audioFolder, StoragePaths.voiceNotesFolder};
        int[] lists = {R.id.my_recycler_view, R.id.recyclerView};
        // For each page, a file is made and the hint is set before the add. The page must list
        // once its view exists, and is then removed with commitNow.
        for (int i = 0; i < pages.length; i++) {
            GalleryTest.make(dirs[i], "one.opus");
            pages[i].setUserVisibleHint(true);
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pages[i]).commitNow();
            list = pages[i].getView().findViewById(lists[i]);
            waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
            host.getSupportFragmentManager().beginTransaction().remove(pages[i]).commitNow();
        }
        // After both removals, no receiver is left for the reload action, so each page
        // unregistered it along with its view.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("the.hexcoders.whatsdelete_reload_data")));
    }
}

/*
 * UI tests for the chat-list pages of ChatActivity: TextFragment lists the main chat titles and
 * DeletedChatsFragment lists the other-app titles, both seeded directly through DatabaseHelper.
 * The lists load off the main thread, so each check polls with waitFor, which advances the main
 * looper and also sleeps in real time. Helper methods press rows with synthetic touch events,
 * erase through the action mode's menu and confirm dialog, and read row text through the layout
 * manager. tearDown clears the static actionMode fields, which would otherwise carry one test's
 * selection into the next.
 */
package com.brarifen.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.brarifen.AppActivities.ChatActivity;
import com.brarifen.AppActivities.OpenSingleChatActivity;
import com.brarifen.AppActivities.OpenSingleChatActivityOther;
import com.brarifen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.data.DatabaseHelper;
import app.gallery.DeletedChatsFragment;
import app.gallery.TabsFragment;
import app.gallery.TextFragment;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opens the same database file the activity reads, so rows inserted here appear in its lists.
     */
    private final DatabaseHelper db = new DatabaseHelper(app);

    @After
    public void tearDown() {
        // Static fields survive between tests in the same JVM.
        TextFragment.actionMode = null;
        DeletedChatsFragment.actionMode = null;
    }

    /** J6: WhatsApp page lists chats with last message, time and badge; tap opens; long-press, erase; reload. */
    @Test
    public void chatPageListsOpensErasesAndReloads() throws Exception {
        db.insertChatTitle("Alice", "2024-01-05 09:03:07.120");
        db.insertChat("Alice", "first", "0");
        db.insertChat("Alice", "see you", "0");
        db.insertUnreadCount("Alice", 2);
        db.insertChatTitle("Bob", "2024-01-04 18:30:00.000");
        // A stored message of this path form is shown as a photo caption rather than as its text.
        db.insertChat("Bob", "/x/NotiSbnImages1.png", "0");
        RecyclerView list = page(TextFragment.class);
        // The time text is filled after the rows appear, so the wait also requires the second
        // row's time.
        waitFor(() -> list.getChildCount() == 2 && text(list, 1, R.id.time).length() > 0);
        assertEquals("Alice", text(list, 0, R.id.title));
        assertEquals("see you", text(list, 0, R.id.caption));
        // The stored "2024-01-05 09:03:07.120" is shown as 12-hour "09:03 AM"; "18:30:00.000"
        // becomes "06:30 PM".
        assertEquals("09:03 AM", text(list, 0, R.id.time));
        assertEquals("2", text(list, 0, R.id.count));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.badge).getVisibility());
        assertEquals("\ud83d\udcf7 Photo", text(list, 1, R.id.caption));
        assertEquals("06:30 PM", text(list, 1, R.id.time));
        // Bob has no unread count, so the badge is hidden but still takes up its space.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.badge).getVisibility());

        press(list, 1, false);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenSingleChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Bob", open.getStringExtra("title"));

        // A long press starts the action mode, whose title is the number of selected rows.
        press(list, 0, true);
        ActionMode mode = TextFragment.actionMode;
        assertEquals("1", mode.getTitle());
        eraseConfirmed(mode, R.id.delete_selected);
        // Confirming the erase removes the title, its messages and its unread count, then ends the
        // action mode.
        waitFor(() -> list.getChildCount() == 1 && TextFragment.actionMode == null);
        assertFalse(db.hasChatTitle("Alice"));
        assertEquals(0, db.getChatCount("Alice"));
        assertFalse(db.hasUnreadMessages("Alice"));
        assertEquals("Bob", text(list, 0, R.id.title));

        db.insertChatTitle("Carol", "2024-01-06 10:00:00.000");
        db.insertChat("Carol", "hi", "0");
        // The reload broadcast refills the list; Carol's date is the newest, so Carol comes first.
        app.sendBroadcast(new Intent("the.hexcoders.whatsdelete.USER_ACTION"));
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Carol", text(list, 0, R.id.title));
    }

    /** J6: the Others page does the same for Other_Apps. */
    @Test
    public void otherAppsPageListsOpensErasesAndReloads() throws Exception {
        db.insertOtherAppsTitle("Team", "2024-01-05 09:00:00.000");
        db.insertOtherAppsMessage("Team", "standup");
        db.insertOtherAppsTitle("Shop", "2024-01-04 09:00:00.000");
        db.insertOtherAppsMessage("Shop", "sale");
        RecyclerView list = page(DeletedChatsFragment.class);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Team", text(list, 0, R.id.title));
        assertEquals("Shop", text(list, 1, R.id.title));

        press(list, 0, false);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenSingleChatActivityOther.class.getName(), open.getComponent().getClassName());
        assertEquals("Team", open.getStringExtra("title"));

        press(list, 1, true);
        eraseConfirmed(DeletedChatsFragment.actionMode, R.id.delete_selected);
        waitFor(() -> list.getChildCount() == 1 && DeletedChatsFragment.actionMode == null);
        assertFalse(db.hasOtherAppsTitle("Shop"));
        assertEquals(0, db.getOtherAppsMessageCount("Shop"));
        assertTrue(db.hasOtherAppsTitle("Team"));

        // A title with no messages is still listed after the reload.
        db.insertOtherAppsTitle("Club", "2024-01-06 09:00:00.000");
        app.sendBroadcast(new Intent("the.hexcoders.whatsdelete.USER_ACTION_OTHER"));
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Club", text(list, 0, R.id.title));
    }

    /** J6: a stored chat date in another form shows as stored. */
    @Test
    public void unreadableChatDateShowsAsStored() throws Exception {
        db.insertChatTitle("Dana", "05-Jan-2024 09:03:07 AM");
        db.insertChat("Dana", "hello", "0");
        RecyclerView list = page(TextFragment.class);
        waitFor(() -> list.getChildCount() == 1 && text(list, 0, R.id.time).length() > 0);
        // A date that does not parse in the expected form is shown exactly as stored.
        assertEquals("05-Jan-2024 09:03:07 AM", text(list, 0, R.id.time));
    }

    /** J6: a row bound to another chat before its lookup lands never shows the earlier chat's caption. */
    @Test
    public void reboundRowShowsOnlyItsNewChat() throws Exception {
        db.insertChatTitle("Alice", "2024-01-05 09:03:07.120");
        db.insertChat("Alice", "see you", "0");
        db.insertChatTitle("Bob", "2024-01-04 18:30:00.000");
        db.insertChat("Bob", "bye", "0");
        RecyclerView list = page(TextFragment.class);
        waitFor(() -> list.getChildCount() == 2 && text(list, 1, R.id.caption).equals("bye"));
        RecyclerView.ViewHolder bob = list.findViewHolderForAdapterPosition(1);
        // Rebinds Bob's holder to Alice and then back to Bob, queueing two caption lookups on
        // AsyncTask.SERIAL_EXECUTOR.
        list.getAdapter().onBindViewHolder(bob, 0);
        list.getAdapter().onBindViewHolder(bob, 1);
        CountDownLatch looked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(looked::countDown); // runs after both lookups
        assertTrue(looked.await(5, TimeUnit.SECONDS));
        // Runs main-looper tasks one at a time and checks the caption after each, so a stale Alice
        // result delivered in between would fail the check.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals("bye", ((TextView) bob.itemView.findViewById(R.id.caption)).getText().toString());
        }
    }

    /** J6: reloads that overlap list each chat once; a page's receiver goes with its view. */
    @Test
    public void overlappingReloadsListEachChatOnce() throws Exception {
        db.insertChatTitle("Alice", "2024-01-05 09:03:07.120");
        db.insertOtherAppsTitle("Team", "2024-01-05 09:00:00.000");
        // The same check is run for both pages, each with its own reload action.
        reloadTwice(TextFragment.class, "the.hexcoders.whatsdelete.USER_ACTION");
        reloadTwice(DeletedChatsFragment.class, "the.hexcoders.whatsdelete.USER_ACTION_OTHER");
    }

    /** J6: the chat tabs keep working once the Chat page's view is made again. */
    @Test
    public void chatTabsAfterTheirPageIsMadeAgain() {
        // A second TabsFragment is attached to the same TabLayout after the first is removed, so
        // two pages have used these tabs.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TabLayout tabs = new TabLayout(host);
        for (int i = 0; i < 2; i++) {
            Fragment page = TabsFragment.newInstance(tabs);
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
            if (i == 0) host.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        }
        tabs.getTabAt(1).select(); // only the live page restyles the tabs
        TextView text = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_text);
        // The asserted colour comes only from the live second page's styling of the selected tab.
        assertEquals(host.getColor(R.color.textTabUnSelectedFirst), text.getCurrentTextColor());
    }

    private void reloadTwice(Class<? extends Fragment> cls, String action) throws Exception {
        RecyclerView list = page(cls);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        List<Runnable> loads = new ArrayList<>();
        // Captures the load tasks instead of running them, so both broadcasts start loads before
        // either one finishes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        app.sendBroadcast(new Intent(action));
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Running both captured loads back to back makes their results overlap; one item
        // afterwards shows no duplicate.
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());

        FragmentManager fm = ((FragmentActivity) list.getContext()).getSupportFragmentManager();
        for (Fragment f : fm.getFragments()) fm.beginTransaction().remove(f).commitNow();
        // Removing the fragments destroys their views, and the reload receiver must go with them.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(action)));
    }

    private RecyclerView page(Class<? extends Fragment> cls) throws Exception {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // One-element array so the lambda passed to waitFor can set it.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && f.getView() != null) list[0] = f.getView().findViewById(R.id.recycler_view);
            }
            return list[0] != null;
        });
        return list[0];
    }

    static void eraseConfirmed(ActionMode mode, int item) {
        // Fires the menu item as if tapped; the confirm dialog it opens is then accepted with its
        // positive button.
        mode.getMenu().performIdentifierAction(item, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static View row(RecyclerView list, int pos) {
        // Returns null for a position that is not laid out, so callers must wait for the rows
        // first.
        return list.getLayoutManager().findViewByPosition(pos);
    }

    static String text(RecyclerView list, int pos, int id) {
        return ((TextView) row(list, pos).findViewById(id)).getText().toString();
    }

    /** A finger on the row: down and up (tap), or down held past the long-press timeout. */
    static void press(RecyclerView list, int pos, boolean longPress) {
        View v = row(list, pos);
        // The centre of the row in list coordinates, where the touch lands.
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for one second passes the long-press timeout; ending with CANCEL instead of UP
        // means no tap follows the long press.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                longPress ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms looper time plus 10 ms real sleep, about 5 s of real time; the
        // sleep lets background loads progress.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}

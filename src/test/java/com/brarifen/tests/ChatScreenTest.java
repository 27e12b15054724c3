/*
 * Drives the two single-chat screens under Robolectric against a real DatabaseHelper. Each test
 * seeds titles and rows through the helper, opens a screen with a "title" extra through open, and
 * then acts on the RecyclerView rows with the helpers imported from ChatListTest. Afterwards it
 * checks both the views and the database. The selection mode is reached by reading the screen's
 * private actionMode field, so copy, select, erase and delete items are invoked on its menu
 * directly. Reply sending depends on the static NotiService_Sticky.notificationCache holding a
 * serialized notification for the chat. Picture messages are PNG files written under
 * StoragePaths.imageDir, with the file path stored as the message text.
 */
package com.brarifen.tests;

import static com.brarifen.tests.ChatListTest.eraseConfirmed;
import static com.brarifen.tests.ChatListTest.press;
import static com.brarifen.tests.ChatListTest.row;
import static com.brarifen.tests.ChatListTest.text;
import static com.brarifen.tests.ChatListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.AppActivities.OpenSingleChatActivity;
import com.brarifen.MainActivity;
import com.brarifen.AppActivities.OpenSingleChatActivityOther;
import com.brarifen.NotiService.NotiService_Sticky;
import com.brarifen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import app.data.ChatMessage;
import app.data.DatabaseHelper;
import notification.NotificationSerializer;
import storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every test seeds its own chat title and rows through this helper before opening a screen,
     * because the screens load their rows by the title they are given.
     */
    private final DatabaseHelper db = new DatabaseHelper(app);

    @After
    public void tearDown() {
        // The cache is static, so a notification stored by one test would otherwise give the next
        // test's chat a reply action instead of the expired-session path.
        NotiService_Sticky.notificationCache.clear();
    }

    /** J7: messages and pictures of one chat, unread reset; without a kept action the reply says so. */
    @Test
    public void chatShowsMessagesAndPictureAndClearsUnread() throws Exception {
        // The picture row stores the file's path as its message text, and that row gets the image
        // view instead of the text view, as the asserts below check.
        File pic = picture();
        db.insertChatTitle("Alice", "2024-01-05 09:03:07.120");
        db.insertChat("Alice", "hello", "0");
        db.insertChat("Alice", pic.getPath(), "0");
        // Starting the unread count at 3 means the later assert of 0 shows that opening the screen
        // reset it.
        db.insertUnreadCount("Alice", 3);
        Activity a = open(OpenSingleChatActivity.class, "Alice");
        RecyclerView list = a.findViewById(R.id.messageList);
        // Rows arrive asynchronously, so the test polls until both are bound before reading them.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(0, db.getUnreadCount("Alice"));
        assertEquals("hello", text(list, 0, R.id.text_body));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.text_view).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.image_view).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.text_view).getVisibility());
        assertNotNull(((ImageView) row(list, 1).findViewById(R.id.image_body)).getDrawable());

        ((EditText) a.findViewById(R.id.messageInput)).setText("hi");
        a.findViewById(R.id.sendButton).performClick();
        // With no cached notification for Alice there is no reply action. Sending therefore shows
        // the expired toast, hides the session bar and stores nothing, so the count stays at the
        // two seeded rows.
        assertEquals("Session Expired", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.sessionLayout).getVisibility());
        assertEquals(2, db.getChatCount("Alice"));
    }

    /** J7: a typed reply goes through the kept notification action and is stored as sent. */
    @Test
    public void replyIsSentThroughKeptActionAndStored() throws Exception {
        db.insertChatTitle("Bob", "2024-01-05 09:03:07.120");
        db.insertChat("Bob", "hey", "0");
        // FLAG_MUTABLE lets the sender fill in the RemoteInput results, and the custom action lets
        // the test pick this broadcast out of all those Robolectric recorded.
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("test.REPLY"), PendingIntent.FLAG_MUTABLE);
        Notification n = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .addAction(new Notification.Action.Builder(null, "Reply", reply)
                        .addRemoteInput(new RemoteInput.Builder("text").build()).build()).build();
        // The screen looks up a reply action under the chat title, so storing the serialized
        // notification here is what makes the session bar visible.
        NotiService_Sticky.notificationCache.put("Bob", NotificationSerializer.serialize(n, "com.whatsapp"));
        Activity a = open(OpenSingleChatActivity.class, "Bob");
        RecyclerView list = a.findViewById(R.id.messageList);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.sessionLayout).getVisibility());

        // An empty input is refused with a toast before any broadcast is sent.
        a.findViewById(R.id.sendButton).performClick();
        assertEquals("Enter some text first!", ShadowToast.getTextOfLatestToast());
        EditText input = a.findViewById(R.id.messageInput);
        input.setText("on my way");
        a.findViewById(R.id.sendButton).performClick();
        Intent sent = null;
        // The last matching broadcast is kept, and its RemoteInput bundle under the key "text"
        // must carry the typed reply.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("test.REPLY".equals(i.getAction())) sent = i;
        assertEquals("on my way", RemoteInput.getResultsFromIntent(sent).getCharSequence("text").toString());
        // The reply is appended after the seeded row at index 1, with data type "1", whereas the
        // received rows were inserted with "0".
        ChatMessage stored = (ChatMessage) db.getChats("Bob").get(1);
        assertEquals("on my way", stored.getMessage());
        assertEquals("1", stored.getDataType());
        assertEquals("", input.getText().toString());
        waitFor(() -> list.getChildCount() == 2);
        // Sent rows show their text in caption_body rather than text_body, so this also checks
        // that the sent-row layout is used.
        assertEquals("on my way", text(list, 1, R.id.caption_body));
    }

    /** J7: copy puts the selected texts, or a lone picture, on the clipboard; erase deletes rows and picture; the last closes. */
    @Test
    public void copyAndEraseSelectedMessages() throws Exception {
        File pic = picture();
        db.insertChatTitle("Cara", "2024-01-05 09:03:07.120");
        db.insertChat("Cara", "one", "0");
        db.insertChat("Cara", "two", "0");
        db.insertChat("Cara", pic.getPath(), "0");
        Activity a = open(OpenSingleChatActivity.class, "Cara");
        RecyclerView list = a.findViewById(R.id.messageList);
        waitFor(() -> list.getChildCount() == 3);
        // A press with true starts selection on row 0, and a plain press adds row 1, so the mode
        // title counts 2.
        press(list, 0, true);
        press(list, 1, false);
        assertEquals("2", mode(a).getTitle());
        // R.id.c is the copy item. The two selected text rows are joined with a newline in list
        // order, giving "one\ntwo".
        mode(a).getMenu().performIdentifierAction(R.id.c, 0);
        ClipboardManager clip = app.getSystemService(ClipboardManager.class);
        assertEquals("one\ntwo", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("2 messages copied", ShadowToast.getTextOfLatestToast());

        // Waits until all three rows are bound again before the next selection is made.
        waitFor(() -> list.getChildCount() == 3);
        press(list, 2, true);
        // The provider keeps its first roots; the pages' tests share StoragePaths' external root.
        ShadowEnvironment.setExternalStorageDirectory(StoragePaths.rootFolder.getParentFile().toPath());
        mode(a).getMenu().performIdentifierAction(R.id.c, 0);
        // A lone picture is copied as a content URI rather than as text, which needs the external
        // root set just above.
        assertNotNull(clip.getPrimaryClip().getItemAt(0).getUri());

        waitFor(() -> list.getChildCount() == 3);
        press(list, 2, true);
        // Erasing the picture row removes both its database row and its file. The chat keeps its
        // title and stays open because two rows remain.
        eraseConfirmed(mode(a), R.id.eraseIt);
        waitFor(() -> db.getChatCount("Cara") == 2 && !pic.exists());
        assertTrue(db.hasChatTitle("Cara"));
        assertFalse(a.isFinishing());

        waitFor(() -> list.getChildCount() == 2);
        press(list, 0, true);
        // R.id.select selects every row, so the erase that follows empties the chat, drops its
        // title and finishes the activity.
        mode(a).getMenu().performIdentifierAction(R.id.select, 0);
        eraseConfirmed(mode(a), R.id.eraseIt);
        waitFor(a::isFinishing);
        assertEquals(0, db.getChatCount("Cara"));
        assertFalse(db.hasChatTitle("Cara"));
    }

    /** J8: the other app's chat: rows, scroll to top, select and delete; deleting the last closes it. */
    @Test
    public void otherChatSelectDeleteScrollAndClose() throws Exception {
        db.insertOtherAppsTitle("Team", "2024-01-05 09:00:00.000");
        // Thirty rows are more than one screen shows, so scrolling to 29 moves the first visible
        // position off zero and gives the scroll-to-top button something to undo.
        for (int i = 0; i < 30; i++) db.insertOtherAppsMessage("Team", "m" + i);
        Activity a = open(OpenSingleChatActivityOther.class, "Team");
        RecyclerView list = a.findViewById(R.id.chatrecyclerview);
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        waitFor(() -> list.getChildCount() > 0);
        // Rows of this chat are listed in insertion order, with m0 first.
        assertEquals("m0", text(list, 0, R.id.text_body));
        list.scrollToPosition(29);
        waitFor(() -> lm.findLastVisibleItemPosition() == 29);
        assertTrue(lm.findFirstVisibleItemPosition() > 0);
        a.findViewById(R.id.scroll_to_top_btn).performClick();
        waitFor(() -> lm.findFirstVisibleItemPosition() == 0);

        press(list, 0, true);
        // Deleting the first row leaves 29 rows with m1 now first, and the screen stays open while
        // rows remain.
        eraseConfirmed(mode(a), R.id.delete);
        waitFor(() -> db.getOtherAppsMessageCount("Team") == 29);
        assertEquals("m1", ((ChatMessage) db.getOtherAppsMessages("Team").get(0)).getMessage());
        assertFalse(a.isFinishing());

        // Waits for the mode to end, which clears actionMode to null, and for the list to rebind,
        // so that the next press starts a fresh mode.
        waitFor(() -> mode(a) == null && "m1".equals(text(list, 0, R.id.text_body)));
        press(list, 0, true);
        // select_all sets the title to the row count, 29. The delete then empties the chat,
        // removes its title and finishes the screen.
        mode(a).getMenu().performIdentifierAction(R.id.select_all, 0);
        assertEquals("29", mode(a).getTitle());
        eraseConfirmed(mode(a), R.id.delete);
        waitFor(a::isFinishing);
        assertEquals(0, db.getOtherAppsMessageCount("Team"));
        assertFalse(db.hasOtherAppsTitle("Team"));
    }

    /** J7: a tap on a message turns the main screen to the page of the media its emoji names. */
    @Test
    public void tapTurnsMainScreenToTheTappedMessagesMediaPage() throws Exception {
        // MainActivity is set up first because each tap changes its static viewPager, which must
        // exist for the asserts to read.
        Robolectric.buildActivity(MainActivity.class).setup();
        db.insertChatTitle("Cara", "2024-01-05 09:03:07.120");
        db.insertChat("Cara", "\uD83C\uDFA4 Voice message", "0");
        db.insertChat("Cara", "\uD83D\uDCF7 Photo", "0");
        db.insertChat("Cara", "\uD83C\uDFA5 Video", "0");
        RecyclerView list = open(OpenSingleChatActivity.class, "Cara").findViewById(R.id.messageList);
        waitFor(() -> list.getChildCount() == 3);
        // The expected main-screen pages for the voice, photo and video messages in turn, each
        // read back after a plain press.
        int[] pages = {4, 2, 3};
        for (int i = 0; i < pages.length; i++) {
            press(list, i, false);
            assertEquals(pages[i], MainActivity.viewPager.getCurrentItem());
        }
    }

    /** J7, J8: a closed chat screen no longer listens for the reload broadcasts. */
    @Test
    public void closedChatScreensStopListening() {
        // The counts taken before are compared, rather than zero, so receivers registered
        // elsewhere don't affect the result.
        int before = listening("the.hexcoders.whatsdelete.USER_ACTION"), beforeOther = listening("the.hexcoders.whatsdelete.USER_ACTION_OTHER");
        // Each screen is taken from create through destroy; a receiver registered during the
        // lifecycle but never unregistered would raise the count.
        for (Class<? extends Activity> cls : List.of(OpenSingleChatActivity.class, OpenSingleChatActivityOther.class))
            Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("title", "Dan")).setup().pause().stop().destroy();
        assertEquals(before, listening("the.hexcoders.whatsdelete.USER_ACTION"));
        assertEquals(beforeOther, listening("the.hexcoders.whatsdelete.USER_ACTION_OTHER"));
    }

    static int listening(String action) {
        // Returns the number of receivers Robolectric currently holds that match an intent with
        // this action.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).size();
    }

    private Activity open(Class<? extends Activity> cls, String title) {
        // setup runs create, start and resume and makes the activity visible, so the returned
        // screen has its views and has begun loading the chat named by the extra.
        return Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("title", title)).setup().get();
    }

    private static File picture() throws Exception {
        // mkdirs is called first because the image folder may not exist yet; an existing folder is
        // left as it is.
        StoragePaths.imageDir.mkdirs();
        File pic = new File(StoragePaths.imageDir, "NotiSbnImages1.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // An 8 by 8 PNG is enough for the image view to end up with a drawable.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return pic;
    }

    private static ActionMode mode(Activity a) {
        try {
            // getDeclaredField looks only at fields declared on the screen's own class. The field
            // is null whenever no selection mode is active, which the other-chat test waits on.
            Field f = a.getClass().getDeclaredField("actionMode");
            f.setAccessible(true);
            return (ActionMode) f.get(a);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion rather than surfacing as a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}

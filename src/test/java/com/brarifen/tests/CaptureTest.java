/*
 * Tests that feed StatusBarNotification objects straight into a created NotiService_Sticky and
 * read back what DatabaseHelper stored. setUp clears the static notificationCache and the avatar
 * PNGs in StoragePaths.imageDir, because both outlive a single test. choose writes the
 * comma-separated package list into the "lockedApps" preferences, which the service reads to
 * decide whether a post counts. post builds each notification with an optional 8×8 red large icon
 * and an optional action, giving it a fresh id. The tests then check chat rows, unread counts,
 * avatars, reload broadcasts, the deleted-message alert, the kept reply action, other-app rows and
 * the skip rules.
 */
package com.brarifen.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.brarifen.AppActivities.OpenSingleChatActivity;
import com.brarifen.NotiService.NotiService_Sticky;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.data.ChatMessage;
import app.data.DatabaseHelper;
import app.data.TitleDateRecord;
import reply.ReplyAction;
import storage.StoragePaths;

/** J4, J5: NotiService_Sticky storing what the chosen apps post. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private static final String WA = "com.whatsapp";
    private static final String TG = "org.telegram.messenger";

    private Application app;
    private NotiService_Sticky service;
    private DatabaseHelper db;
    /**
     * Incremented for every post so that each notification carries its own id.
     */
    private int id;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The cache is static, so entries from an earlier test would otherwise show up in the
        // containsKey checks.
        NotiService_Sticky.notificationCache.clear();
        // StoragePaths keeps the first test's folder, so avatars of earlier tests are removed.
        File[] old = StoragePaths.imageDir.listFiles();
        if (old != null) for (File f : old) f.delete();
        // create() runs onCreate only; posts are delivered by calling onNotificationPosted
        // directly, with no listener binding.
        service = Robolectric.buildService(NotiService_Sticky.class).create().get();
        db = new DatabaseHelper(app);
    }

    private void choose(String pkgName) {
        // commit writes synchronously, so the very next post already sees the chosen packages;
        // several packages are joined with commas.
        app.getSharedPreferences("lockedApps", Context.MODE_PRIVATE).edit().putString("pkgName", pkgName).commit();
    }

    private void post(String pkg, CharSequence title, String text, boolean avatar, Notification.Action action) {
        Notification.Builder b = new Notification.Builder(app, "msg")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle(title).setContentText(text);
        // Whether a large icon is present decides whether an avatar file is saved, and in the
        // deleted-message test whether an alert is raised.
        if (avatar) {
            Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.RED);
            b.setLargeIcon(icon);
        }
        if (action != null) b.addAction(action);
        // Arguments are package, op package, id, tag (null), uid 10123, initial pid, score,
        // notification, user and post time.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, ++id, null, 10123, 0, 0,
                b.build(), Process.myUserHandle(), System.currentTimeMillis()));
    }

    private List<String> texts(List<?> rows) {
        List<String> out = new ArrayList<>();
        // Rows come back as raw objects and are cast to ChatMessage, keeping the stored order.
        for (Object row : rows) out.add(((ChatMessage) row).getMessage());
        return out;
    }

    private boolean broadcastSent(String action) {
        // Scans every broadcast sent so far in the test, not just the latest one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    /** J4: chat title, received rows, unread count, avatar and the reload broadcast. */
    @Test
    public void whatsAppPostsStoreChatMessagesUnreadAndAvatar() {
        choose(WA);
        post(WA, "Alice", "Hello", true, null);
        post(WA, "Alice", "How are you?", true, null);

        assertTrue(db.hasChatTitle("Alice"));
        assertEquals(1, db.getChatTitles().size());
        List<?> rows = db.getChats("Alice");
        // Both texts are stored as rows under the title, in the order they were posted.
        assertEquals(List.of("Hello", "How are you?"), texts(rows));
        assertEquals("0", ((ChatMessage) rows.get(0)).getDataType());
        assertEquals(2, db.getUnreadCount("Alice"));
        // The avatar is saved as the chat title plus ".png".
        File avatar = new File(StoragePaths.imageDir, "Alice.png");
        assertTrue(avatar.isFile() && avatar.length() > 0);
        assertTrue(broadcastSent("the.hexcoders.whatsdelete.USER_ACTION"));
    }

    /** J4: "Group: Sender", "Group (N messages): Sender" and "Sender @ Group" all land in the group's chat. */
    @Test
    public void groupPostsAreSplitIntoChatAndSender() {
        choose(WA);
        post(WA, "Family: Bob", "hello", true, null);
        post(WA, "Family (2 messages): Carol", "hi all", true, null);
        post(WA, "Dan @ Family", "yo", true, null);

        assertEquals(1, db.getChatTitles().size());
        assertTrue(db.hasChatTitle("Family"));
        assertEquals(List.of("Bob:\u200b hello", "Carol:\u200b hi all", "Dan: yo"), texts(db.getChats("Family")));
        assertEquals(3, db.getUnreadCount("Family"));
    }

    /** J4: "This message was deleted" with an avatar raises alert 84000997 that opens the chat. */
    @Test
    public void deletedMessageRaisesAlertThatOpensTheChat() {
        choose(WA);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        post(WA, "Alice", "This message was deleted", false, null);
        // Without a large icon the deleted-message text raises no alert.
        assertNull("no avatar, no alert", shadowOf(nm).getNotification(84000997));

        post(WA, "Bob", "This message was deleted", true, null);
        Notification alert = shadowOf(nm).getNotification(84000997);
        assertNotNull(alert);
        assertEquals("Bob", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent unwraps the activity intent held inside the alert's content
        // PendingIntent.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(OpenSingleChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Bob", open.getStringExtra("title"));
        // Raising the alert also creates this notification channel.
        assertNotNull(nm.getNotificationChannel("foreground_channel_id_whats_delete"));
    }

    /** J4: the reply action is kept per chat and answers through its PendingIntent with the text. */
    @Test
    public void replyActionIsKeptAndSendsTypedText() throws Exception {
        choose(WA);
        post(WA, "Alice", "no action here", true, null);
        assertTrue(NotiService_Sticky.notificationCache.containsKey("Alice"));
        // A post without an action still records the chat as a key, but with a null value.
        assertNull(NotiService_Sticky.notificationCache.get("Alice"));

        // FLAG_MUTABLE lets the RemoteInput results be filled into the intent when it is sent.
        PendingIntent pi = PendingIntent.getBroadcast(app, 7, new Intent("test.REPLY"), PendingIntent.FLAG_MUTABLE);
        RemoteInput input = new RemoteInput.Builder("reply_text").setLabel("Reply").build();
        post(WA, "Alice", "Answer me", true,
                new Notification.Action.Builder(null, "Reply", pi).addRemoteInput(input).build());

        Object kept = NotiService_Sticky.notificationCache.get("Alice");
        assertTrue(kept instanceof ReplyAction);
        ((ReplyAction) kept).send(app, "hi");
        Intent sent = null;
        // The last matching broadcast is kept.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("test.REPLY".equals(i.getAction())) sent = i;
        assertNotNull(sent);
        assertEquals("hi", RemoteInput.getResultsFromIntent(sent).getCharSequence("reply_text").toString());
    }

    /** J5: another chosen app gets Other_Apps title and message rows, not WhatsApp rows; a new post moves its chat up. */
    @Test
    public void otherChosenAppStoresOtherAppsRows() throws Exception {
        choose(WA + "," + TG);
        post(TG, "Bob", "Hi there", true, null);
        // An identical repeated text is stored only once, so three posts give two rows.
        post(TG, "Bob", "Hi there", true, null);
        post(TG, "Bob", "See you", true, null);

        assertTrue(db.hasOtherAppsTitle("Bob"));
        assertEquals(1, db.getOtherAppsTitles().size());
        assertEquals(List.of("Hi there", "See you"), texts(db.getOtherAppsMessages("Bob")));
        // Rows from other chosen apps never create a title in the main chat list.
        assertFalse(db.hasChatTitle("Bob"));
        assertTrue(new File(StoragePaths.imageDir, "Bob.png").isFile());
        assertTrue(broadcastSent("the.hexcoders.whatsdelete.USER_ACTION_OTHER"));

        post(TG, "Club", "Meet at 8", true, null);
        // The pause makes Bob's later post carry a newer time than Club's, so Bob sorts first
        // among the titles.
        Thread.sleep(5);
        post(TG, "Bob", "Later", true, null);
        assertEquals("Bob", ((TitleDateRecord) db.getOtherAppsTitles().get(0)).getTitle());
    }

    /** J4 rules: skipped titles and texts, and a repeated text stored once. */
    @Test
    public void skippedTitlesTextsAndRepeats() {
        choose(WA);
        post(WA, "Alice", "Checking for new messages", true, null);
        // "Checking for new messages" stores no row and does not raise the unread count.
        assertTrue(db.getChats("Alice").isEmpty());
        assertEquals(0, db.getUnreadCount("Alice"));

        post(WA, "You", "sent from my phone", true, null);
        assertFalse(db.hasChatTitle("You"));
        // A post titled "You" is skipped entirely, including its avatar.
        assertFalse(new File(StoragePaths.imageDir, "You.png").exists());

        // Here the call notice is the title and the name is the text; nothing is stored under that
        // title.
        post(WA, "Missed voice call", "Carol", true, null);
        assertFalse(db.hasChatTitle("Missed voice call"));
        assertTrue(db.getChats("Missed voice call").isEmpty());
        assertFalse(new File(StoragePaths.imageDir, "Missed voice call.png").exists());

        // A post titled with the app's own name and a message-count summary is skipped.
        post(WA, "WhatsApp", "3 new messages", true, null);
        assertFalse(db.hasChatTitle("WhatsApp"));
        assertTrue(db.getChats("WhatsApp").isEmpty());

        post(WA, "Dan", "same text", true, null);
        post(WA, "Dan", "same text", true, null);
        assertEquals(List.of("same text"), texts(db.getChats("Dan")));
        // The duplicate adds neither a row nor an unread count.
        assertEquals(1, db.getUnreadCount("Dan"));
    }

    /** Rule: posts of an app that is not chosen, WhatsApp or another, are not stored. */
    @Test
    public void notChosenAppsStoreNothing() {
        // Only TG is chosen, so the WA post below must be ignored.
        choose(TG);
        post(WA, "Alice", "Hello", true, null);

        assertFalse(db.hasChatTitle("Alice"));
        assertTrue(db.getChats("Alice").isEmpty());
        assertEquals(0, db.getUnreadCount("Alice"));
        assertTrue(db.getOtherAppsMessages("Alice").isEmpty());
        // Not even the reply cache is touched, so an unchosen package is dropped before any
        // caching.
        assertFalse(NotiService_Sticky.notificationCache.containsKey("Alice"));
        assertFalse(new File(StoragePaths.imageDir, "Alice.png").exists());

        // A package never chosen gets no other-app rows either.
        post("com.example.mail", "Bob", "Invoice", true, null);
        assertTrue(db.getOtherAppsMessages("Bob").isEmpty());
    }

    /** J4: a post without text stores no earlier text, a styled title keeps its chat, one time receiver serves all posts. */
    @Test
    public void postsKeepTheirOwnTextAndTitleWithOneTimeReceiver() {
        choose(WA);
        post(WA, "Alice", "Hello", true, null);
        post(WA, "Bob", null, true, null);
        // A post with null text stores nothing for Bob and does not reuse Alice's "Hello".
        assertTrue(db.getChats("Bob").isEmpty());

        SpannableString bold = new SpannableString("Carol");
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        // A spanned title resolves to the plain title "Carol".
        post(WA, bold, "Hi", true, null);
        assertEquals(List.of("Hi"), texts(db.getChats("Carol")));

        // After several posts exactly one TIME_TICK receiver is registered, so posts do not add
        // receivers.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).size());
    }
}

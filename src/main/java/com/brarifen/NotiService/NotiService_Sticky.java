/*
 * Listens to notifications posted on the device and stores chat messages from apps whose package
 * name appears in the "lockedApps" preference. For posts from packages containing com.whatsapp,
 * onNotificationPosted fills the shared title, body and largeIcon fields.
 * processWhatsAppNotification then normalises them through cleanTitle and records the chat,
 * message and unread count in DatabaseHelper. It also saves icons and attached pictures as PNG
 * files and raises its own alert when the text reports a deleted message. Other selected apps get
 * their title and text stored in separate other-apps tables. Every post also registers a time
 * receiver once, starts NewfileReciever and then broadcasts a user-action intent.
 */
package com.brarifen.NotiService;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.brarifen.AppActivities.OpenSingleChatActivity;
import com.brarifen.BackgroundService.NewfileReciever;
import com.brarifen.BroadcastClasses.DayChangedReceiver;
import com.brarifen.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.data.DatabaseHelper;

import storage.StoragePaths;

import app.util2.AppUtils;

import chat.ChatStore;

import notification.NotificationSerializer;

import log.LogTags;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotiService_Sticky extends NotificationListenerService {

    /**
     * Static map from the cleaned chat title to the serialized notification of the last saved
     * message, so a later save for the same title replaces the entry.
     */
    public static HashMap notificationCache = new HashMap();
    /**
     * Last picture stored as a chat entry; a post whose picture is sameAs this one is not saved
     * again.
     */
    private Bitmap lastImage;
    public SharedPreferences lockedAppsPrefs;
    private NotificationManager notificationManager;
    /**
     * Per-post state: onNotificationPosted overwrites these fields for each post, and
     * processWhatsAppNotification and cleanTitle then read and rewrite them, so they only hold
     * meaning while one post is being handled.
     */
    Bitmap largeIcon;
    String title;
    Bundle extras;
    CharSequence text;
    List pendingList;
    long postTime;
    DatabaseHelper messageStore;
    Context context;
    String body = "";
    String ticker = "";
    int unreadCount;
    /**
     * Incremented on each post, replaced by a leading number in the text, and reset to 0 when a
     * post takes the com.whatsapp path.
     */
    int messageNumber = 0;
    SharedPreferences chatPrefs;
    ChatStore chatStore;
    boolean chatChecked;
    File imageFile;
    DayChangedReceiver timeReceiver;
    SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Posts a high-priority alert that opens OpenSingleChatActivity for the chat named remoteName.
     * On Android O and later, the channel is created only when getNotificationChannel finds none.
     * The fixed id 84000997 makes a newer alert replace the previous one instead of stacking.
     */
    private void showDeletedNotification(String remoteName, Bitmap profileIcon, String deletedMessageText) {
        NotificationChannel serviceChannel;
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel("foreground_channel_id_whats_delete");
            if (channel == null) {
                serviceChannel = new NotificationChannel("foreground_channel_id_whats_delete", getString(R.string.deleted_channel_name), NotificationManager.IMPORTANCE_HIGH);
                serviceChannel.enableVibration(false);
                serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(serviceChannel);
            }

        }
        Intent intent = new Intent(this, OpenSingleChatActivity.class);
        PendingIntent pendingIntent = null;
        // CLEAR_TASK together with NEW_TASK starts the chat screen in a fresh task instead of on
        // top of an existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("title", remoteName);
        intent.putExtra("user_icon", Environment.getExternalStorageDirectory() + "/WhatsDelete/.cache/"+remoteName+".png");
        android.util.Log.e("Check_Icon_Log",Environment.getExternalStorageDirectory() + "/Android/data/com.example.whatsdelete/.cache/"+remoteName+".png");
        intent.putExtra("Check_Back", true);
        // Request code 0 with FLAG_UPDATE_CURRENT means every alert shares one PendingIntent whose
        // extras are replaced by the latest chat name; Android 12 and later require a mutability
        // flag such as FLAG_IMMUTABLE.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, "foreground_channel_id_whats_delete");
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setContentTitle(remoteName).setContentText("Click here to see deleted message").setSmallIcon(R.drawable.ic_notification_deleted).setLargeIcon(profileIcon).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX).setContentIntent(pendingIntent);
        if (notificationManager != null) {
            try {
                // Failures from notify are swallowed so they do not interrupt message processing.
                notificationManager.notify(84000997, builder.build());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the picture attached to a notification. It first checks the "android.picture" extra
     * of big-picture posts, then the uri of the last entry in "android.messages", decoded through
     * the ContentResolver. It returns null when neither exists or reading the uri throws.
     */
    private Bitmap getNotificationBitmap(StatusBarNotification statusBarNotification) {
        Uri uri;
        Bitmap bitmap = null;
        Notification notification = statusBarNotification.getNotification();
        if (notification.extras.containsKey("android.picture")) {
            return (Bitmap) notification.extras.get("android.picture");
        }
        if ((uri = getMessageUri(notification)) != null) {
            try {
                ContentResolver contentResolver = getContentResolver();
                try {
                    // If the persistable flag is rejected with IllegalArgumentException, the grant
                    // is retried with read access only; a SecurityException is logged and the read
                    // is still attempted.
                    grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                } catch (IllegalArgumentException e) {
                    grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException e) {
                    android.util.Log.e("", e.toString());
                }
                try {
                    contentResolver.takePersistableUriPermission(uri, new Intent().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                } catch (SecurityException e) {
                    android.util.Log.e("", e.toString());
                }
                InputStream inputStream = contentResolver.openInputStream(uri);
                // decodeStream yields null when the data is not an image, so callers must handle a
                // null bitmap as well as a null return.
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                return bitmap;
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private Uri getMessageUri(Notification notification) {
        Parcelable[] parcelableArray = notification.extras.getParcelableArray("android.messages");
        if (parcelableArray != null) {
            return getUriFromMessages(parcelableArray);
        }
        return null;
    }

    /**
     * Builds StoragePaths.imageDir/imageName.png, creating the directory if it is missing. It
     * returns null when mkdirs fails or the canonical path falls outside the directory, for
     * example for an imageName of "../x". A valid file is also kept in the imageFile field.
     */
    private File getImageFile(String imageName){
        File mediaStorageDir = StoragePaths.imageDir;
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        String filePath = mediaStorageDir.getPath() + File.separator + imageName + ".png";
        File candidate = new File(filePath);
        if (!isInsideDir(mediaStorageDir, candidate)) {
            return null;
        }
        imageFile = candidate;

        return imageFile;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The separator is
     * appended so a base of /a/img does not accept /a/img2/x.png. An IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Reads the "uri" parcelable from the last bundle of the messages array; an empty array or a
     * null last entry gives null.
     */
    private Uri getUriFromMessages(Parcelable[] parcelableArray) {
        Uri uri = null;
        if (parcelableArray.length == 0) {
            return null;
        }
        Bundle bundle = (Bundle) parcelableArray[parcelableArray.length - 1];
        if (bundle != null) {
            uri = bundle.getParcelable("uri");
        }
        return uri;
    }

    /**
     * Runs after onNotificationPosted has set title, body and largeIcon for this post, and
     * rewrites title and body in place.
     */
    private void processWhatsAppNotification(StatusBarNotification statusBarNotification, Bitmap bitmap) {
        android.util.Log.e("WHATSDELETE_Package", statusBarNotification.getPackageName());
        android.util.Log.e("WHATSDELETE_Ticker", ticker);
        android.util.Log.e("WHATSDELETE_Title", title);
        android.util.Log.e("WHATSDELETE_Text", body);

        messageNumber = 0;
        // When the post has no ticker text, the ticker from an earlier post is kept.
        if (statusBarNotification.getNotification().tickerText != null) {
            ticker = statusBarNotification.getNotification().tickerText.toString();
        }
        chatPrefs = context.getSharedPreferences("chat_history", Context.MODE_PRIVATE);
        chatChecked = chatPrefs.getBoolean("checked_1", true);
        // Must run before trimming and every database lookup, because it moves the sender out of
        // the title into the body. For example, "Ann @ Family" becomes title "Family" with body
        // "Ann: ..." before any lookups.
        cleanTitle();
        title = title.trim();
        // The deleted-message alert fires only when the cleaned text is exactly "This message was
        // deleted" and an icon is present.
        if (!title.isEmpty() && largeIcon != null && body.equals("This message was deleted")) {
            showDeletedNotification(title, largeIcon, body);
        }
        // Saves the icon as <title>.png, overwriting the previous icon for that chat; the user's
        // own "You" entries and call notices are skipped.
        if (!body.isEmpty() && !title.equals("You") && !title.toLowerCase().contains("missed calls")&& !title.toLowerCase().contains("missed voice call")) {
            if (largeIcon!=null)
                saveBitmap(largeIcon,title);
        }
        // A new title is inserted with the current timestamp unless it is a status, call or self
        // title. A known title only gets its date refreshed, even when this post carries no text.
        if (!messageStore.hasChatTitle(title)) {
            if (!body.isEmpty() && !title.contains("Deleting messages...") && !title.equals("You")&&!title.contains("WhatsApp")&&!title.contains("calling")&&!title.contains("ringing")) {
                android.util.Log.e("Check_Ringing",title+"....."+body);
                if (!title.toLowerCase().contains("missed voice call")&&!title.toLowerCase().contains("missed voice calls")) {
                    messageStore.insertChatTitle(title, dateFormat.format(new Date()));
               }
            }
        } else {
            messageStore.updateChatTitleDate(dateFormat.format(new Date()), title);
        }
        if (shouldSaveMessage()) {
            messageStore.insertChat(title, body, "0");
            unreadCount = 0;
            // Stored count plus one: a chat with 2 unread messages now records 3, written by
            // insert or update depending on whether a row exists.
            unreadCount = messageStore.getUnreadCount(title) + 1;
            if (!messageStore.hasUnreadMessages(title)) {
                messageStore.insertUnreadCount(title, unreadCount);
            } else {
                messageStore.updateUnreadCount(title, unreadCount);
            }
            notificationCache.put(title, NotificationSerializer.serialize(statusBarNotification.getNotification(), statusBarNotification.getPackageName()));
        }
        if (bitmap != null && !bitmap.sameAs(lastImage)) {
            android.util.Log.e("LargeNotiImageLog", "1");
           // The current time in milliseconds makes each picture's file name unique; the saved
           // path is then stored as a message body for the chat.
           String saveImagePath=  saveBitmap(bitmap,"NotiSbnImages"+System.currentTimeMillis());
            if (saveImagePath != null && !saveImagePath.isEmpty()) {
                android.util.Log.e("LargeNotiImageLog", saveImagePath + "");
                messageStore.insertChat(title, saveImagePath, "0");
                lastImage = bitmap;
            }
        }
    }

    private boolean shouldSaveMessage() {
        return !(title.isEmpty() || body.isEmpty() ||body.toLowerCase().contains("checking for new messages")|| body.toLowerCase().contains("new messages") || body.toLowerCase().contains("missed voice call") || body.toLowerCase().contains("messages from") || title.toLowerCase().contains("missed voice call") || title.toLowerCase().contains("missed calls") || body.equals(messageStore.getLastChatMessage(title)) || body.startsWith("You:\u200b "));
    }

    private void registerTimeReceiver() {
        // One receiver per service: later calls find it registered and return.
        if (timeReceiver != null) return;
        try {
            timeReceiver = new DayChangedReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction("the.hexcoders.whatsdelete.MOVE_DATA_NOW");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(timeReceiver, intentFilter, RECEIVER_EXPORTED);
            else
                registerReceiver(timeReceiver, intentFilter);
        } catch (Exception ignored) {
        }
    }

    // Moves sender and group prefixes out of the title into the message body.
    private void cleanTitle() {
        // Strips a trailing colon, space and zero-width space, which are exactly three characters.
        if (title.endsWith(": \u200b")) {
            title = title.substring(0, title.length() - 3);
        }
        if (title.contains(": ")) {
            String[] parts = title.split(": ");
            if (parts.length > 0) {
                String sender = parts[parts.length - 1].trim();
                title = title.replace(sender, "").trim();
                title = title.substring(0, title.length() - 1);
                body = sender.concat(":\u200b " + body.trim());
            }
        }
        // For "Ann (3 messages)", the last part is "3 messages)", so "(3 messages)" is removed,
        // leaving "Ann " to be trimmed by the caller.
        if (title.contains("(")) {
            String[] parts = title.split("\\(");
            if (parts.length > 0) {
                String count = parts[parts.length - 1];
                if (count.contains("messages")) {
                    title = title.replace("(" + count, "");
                }
            }
        }
        // For "Ann @ Family", the group is "Family". Removing it leaves "Ann @ ", whose last three
        // characters are cut to give "Ann". The body becomes "Ann: hi" without the zero-width
        // space used above.
        if (title.contains(" @ ")) {
            String[] parts = title.split(" @ ");
            if (parts.length > 0) {
                String group = parts[parts.length - 1].trim();
                String sender = title.replace(group, "");
                sender = sender.substring(0, sender.length() - 3);
                body = sender.concat(": " + body.trim());
                title = group;
            }
        }
    }

    /**
     * Sent after each post that takes the com.whatsapp path, so receivers of this action can
     * reload stored chats.
     */
    private void sendUserAction(){
        android.util.Log.e("BC_","SENT");
        Intent it = new Intent("the.hexcoders.whatsdelete.USER_ACTION");
        this.sendBroadcast(it);
    }
    /**
     * Counterpart sent after posts from other packages.
     */
    private void sendUserActionOther(){
        android.util.Log.e("BC_","SENT");
        Intent it = new Intent("the.hexcoders.whatsdelete.USER_ACTION_OTHER");
        this.sendBroadcast(it);
    }

    /**
     * Writes the bitmap as PNG and returns its absolute path, or null when no file can be made or
     * writing fails. An existing file with the same name is overwritten; PNG is lossless, so the
     * quality value of 100 has no effect.
     */
    private String saveBitmap(Bitmap bitmap,String imageName) {
        File pictureFile = getImageFile(imageName);
        if (pictureFile == null) {
            Log.d(LogTags.TAG, "Error creating media file, check storage permissions: ");
            return null;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return pictureFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            Log.d(LogTags.TAG, "File not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.d(LogTags.TAG, "Error accessing file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onCreate() {
        // Prepares the database, preferences and notification manager that every later post relies
        // on, so posts handled after this call find them set.
        super.onCreate();

        context = getApplicationContext();
        messageStore = new DatabaseHelper(this);
        lockedAppsPrefs = getSharedPreferences("lockedApps", Context.MODE_PRIVATE);
        pendingList = new ArrayList();
        chatStore = new ChatStore();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        AppUtils.deleteNoMediaFiles(context);
        AppUtils.moveOldFolders();
        registerTimeReceiver();
    }


    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        // Runs on every post, not only in onCreate; the receiver is registered only once.
        registerTimeReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Started on every post; Android O and later require startForegroundService to launch
            // a service from the background.
            startForegroundService(new Intent(this, NewfileReciever.class));
        } else {
            startService(new Intent(this, NewfileReciever.class));
        }

        try {
            messageNumber++;
            String pname = statusBarNotification.getPackageName();
            extras = statusBarNotification.getNotification().extras;
            text = extras.getCharSequence("android.text");
            // Objects.toString turns a missing title into null rather than the string "null".
            title = Objects.toString(extras.getCharSequence("android.title"), null);
            // Android M and later expose the icon as an Icon that must be loaded and converted;
            // older versions use the legacy largeIcon field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (statusBarNotification.getNotification().getLargeIcon() != null) {
                    largeIcon = AppUtils.drawableToBitmap(statusBarNotification.getNotification().getLargeIcon().loadDrawable(context));
                } else {
                    largeIcon = null;
                }
            } else {
                largeIcon = statusBarNotification.getNotification().largeIcon;
            }
            postTime = statusBarNotification.getNotification().when;
            // Without text, body is empty; the previous notification's text is not reused.
            body = "";
            if (text != null) {
                body = text.toString();
                // A leading number in the text is taken as the message count.
                String prefix = body.split(" ")[0];
                try {
                    // For a text such as "3 new messages", messageNumber becomes 3; a non-numeric
                    // first word leaves the incremented value.
                    messageNumber = Integer.parseInt(prefix);
                } catch (NumberFormatException ignored) {
                }
            }
            // The pkgName preference is matched with contains, so one string can list several
            // selected packages.
            if (pname.contains("com.whatsapp") && lockedAppsPrefs.getString("pkgName", "").contains("com.whatsapp")) {
                processWhatsAppNotification(statusBarNotification, getNotificationBitmap(statusBarNotification));

                sendUserAction();
                // Returning here keeps a com.whatsapp post out of the other-apps tables below.
                return;
            } else {
                // A post without a title keeps title null; the checks below skip storing it.
                if (title != null) title = title.trim();
                body = body.trim();
                // Packages containing the maps package name are never stored, even when selected.
                if (!pname.contains("com.whatsapp") && !pname.contains("com.google.android.apps.maps")) {
                    // Only packages named in the pkgName preference are stored.
                    if (lockedAppsPrefs.getString("pkgName", "").contains(pname)) {
                        if (!body.isEmpty() && title != null && !title.equals("") && !title.contains("Missed video call")&&!title.contains("Missed video call")) {
                            if (largeIcon!=null)
                                this.saveBitmap(this.largeIcon,title);
                        }
                        // New, non-empty titles are inserted unless they match system or overlay
                        // notices. Any other case, including a title already stored, refreshes the
                        // stored date for that title.
                        if (title!=null&&!title.equals("")&&!messageStore.hasOtherAppsTitle(title)&&!title.contains("WhatsApp")
                        && !title.contains("Usb debugging connected")){
                           if (!title.contains("Connected as a media device")&&!title.contains("using battery")
                           &&!title.contains("chat heads")&&!title.contains("Messenger is displaying over other apps")){
                                messageStore.insertOtherAppsTitle(title, dateFormat.format(new Date()));
                            }
                        } else {
                            messageStore.updateOtherAppsTitleDate(dateFormat.format(new Date()), title);
                        }
                    if (!pname.contains("com.whatsapp"))
                    if (title!=null &&!title.equals("")&&!title.contains("WhatsApp")&&!body.equals(messageStore.getLastOtherAppsMessage(title))){
                        if (body!=null)
                        messageStore.insertOtherAppsMessage(title,body);
                    }
                    }
                }
                // Sent for every post that does not take the com.whatsapp path, including those
                // from packages that are not selected.
                sendUserActionOther();
            }
        } catch (Exception e) {
            // Any exception while handling one post is logged and dropped so later posts are still
            // processed.
            Log.e(LogTags.TAG, e.toString());
        }
    }

    /**
     * Removals are ignored; deleted messages are detected from the posted "This message was
     * deleted" text instead.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
    }

}

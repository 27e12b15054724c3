/*
 * Shows one conversation's stored messages in a list, lets the user reply through a cached
 * notification reply session, and offers a long-press selection mode to copy, select all or erase
 * messages. onCreate sets the status bar and calls initViews, which reads the chat title from the
 * intent and resets its unread count. It then loads messages on a background task and registers a
 * receiver that reloads on the same broadcast action this class sends. After each load, messages
 * and displayMessages are the same list object, so one position indexes both. selectedMessages is
 * shared with the adapter and re-handed to it by refreshAdapter whenever it is replaced.
 */
package com.brarifen.AppActivities;

import files.FileOps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.MessageAdapter;
import app.data.ChatMessage;
import app.data.DatabaseHelper;
import app.util2.MediaFileUtils;
import app.util2.RecyclerItemClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brarifen.AdsHelper.AdsManager;
import com.brarifen.MainActivity;
import com.brarifen.NotiService.NotiService_Sticky;
import com.brarifen.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import reply.ReplyAction;

import storage.StoragePaths;

public class OpenSingleChatActivity extends AppCompatActivity {


    /**
     * Key for the database queries, the notification cache lookup and the profile image file name.
     * While it is empty, loadMessages skips the query; a missing "title" extra makes it null.
     */
    String chatTitle="";


    private ProgressDialog progressDialog = null;
    /**
     * Taken from the "Check_Back" extra; when true, back navigation starts SplashActivity instead
     * of popping this screen.
     */
    boolean checkBack=false;
    /**
     * True from a long press until the action mode is destroyed; while set, item taps toggle
     * selection instead of switching media tabs.
     */
    boolean selectionMode=false;

    /**
     * Replaced by the messages list itself in syncDisplayMessages, not copied, and passed to the
     * adapter as its keys.
     */
    List displayMessages =new ArrayList();
    /**
     * Reassigned to a new list on long press and in onDestroyActionMode, so the adapter's
     * reference must be refreshed through refreshAdapter or a new adapter.
     */
    List selectedMessages=new ArrayList();

    ActionMode actionMode;
    Menu actionMenu;

    MessageAdapter chatAdapter;
    DatabaseHelper database;
    List messages;

    EditText messageInput;
    ImageView sendButton;

    RelativeLayout sessionLayout;
    RecyclerView messageList;

    RelativeLayout backLayout,headerLayout;
    TextView titleText;
    /**
     * Static and reassigned in every initViews, so it holds the view of the most recently created
     * instance.
     */
    public static TextView subtitleView;
    CircleImageView profileImage;

    /**
     * Reply session cached by NotiService_Sticky under chatTitle; null means replies cannot be
     * sent and the send button reports "Session Expired".
     */
    ReplyAction session;

    ImageView iconImage;

    /**
     * Registered on the application context, so it outlives this activity unless onDestroy
     * unregisters it.
     */
    BroadcastReceiver reloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.activity_whatsapp_chat_open);
        setupStatusBar();

        initViews();



    }
    /**
     * setSystemUiVisibility with the light status bar flag needs API 23, which this annotation
     * declares.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    public void setupStatusBar() {

        // Clearing fullscreen keeps the status bar visible so the colour set below can show.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Draw the status bar background in the primary dark color
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        // Only an explicit "night no" counts as light; night-yes and undefined modes keep the
        // default light icons.
        boolean isLightTheme = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
        if (isLightTheme) {
            // Light mode - set status bar icons to dark
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

    }
    /**
     * Decodes the file, rewrites it as a PNG under the cache, and puts a content URI for it on the
     * clipboard.
     */
    public void copyImageToClipboard(Context context, String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath); // Decode image to Bitmap

        // decodeFile returns null for a missing or undecodable file, so nothing is written and the
        // clipboard is untouched.
        if (bitmap == null) {
            Toast.makeText(context, "Failed to load image!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Save Bitmap to a temporary file and get its URI
        Uri imageUri = saveBitmapToUri(context, bitmap);

        // Create ClipData with the image Uri
        ClipData clip = ClipData.newUri(context.getContentResolver(), "Image", imageUri);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, "Image copied to clipboard!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Failed to access clipboard!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every call writes the same cache file, images/shared_image.png, so each copied image
     * replaces the previous one. A write IOException is only printed, and a URI to the file is
     * still returned.
     */
    private Uri saveBitmapToUri(Context context, Bitmap bitmap) {
        File cachePath = new File(context.getCacheDir(), "images");
        // mkdirs returns false when the folder already exists; the result is ignored because
        // either way the folder is present.
        cachePath.mkdirs();
        File file = new File(cachePath, "shared_image.png");

        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // FileProvider throws IllegalArgumentException unless a provider with this exact authority
        // is declared and its paths cover the cache "images" folder.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
    }
    public void syncDisplayMessages() {
        // Assigns the same reference, so later changes to messages are also seen through
        // displayMessages.
        displayMessages = messages;
    }

    /**
     * Canonicalising resolves ".." segments and symlinks, so the marker is checked on the real
     * path; any IOException gives false and the file is not deleted.
     */
    private static boolean isCapturedImagePath(String path) {
        try {
            return new File(path).getCanonicalPath().contains("NotiSbnImages");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Entries whose text contains the "NotiSbnImages" marker are treated as image paths and copied
     * as images; the rest are joined into one text clip. The text clip is set after the loop, so
     * it replaces any image clip. For example, selecting "hi", an image path and "ok" leaves
     * "hi\nok" on the clipboard.
     */
    private void copyMessages(List selectedMessages) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        StringBuilder sb=new StringBuilder();
        for (ChatMessage selectedMessage : (List<ChatMessage>) selectedMessages) {
            String msgText= selectedMessage.getMessage().trim();
            if (msgText.contains("NotiSbnImages")){
                copyImageToClipboard(this,msgText);
            }else {
                // Separators go only between entries, so the result has no leading or trailing
                // newline.
                if (sb.length()>0){
                    sb.append("\n");
                }
                sb.append( msgText);
            }

        }
        if (sb.length()>0) {
            ClipData clip = ClipData.newPlainText("Copied Messages", sb.toString());
            clipboard.setPrimaryClip(clip);
        }

        // Finishing triggers onDestroyActionMode, which assigns a new list to the field. The count
        // below still reads the old list passed in, and that count includes image entries.
        if (actionMode != null) actionMode.finish();

        if (selectedMessages.size()==1){
            Toast.makeText(this, "Message copied", Toast.LENGTH_SHORT).show();
        }else   Toast.makeText(this, selectedMessages.size()+" messages copied", Toast.LENGTH_SHORT).show();

    }

    private void showPhotoTab() {
        // Relies on the static MainActivity.viewPager; the tab order used here is photo 2, video
        // 3, audio 4, music 5, document 6.
        MainActivity.viewPager.setCurrentItem(2);
    }
    private void showVideoTab() {
        MainActivity.viewPager.setCurrentItem(3);
    }

    private void showAudioTab() {
        MainActivity.viewPager.setCurrentItem(4);
    }

    private void showDocumentTab() {
        MainActivity.viewPager.setCurrentItem(6);
    }
    private void showMusicTab() {
        MainActivity.viewPager.setCurrentItem(5);
    }



    private void updateSessionVisibility() {
        // Looked up again on every call, so a session cached after this screen opened is picked up
        // on the next load or resume.
        session=(ReplyAction) NotiService_Sticky.notificationCache.get(chatTitle);
        if (session!=null){
            sessionLayout.setVisibility(View.VISIBLE);
        }else {
            sessionLayout.setVisibility(View.GONE);
        }
    }



    /**
     * Queries on a background thread, then builds a new adapter on the main thread each time
     * rather than updating the old one. This is why the adapter always receives the current
     * selectedMessages list.
     */
    private void loadMessages() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Void doInBackground(Void... voids) {
                // With an empty title the query is skipped, and messages keeps whatever it held
                // before.
                if (!chatTitle.equals("")){
                    messages=database.getChats(chatTitle);
                }
                syncDisplayMessages();

                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {

                chatAdapter = new MessageAdapter(OpenSingleChatActivity.this,messages,displayMessages,selectedMessages);
                LinearLayoutManager linearLayoutManager=new LinearLayoutManager(OpenSingleChatActivity.this);
                messageList.setLayoutManager(linearLayoutManager);
                messageList.setItemAnimator(new DefaultItemAnimator());
                messageList.setAdapter(chatAdapter);
                // Jumps to the last position so the end of the conversation is shown after every
                // load.
                messageList.scrollToPosition(messages.size()-1);
                updateSessionVisibility();

                super.onPostExecute(unused);
            }
        }.execute();






    }
    /**
     * Sends an implicit broadcast with the same action the reload receiver listens for. In
     * initViews it is sent before that receiver is registered, so only the later call from the
     * erase flow reloads this screen.
     */
    private void sendUserActionBroadcast() {
        Log.e("BC_", "SENT");
        Intent intent = new Intent("the.hexcoders.whatsdelete.USER_ACTION");
        sendBroadcast(intent);
    }
    /**
     * Reads the stored count and writes count + 1; apply updates the in-memory preferences at once
     * and persists asynchronously.
     */
    private void incrementAdCount() {
        SharedPreferences preferences = getSharedPreferences("first_ad", Context.MODE_PRIVATE);
        int currentValue = getAdCount();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Value", currentValue + 1);
        editor.apply();
    }
    private void resetAdCount() {
        SharedPreferences preferences = getSharedPreferences("first_ad", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Value", 0);
        editor.apply();
    }

    private int getAdCount() {
        SharedPreferences preferences = getSharedPreferences("first_ad", Context.MODE_PRIVATE);
        return preferences.getInt("Value", 0);
    }


    private void initViews() {
        messageList=findViewById(R.id.messageList);
        backLayout=findViewById(R.id.backLayout);
        headerLayout=findViewById(R.id.headerLayout);
        titleText=findViewById(R.id.titleText);
        profileImage=findViewById(R.id.profileImage);
        subtitleView=findViewById(R.id.subtitleView);
        messageInput=findViewById(R.id.messageInput);
        sendButton=findViewById(R.id.sendButton);
        sessionLayout=findViewById(R.id.sessionLayout);


        // Ads are set up only when the stored purchase status is not "Purchased".
        if (!MediaFileUtils.getPurchaseStatus(this).equals("Purchased")) {
            AdsManager.getInstance().initAds(OpenSingleChatActivity.this);
            AdsManager.getInstance().loadAdMobBanner(OpenSingleChatActivity.this);
        }

        progressDialog = new ProgressDialog(this);
        iconImage=findViewById(R.id.iconImage);

        database = new DatabaseHelper(this);




        Bundle extras = getIntent().getExtras();
        if (extras != null){
            try {
                // getString returns null when the extra is absent, replacing the "" default; any
                // exception here is swallowed and the defaults remain.
                chatTitle = extras.getString("title");
                checkBack = extras.getBoolean("Check_Back", false);
            }catch (Exception e){}
        }

        // Opening the chat marks it read by setting its unread count to 0.
        database.updateUnreadCount(chatTitle,0);
        sendUserActionBroadcast();
        backLayout.setOnClickListener(this::onBackClicked);


        loadMessages();
        titleText.setText(""+chatTitle);
        updateSessionVisibility();
        if (getApplicationContext()!=null){
            // From Android 13 a context-registered receiver must state its export flag;
            // RECEIVER_EXPORTED lets broadcasts with this action from outside the app trigger a
            // reload as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getApplicationContext().registerReceiver(reloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        loadMessages();
                    }
                },new IntentFilter("the.hexcoders.whatsdelete.USER_ACTION"),RECEIVER_EXPORTED);
            }else {
                getApplicationContext().registerReceiver(reloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        loadMessages();
                    }
                },new IntentFilter("the.hexcoders.whatsdelete.USER_ACTION"));

            }
        }

        // The session is checked before the text, so an expired session is reported even for empty
        // input. Only an exactly empty string is rejected: "  " is sent as typed but stored
        // trimmed as "". The stored row uses "1" as its third value.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                String msg = messageInput.getText().toString();

                String title = chatTitle;
                try {
                    if (session==null){
                        sessionLayout.setVisibility(View.GONE);
                        Toast.makeText(OpenSingleChatActivity.this, "Session Expired", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (msg.equals("")){
                        Toast.makeText(OpenSingleChatActivity.this, "Enter some text first!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    session.send(getApplicationContext(), "" + msg);


                    if (title != null) {
                        try {
                            // A failed insert is ignored, so the input is still cleared and the
                            // list reloaded.
                            database.insertChat(title.trim(), msg.trim(), "1");
                        } catch (Exception e) {
                        }
                    }
                    messageInput.setText("");
                    loadMessages();


                } catch (PendingIntent.CanceledException e) {
                    Toast.makeText(OpenSingleChatActivity.this, "No", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        messageList.addOnItemTouchListener(new RecyclerItemClickListener(this, messageList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {


                // Outside selection mode the escape sequences are tested in a fixed order and the
                // first match picks the tab. A message with none of them does nothing.
                if (selectionMode) {
                    toggleSelection(position);
                } else {
                    // Open the media tab matching the message's media emoji
                    if (((ChatMessage) messages.get(position)).getMessage().contains("\uD83D\uDCF7")){
                        showPhotoTab();
                    }
                    else if (((ChatMessage) messages.get(position)).getMessage().contains("\uD83C\uDFA5")){
                        showVideoTab();
                    }
                    else if (((ChatMessage) messages.get(position)).getMessage().contains("\uD83C\uDFA4")){
                        showAudioTab();
                    }
                    else if (((ChatMessage) messages.get(position)).getMessage().contains("\uD83D\uDCC4")){
                        showDocumentTab();
                    }
                    else if (((ChatMessage) messages.get(position)).getMessage().contains("\uD83C\uDFB5")){
                        showMusicTab();
                    }

                }

            }

            @Override
            public void onItemLongPress(View view, int position) {
                // The first long press starts a fresh selection and the action mode, then selects
                // the pressed item. A long press during selection just toggles, like a tap.
                if (!selectionMode) {

                    selectedMessages = new ArrayList();
                    selectionMode = true;
                    actionMode = startActionMode(actionModeCallback);

                }
                toggleSelection(position);
            }
        }));

        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom edge, as when the keyboard opens, scrolls back to the last
                // message so it stays visible.
                if (bottom < oldBottom) {
                    messageList.smoothScrollToPosition(messages.size()-1);
                }
            }
        });
        // The avatar is read from imageDir/<chatTitle>.png; when that load fails, a default
        // drawable is shown instead.
        Glide.with(this)
                .load(StoragePaths.imageDir.getAbsoluteFile()+ "/" +chatTitle+ ".png")
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Posting to the main looper runs this after Glide has applied its own
                        // failure result to the target, so the default image is not cleared by it.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                profileImage.setImageResource(R.drawable.newicon);
                            }
                        });

                        // Returning false lets Glide continue its normal failure handling before
                        // the posted fallback runs.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(profileImage);


    }



    /**
     * Re-points the adapter at the current lists, since selectedMessages may have been replaced
     * since the adapter was built.
     */
    public void refreshAdapter() {
        chatAdapter.selectedKeys = selectedMessages;
        chatAdapter.keys = displayMessages;
        chatAdapter.notifyDataSetChanged();
    }


    @Override
    public void onBackPressed() {
        if (checkBack) {
            // Both branches reset the unread count, so messages that arrived while the chat was
            // open are not counted.
            database.updateUnreadCount(chatTitle, 0);
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            finish();
            startActivity(intent);
        } else {
            database.updateUnreadCount(chatTitle, 0);
            int count = getAdCount();

            // The interstitial shows when the stored count is 4. From 0, backs store 1, 2, 3, 4;
            // the fifth resets and shows, then stores 1, so later ads follow every fourth back.
            if (count == 4) {
                resetAdCount();
                AdsManager.getInstance().showInterstitial(this,null);
            }
            incrementAdCount();
            super.onBackPressed();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
        }
    }
    /**
     * Mirrors onBackPressed for the header's back area; showing before or after the reset gives
     * the same count, because the increment follows both.
     */
    private void onBackClicked(View view) {
        if (checkBack) {
            database.updateUnreadCount(chatTitle, 0);
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            finish();
            startActivity(intent);
        } else {
            database.updateUnreadCount(chatTitle, 0);
            int count = getAdCount();

            if (count == 4) {
                AdsManager.getInstance().showInterstitial(this,null);
                resetAdCount();
            }
            incrementAdCount();



            finish();
            super.onBackPressed();


            overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
        }
    }

    /**
     * Does nothing without an action mode. Membership uses the list's contains, so with
     * equals-based matching two equal messages toggle together. The title holds the selected
     * count, and reaching zero ends the mode, which clears the selection and reloads.
     */
    public void toggleSelection(int position) {

        if (actionMode != null) {



            if (selectedMessages.contains(displayMessages.get(position))) {
                selectedMessages.remove(displayMessages.get(position));

            } else {
                selectedMessages.add(displayMessages.get(position));

            }
            if (selectedMessages.size() > 0) {


                actionMode.setTitle("" + selectedMessages.size());
            } else {

                actionMode.setTitle("");
            }
            // setTitle("") above is the only way the title becomes empty, so this finishes the
            // mode exactly when nothing is selected.
            if (actionMode.getTitle().equals("")){
                actionMode.finish();
            }
            refreshAdapter();
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Keeps the menu so other code in this class can reach the action items.
            mode.getMenuInflater().inflate(R.menu.copy_menu, menu);
            actionMenu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.eraseIt) {
                // Erasing runs only after the user confirms in this dialog; a confirmed erase
                // deletes rows on a background task behind a non-cancellable progress dialog.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OpenSingleChatActivity.this, R.style.MyAlertDialogStyle);

                dialogBuilder.setTitle(Html.fromHtml(""))
                        .setMessage("Are you sure you to erase chat ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.show();

                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);


                                    }

                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        try {

                                            // Rows are deleted by message text, so every stored
                                            // row with the same text may go too. An image file is
                                            // deleted only when its canonical path also contains
                                            // the marker. Any exception silently stops the
                                            // remaining deletions.
                                            for (int i = 0; i < selectedMessages.size(); i++) {
                                                String msg = ((ChatMessage) selectedMessages.get(i)).getMessage();

                                                database.deleteChatByText(msg);
                                                if (msg.contains("NotiSbnImages") && isCapturedImagePath(msg)){
                                                    FileOps.delete(new File(msg));
                                                }

                                            }


                                        } catch (Exception exception) {
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void unused) {
                                        super.onPostExecute(unused);
                                        // When no rows remain for this title, the chat entry is
                                        // removed, the broadcast is sent and the screen closes;
                                        // the lines after this block still run on the finishing
                                        // activity.
                                        if (database.getChatCount(chatTitle) == 0) {
                                            database.deleteChatTitle(chatTitle);
                                            sendUserActionBroadcast();
                                            finish();
                                            onBackPressed();
                                        }
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        if (actionMode != null) actionMode.finish();
                                        chatAdapter.notifyDataSetChanged();
                                        Toast.makeText(OpenSingleChatActivity.this, "Chat Erased", Toast.LENGTH_SHORT).show();


                                    }
                                }.execute();


                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                Dialog dialog = dialogBuilder.create();
                // getWindow is taken from the created dialog, which is why create comes before
                // show here.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
                dialog.show();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                return true;
            }
            else if (item.getItemId() == R.id.c) {
                // Copying finishes the action mode itself, inside copyMessages.
                copyMessages(selectedMessages);
            }


            else if (item.getItemId() == R.id.select) {
                selectAll();
            }


            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting the mode, flag and list, then reloading, rebuilds the adapter with no
            // items highlighted.
            actionMode = null;
            selectionMode = false;
            selectedMessages = new ArrayList<>();
            loadMessages();

        }
    };

    /**
     * Adds every position not yet selected and sets the title to the total message count, not the
     * selected count, which can be smaller when equal messages are skipped by contains.
     */
    public void selectAll() {
        if (actionMode != null) {
            for (int i=0;i<messages.size();i++){

                if (!selectedMessages.contains(displayMessages.get(i))) {
                    selectedMessages.add(displayMessages.get(i));

                }
            }
            if (selectedMessages.size() > 0) {

                actionMode.setTitle("" + messages.size());
            } else {

                actionMode.setTitle("");
            }
            refreshAdapter();
        }
    }

    @Override
    protected void onResume() {
        // Rechecking on resume shows or hides the reply bar when the notification session has
        // changed while this screen was away.
        updateSessionVisibility();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the same application context used for registration; the null check
        // covers the case where registration never ran.
        if (reloadReceiver != null) getApplicationContext().unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }
}

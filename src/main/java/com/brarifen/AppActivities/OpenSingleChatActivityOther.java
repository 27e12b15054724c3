/*
 * Shows the stored messages of one chat, chosen by the "title" extra, in a RecyclerView and lets
 * the user select and delete them through a contextual action mode. Loading runs in an AsyncTask:
 * messages are read from DatabaseHelper by title, allItems is pointed at the same list, and a new
 * SelectableChatAdapter is built around messages, allItems and selectedItems. A long press starts
 * selection, taps then toggle items, and refreshAdapter pushes the current lists into the adapter.
 * Deleting removes each selected message by its text; if none remain for the title, the title is
 * removed, a reload broadcast is sent and the screen closes. A receiver on the application context
 * reloads the chat on every such broadcast until onDestroy.
 */
package com.brarifen.AppActivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SelectableChatAdapter;
import app.data.ChatMessage;
import app.data.DatabaseHelper;
import app.util2.RecyclerItemClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brarifen.AdsHelper.AdsManager;
import com.brarifen.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import storage.StoragePaths;

public class OpenSingleChatActivityOther extends AppCompatActivity {

    /**
     * Raw list of ChatMessage objects read for chatTitle; it is only reassigned when chatTitle is
     * non-empty.
     */
    List messages;
    DatabaseHelper database;
    RecyclerView recyclerView;
    SelectableChatAdapter chatAdapter;

    RelativeLayout backLayout;
    RelativeLayout headerLayout;

    TextView titleView;
    ImageView scrollToTopButton;
    CircleImageView profileImage;

    /**
     * Serves three roles: the database key, the header text and the base name of the profile image
     * file.
     */
    String chatTitle = "";

    /**
     * Created in initViews; the delete task's onPreExecute calls it directly, so initViews must
     * have run first.
     */
    private ProgressDialog progressDialog = null;

    Menu actionMenu;
    ActionMode actionMode;
    /**
     * True from the first long press until onDestroyActionMode; taps toggle selection only while
     * it is set.
     */
    boolean isSelectionMode = false;

    /**
     * After syncAllItems this is the same list object as messages, so RecyclerView positions index
     * it in display order.
     */
    List allItems = new ArrayList();
    /**
     * Holds the same ChatMessage objects as allItems; contains and remove therefore match through
     * ChatMessage equality.
     */
    List selectedItems = new ArrayList();

    BroadcastReceiver reloadReceiver;

    private ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.select_menu, menu);
            actionMenu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete) {

                AlertDialog.Builder builder = new AlertDialog.Builder(OpenSingleChatActivityOther.this, R.style.DialogBoxColor);
                builder.setTitle(Html.fromHtml("")).setMessage("Are you sure you to erase chat ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Deletion runs off the UI thread; the dialog is shown before the
                                // deletion work starts and dismissed after it finishes.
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
                                    protected Void doInBackground(Void... params) {

                                        try {

                                            for (int i = 0; i < selectedItems.size(); i++) {
                                                // Each message is deleted by its text rather than by
                                                // an id; an exception ends the loop silently and
                                                // onPostExecute still runs.
                                                database.deleteOtherAppsMessageByText(((ChatMessage) selectedItems.get(i)).getMessage());
                                            }

                                        } catch (Exception e) {
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);

                                        // When the chat has no messages left, its title is
                                        // removed, listeners are told to reload, and the screen
                                        // closes.
                                        if (database.getOtherAppsMessageCount(chatTitle) == 0) {
                                            database.deleteOtherAppsTitle(chatTitle);
                                            broadcastUserAction();
                                            finish();
                                            onBackPressed();
                                        }
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        // Finishing the mode runs onDestroyActionMode, which
                                        // clears the selection and calls loadChats, so the list is
                                        // re-read after deletion.
                                        if (null != actionMode) {
                                            actionMode.finish();
                                        }


                                        // Refreshes the current adapter; loadChats replaces it
                                        // with a new adapter once its background load completes.
                                        chatAdapter.notifyDataSetChanged();
                                        Toast.makeText(OpenSingleChatActivityOther.this, "Chat Erased", Toast.LENGTH_SHORT).show();

                                    }
                                }.execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });

                AlertDialog alert = builder.create();
                // Set the background color of the AlertDialog
                Window window = alert.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.alertdilog_bb)));

                alert.show();
                alert.setCancelable(true);
                alert.setCanceledOnTouchOutside(false);
                // Returning true marks the delete click as handled; the select_all branch falls
                // through and returns false.
                return true;
            } else if (item.getItemId() == R.id.select_all) {
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets selection state with a new list, so the adapter built by the following
            // loadChats starts with nothing selected.
            actionMode = null;
            isSelectionMode = false;
            selectedItems = new ArrayList();
            loadChats();
        }
    };

    /**
     * The view argument is unused; the slide-down transition is applied after the activity is
     * finished.
     */
    private void goBack(View view) {

        finish();
        onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);

    }

    /**
     * Every call builds a fresh adapter and layout manager rather than updating the existing ones.
     */
    private void loadChats() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Void doInBackground(Void... params) {

                // With an empty title the database is not queried and messages keeps whatever it
                // held before.
                if ((!chatTitle.equals(""))) {
                    messages = database.getOtherAppsMessages(chatTitle);
                }

                // Runs after the query so allItems refers to the list just loaded.
                syncAllItems();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // The adapter receives the three lists as references; later reassignment of
                // selectedItems is passed on by refreshAdapter.
                chatAdapter = new SelectableChatAdapter(OpenSingleChatActivityOther.this, messages, allItems, selectedItems);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(OpenSingleChatActivityOther.this);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
                recyclerView.setAdapter(chatAdapter);

                super.onPostExecute(result);

            }
        }.execute();
    }

    /**
     * Sends the same action this activity's own receiver listens for, so open instances also
     * reload.
     */
    private void broadcastUserAction() {
        Log.e("BC_", "SENT");
        Intent intent = new Intent("the.hexcoders.whatsdelete.USER_ACTION_OTHER");
        sendBroadcast(intent);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.chatrecyclerview);
        backLayout = findViewById(R.id.lay_back);


        headerLayout = findViewById(R.id.header_layout);

        titleView = findViewById(R.id.txt_title);
        profileImage = findViewById(R.id.mp_prof_image);
        progressDialog = new ProgressDialog(this);
        scrollToTopButton = findViewById(R.id.scroll_to_top_btn);

        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout manager is set only when loadChats finishes; before that
                // requireNonNull throws.
                Objects.requireNonNull(recyclerView.getLayoutManager()).scrollToPosition(0);
            }
        });

        AdsManager.getInstance().loadAdMobBanner(OpenSingleChatActivityOther.this);


        database = new DatabaseHelper(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                chatTitle = extras.getString("title");

            } catch (Exception e) {

            }
        }

        backLayout.setOnClickListener(view -> goBack(view));

        // Started before the receiver is registered, so the first load does not depend on a
        // broadcast.
        loadChats();

        if (getApplicationContext() != null) {
            // From Android 13 the call takes an export flag. The receiver is held by the
            // application context until onDestroy, and every broadcast of this action reloads this
            // chat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getApplicationContext().registerReceiver(reloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        loadChats();
                    }
                }, new IntentFilter("the.hexcoders.whatsdelete.USER_ACTION_OTHER"), RECEIVER_EXPORTED);
            } else {
                getApplicationContext().registerReceiver(reloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        loadChats();
                    }
                }, new IntentFilter("the.hexcoders.whatsdelete.USER_ACTION_OTHER"));
            }
        }

        //OnClicks
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(OpenSingleChatActivityOther.this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Outside selection mode a tap on a message does nothing.
                if (isSelectionMode) {
                    toggleSelection(position);
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {
                // Starts the action mode with an empty selection, then the toggle below makes the
                // pressed item the first selected one.
                if (!isSelectionMode) {
                    selectedItems = new ArrayList();
                    isSelectionMode = true;
                    actionMode = startActionMode(actionCallback);
                }
                toggleSelection(position);
            }
        }));

        titleView.setText("" + chatTitle);

        // Loads a PNG named after the chat title from StoragePaths.imageDir into the circular
        // header image.
        Glide.with(this)
                .load(StoragePaths.imageDir.getAbsoluteFile() + "/" + chatTitle + ".png")
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        // Returning false here and above leaves Glide's own target handling in
                        // place; the avatar is posted through a Handler on the current thread's
                        // looper.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                profileImage.setImageResource(R.drawable.avatar_default);
                            }
                        });


                        return false;
                    }
                })
                .into(profileImage);


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void setupStatusBar() {
        // Clears fullscreen so the status bar is drawn with the app colour.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.purple_bb));

        //Font To BLACK
        if (((getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }


    /**
     * Aliases rather than copies, so allItems and messages are the same list object.
     */
    public void syncAllItems() {
        allItems = messages;
    }

    /**
     * Example: selecting positions 2 and 5 sets the title to "2"; deselecting both sets it to ""
     * and finishes the mode, which resets and reloads.
     */
    public void toggleSelection(int idx) {

        if (actionMode != null) {
            if (selectedItems.contains(allItems.get(idx))) {
                selectedItems.remove(allItems.get(idx));
            } else {
                selectedItems.add(allItems.get(idx));
            }

            if (selectedItems.size() > 0) {
                actionMode.setTitle("" + selectedItems.size());
            } else {
                actionMode.setTitle("");
            }

            // An empty title means nothing is selected, so the action mode is closed.
            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }
            refreshAdapter();
        }

    }

    /**
     * selectedItems may have been replaced by a new list, so the adapter's fields are reassigned
     * before it redraws.
     */
    public void refreshAdapter() {
        chatAdapter.selectedKeys = selectedItems;
        chatAdapter.keys = allItems;
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Example: with 10 messages and 3 already selected, the loop adds the other 7 and the title
     * becomes "10".
     */
    public void selectAll() {
        if (actionMode != null) {
            for (int i = 0; i < messages.size(); i++) {
                if (!selectedItems.contains(allItems.get(i))) {
                    selectedItems.add(allItems.get(i));
                }
            }

            if (selectedItems.size() > 0) {
                actionMode.setTitle("" + messages.size());
            } else {
                actionMode.setTitle("");
            }
            refreshAdapter();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // The layout must be set before initViews, because its findViewById calls need the
        // inflated views.
        setContentView(R.layout.activity_open_single_chat_other);

        setupStatusBar();

        initViews();

    }

    @Override
    protected void onDestroy() {
        // Unregisters through the application context, the same context the receiver was
        // registered with in initViews.
        if (reloadReceiver != null) getApplicationContext().unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

}

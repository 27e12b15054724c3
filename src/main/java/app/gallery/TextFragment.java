/*
 * Reads chat titles from DatabaseHelper in a background task and shows them in a RecyclerView
 * through NotificationAdapter, swapping in a fresh list on each load. Taps go through
 * RecyclerItemClickListener: outside selection mode they open OpenSingleChatActivity, and inside
 * it they toggle a row in selectedChats, the list the adapter also holds through its selectedItems
 * field. An erase runs three per-title deletes in the background before reloading. A broadcast
 * receiver, registered in initViews and released in onDestroyView, reloads the list whenever no
 * action mode is open, and every reload also ends any open mode.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.brarifen.AppActivities.OpenSingleChatActivity;
import com.brarifen.R;

import java.util.ArrayList;
import java.util.List;

import app.adapters.NotificationAdapter;
import app.data.DatabaseHelper;
import app.data.TitleDateRecord;
import app.util2.RecyclerItemClickListener;

/**
 * Lists the captured WhatsApp chats (ChatTitle_Pro) with their last message, time and unread
 * count, and opens one on tap. A long press starts a multi-select action mode whose menu can
 * erase the selected chats or select all of them; the counterpart of DeletedChatsFragment.
 */
public class TextFragment extends Fragment {

    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    /**
     * Raw list, because rows may be AdView as well as TitleDateRecord. Click and selection code
     * checks for AdView before casting.
     */
    List items;
    private DatabaseHelper database;
    private RelativeLayout emptyView;
    /**
     * True from the first long press until onDestroyActionMode; it decides whether a tap toggles a
     * row or opens the chat.
     */
    private boolean selectionMode = false;
    /**
     * Static so the broadcast receiver can read it. Non-null means a selection is in progress, and
     * reloads from broadcasts are held back.
     */
    public static ActionMode actionMode;
    /**
     * Also assigned to the adapter's selectedItems, so each time this reference is replaced it
     * must be handed over again, as refreshItem and refreshAdapter do.
     */
    private List<TitleDateRecord> selectedChats = new ArrayList<>();
    private ProgressDialog progressDialog = null;
    Context context;
    /**
     * Kept so onDestroyView can unregister the same instance that initViews registered.
     */
    private BroadcastReceiver reloadReceiver;

    /**
     * Ending the mode in any way (back, menu item, or finish()) lands in onDestroyActionMode,
     * which drops the whole selection.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The inflated menu holds the erase and select-all items that onActionItemClicked
            // handles.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_selection_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after creation, so nothing needs redrawing.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Nothing is erased until the user confirms with Yes in the dialog.
            if (item.getItemId() == R.id.delete_selected) {
                // Uses the context captured in initViews and a custom dialog theme.
                final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                builder.setTitle(Html.fromHtml(""))
                        .setMessage("Are you sure you to erase chat ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                         // Deletion runs off the main thread. The list is reloaded
                                         // only in onPostExecute, so the adapter is touched only
                                         // on the main thread.
                                         new AsyncTask<Void, Void, Void>() {


                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();
                                                // onPreExecute runs on the main thread, so the
                                                // dialog is up before any delete starts.
                                                progressDialog.setMessage("Please wait...");
                                                progressDialog.show();
                                                // Neither back nor an outside touch can close it
                                                // while the deletes run; onPostExecute dismisses it.
                                                progressDialog.setCancelable(false);
                                                progressDialog.setCanceledOnTouchOutside(false);
                                            }

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                try {
                                                    // The title row, its messages and its unread count are removed by
                                                    // title, so every stored entry sharing that title
                                                    // goes with it.
                                                    for (int i = 0; i < selectedChats.size(); i++) {
                                                        database.deleteChatTitle(selectedChats.get(i).getTitle());
                                                        database.deleteChat(selectedChats.get(i).getTitle());
                                                        database.deleteUnreadMessages(selectedChats.get(i).getTitle());
                                                    }
                                                }
                                                catch (Exception e){

                                                }
                                                // No result is passed back; onPostExecute only needs
                                                // to know that the work has ended.
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                super.onPostExecute(aVoid);
                                                // Dismissed only if still showing, so a dialog
                                                // already closed some other way is left alone.
                                                if (null != progressDialog && progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                // Reloads even if a delete threw, so the list
                                                // matches whatever the database now holds.
                                                loadChats();
                                                Toast.makeText(context, "Chat Erased", Toast.LENGTH_SHORT).show();
                                            }
                                        }.execute();

                                    }
                                })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // Choosing No erases nothing and leaves the action mode and its
                            // selection open.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                Dialog dialog = builder.create();
                dialog.show();
                // Back can cancel the confirmation, but a touch outside it cannot.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                ColorDrawable color = new ColorDrawable(getResources().getColor(R.color.black));
                dialog.getWindow().setBackgroundDrawable(color);
                // Returning true keeps the mode open while the dialog is up; after an erase,
                // loadChats ends it through updateViews.
                return true;
            } else if (item.getItemId() == R.id.select_all) {
                // Select-all keeps the mode open and only updates the title and the rows.
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A new list is assigned rather than clearing the old one. refreshAdapter then hands
            // it to the adapter, so the next long press starts empty.
            actionMode = null;
            selectionMode = false;
            selectedChats = new ArrayList<>();
            refreshAdapter();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deleted_chats, container, false);
        // Turns on a process-wide AppCompat setting that lets vector drawables load from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered only if registered, and the field is then cleared so a second call does
        // nothing.
        if (reloadReceiver != null) context.unregisterReceiver(reloadReceiver);
        reloadReceiver = null;
    }


    /**
     * Hiding this page ends any open selection, so the action bar does not stay up over another
     * page.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            // Becoming visible refreshes the empty view, and updateViews also finishes any open
            // selection.
            updateViews();
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }

        }
    }

    /**
     * The empty view is toggled only once the adapter exists. Any action mode is also finished, so
     * every reload ends the current selection.
     */
    private void updateViews() {
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void initViews(View view) {
        // Captured once here. The dialogs, toasts and receiver all reuse it later.
        context = getContext();
        // The database object shared by loading and erasing.
        database = new DatabaseHelper(context);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);
        // A single progress dialog, reused by every erase.
        progressDialog = new ProgressDialog(context);

        // Starts the first load; the adapter is created only when the load finishes, so on a first
        // setup items and adapter stay null until then.
        loadChats();

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // In selection mode a tap only toggles the row. Outside it, a tap opens the chat,
                // and only for record rows.
                if (selectionMode) {
                    toggleSelection(position);
                } else {
                    // AdView rows open nothing.
                    if (items.get(position) instanceof TitleDateRecord) {
                        Intent intent = new Intent(getActivity(), OpenSingleChatActivity.class);
                        // The title comes from the adapter's position, and the chat screen reads
                        // it from the "title" extra.
                        intent.putExtra("title", adapter.getItemName(position));
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {
                // The first long press starts the mode with an empty selection. Later long presses
                // just toggle, like a tap.
                if (!selectionMode) {
                    // A fresh list is started rather than clearing the old one, which the adapter
                    // may still hold.
                    selectedChats = new ArrayList<>();
                    selectionMode = true;
                    // startActionMode calls onCreateActionMode to build the menu, and
                    // onDestroyActionMode later clears this field.
                    actionMode = getActivity().startActionMode(actionModeCallback);

                }
                // Runs after the mode is started because toggleSelection does nothing while
                // actionMode is null.
                toggleSelection(position);
            }
        }));

        // Broadcasts trigger a reload only while no selection is active, so arriving updates never
        // reset rows being picked. API 33 and up requires an explicit export flag for runtime
        // registration. onDestroyView unregisters the receiver.
        if (context != null) {
            // RECEIVER_EXPORTED means broadcasts with this action from other apps are delivered
            // too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(reloadReceiver = new BroadcastReceiver() {
                            @Override public void onReceive(Context context, Intent intent) {
                                if(actionMode==null) {
                                    loadChats();
                                }
                            }
                        },
                        new IntentFilter("the.hexcoders.whatsdelete.USER_ACTION"),Context.RECEIVER_EXPORTED);
            } else {
                // Below API 33 the two-argument form is used; both branches register an identical
                // receiver.
                context.registerReceiver(reloadReceiver = new BroadcastReceiver() {
                             @Override public void onReceive(Context context, Intent intent) {
                                 if(actionMode==null) {
                                     loadChats();
                                 }
                        }
                },
                        new IntentFilter("the.hexcoders.whatsdelete.USER_ACTION")
                );
            }
        }

        // On a first setup there is no adapter yet, so this only finishes a leftover action mode.
        updateViews();
    }

    /**
     * Adds or removes the record at position; contains and remove depend on TitleDateRecord's
     * equals. When the count reaches zero, the title becomes "" and the mode finishes.
     */
    private void toggleSelection(int position) {
        if (actionMode != null) {
            Object object = items.get(position);

            // Ad rows cannot be selected, and the mode title and rows stay unchanged.
            if (object instanceof AdView) {
                return;
            }
            TitleDateRecord selectedRecord = (TitleDateRecord) object;
            // Example: selecting chat A and then tapping it again removes it, which empties the
            // list and closes the mode.
            if (selectedChats.contains(selectedRecord)) {
                selectedChats.remove(selectedRecord);
            } else {
                selectedChats.add(selectedRecord);
            }
            if (selectedChats.size() > 0) {
                // The title shows the count, for example "2" with two chats picked.
                actionMode.setTitle(selectedChats.size() + "");
            } else {
                actionMode.setTitle("");
            }
            // The title is "" only when the selection is empty, so deselecting the last row closes
            // the mode.
            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }
            // Only the toggled row is redrawn to show its new state.
            refreshItem(position);
        }
    }

    /**
     * selectedChats may have been replaced since the adapter last saw it, so it is handed over
     * again before redrawing.
     */
    private void refreshItem(int position) {
        adapter.selectedItems = selectedChats;
        adapter.notifyItemChanged(position);
    }

    private void refreshAdapter() {
        adapter.selectedItems = selectedChats;
        adapter.notifyDataSetChanged();
    }

    /**
     * Skips ads and records already selected, so repeated calls add no duplicates. With 5 chats
     * selected, the title reads "5".
     */
    private void selectAll() {
        if (actionMode != null) {
            // Walks every loaded row in order.
            for (int i = 0; i < items.size(); i++) {
                Object object = items.get(i);
                if (object instanceof AdView) {
                    continue;
                }
                TitleDateRecord selectedRecord = (TitleDateRecord) object;
                if (!selectedChats.contains(selectedRecord)) {
                    selectedChats.add(selectedRecord);
                }
            }

            if (selectedChats.size() > 0) {
                actionMode.setTitle(selectedChats.size() + "");
            } else {
                actionMode.setTitle("");
            }
            // Every row may have changed, so the whole list is redrawn.
            refreshAdapter();
        }
    }

    /**
     * A fresh list is built in the background. The fragment and the adapter keep the old list
     * until onPostExecute swaps the new one in. The first run creates the adapter and layout
     * manager; later runs reuse them.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadChats() {
        new AsyncTask<Void, Void, Void>() {
            // Filled off the main thread and read only in onPostExecute, after the background work
            // has ended.
            private List loadedItems;

            @Override
            protected void onPreExecute() {
                // Created on the main thread before the background work begins.
                loadedItems = new ArrayList<>();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The only database read here, and it runs on a worker thread.
                loadedItems.addAll(database.getChatTitles());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Swapped on the main thread, so click handlers never see a half-filled list.
                items = loadedItems;
                if (adapter == null) {
                    // The adapter gets the current selectedChats reference when it is created;
                    // later replacements reach it through refreshAdapter.
                    adapter = new NotificationAdapter(getActivity(), items, selectedChats);
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.setAdapter(adapter);
                } else {
                    // The existing adapter takes the new list, and refreshAdapter redraws it
                    // together with the current selection.
                    adapter.items = items;
                    refreshAdapter();
                }
                // This also finishes any open action mode.
                updateViews();
            }

        }.execute();
    }


}

/*
 * Lists files from the voice-notes folder in a RecyclerView, and a long press starts a contextual
 * bar for selecting, sharing and deleting in the background. The selection is kept in
 * selectedFiles as File objects, and syncAdapter shares that list and files with the adapter by
 * reference. selectionMode records whether selection is active, so short taps toggle items only
 * while it is set. A receiver registered with each new view reloads the list when the reload
 * broadcast arrives. Playback is stopped on pause, on hiding, and on each long press.
 */
package app.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.adapters.VoiceNotesAdapter;
import callbacks.FileListCallback;
import storage.StoragePaths;
import app.util2.AppUtils;
import app.util2.MediaFileUtils;
import app.util2.RecyclerItemClickListener;

public class VoiceNotesFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Replaced by each load. Selection compares File objects taken from this list.
     */
    private List files = new ArrayList<>();
    private VoiceNotesAdapter adapter;
    private ActionMode actionMode;
    /**
     * Replaced by a fresh list when selection starts and when the bar closes, so the adapter must
     * be synced again after each replacement to see it.
     */
    private List selectedFiles = new ArrayList<>();
    private boolean selectionMode = false;
    private ProgressDialog progressDialog;
    ProgressBar progressBar;
    private TextView emptyText;
    Context context;
    private BroadcastReceiver reloadReceiver;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

            // Yes starts an AsyncTask. onPreExecute shows a progress dialog that cannot be
            // cancelled, doInBackground deletes the files, and onPostExecute updates the list and
            // closes the bar.
            if (menuItem.getItemId() == R.id.action_delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                builder.setTitle("").setMessage("Are you sure you to delete these Voice Notes ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new AsyncTask() {

                                    protected Object doInBackground(Object[] params) {
                                        // This loop runs off the main thread, and any selected
                                        // file already missing from disk is skipped.
                                        for (int i = 0; i < selectedFiles.size(); i++) {
                                            File file = (File) selectedFiles.get(i);
                                            if (file.exists()) file.delete();
                                        }
                                        return null;
                                    }

                                    public void onPostExecute(Object result) {
                                        super.onPostExecute(result);
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        // The same File objects are removed from files here, on
                                        // the main thread, so the list shrinks without a reload.
                                        // File.equals compares paths.
                                        files.removeAll(selectedFiles);
                                        adapter.notifyDataSetChanged();
                                        AppUtils.setViewVisible(adapter.getItemCount(),emptyText);
                                         // The bar is closed only after removeAll, because
                                         // onDestroyActionMode swaps selectedFiles for an empty
                                         // list.
                                         finishActionMode();
                                        Toast.makeText(context, "Voice Notes deleted successfully.", Toast.LENGTH_SHORT).show();
                                    }

                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                    }
                                }.execute();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // No closes the bar and so clears the selection. Because the dialog can be
                        // cancelled, Back dismisses it without this listener and the bar stays
                        // open.
                        finishActionMode();
                    }
                });
                Dialog dialog = builder.create();
                // The window background is set from the red_main colour before the dialog is
                // shown.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_main)));
                dialog.show();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                return true;
            } else if (menuItem.getItemId() == R.id.action_share) {
                shareFiles(selectedFiles);
            } else if (menuItem.getItemId() == R.id.action_select_all) {
                selectAll();
            }
            // Only delete returns true. Share and select all fall through to false after doing
            // their work.
            return false;
        }

        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.menu_contextual, menu);
            return true;
        }

        // All selection state is reset and the adapter is synced so the highlights clear.
        // actionMode is already null by the final finishActionMode call, so that call does
        // nothing.
        public void onDestroyActionMode(ActionMode actionMode) {
            VoiceNotesFragment.this.actionMode = null;
            selectionMode = false;
            selectedFiles = new ArrayList();
            syncAdapter();
            finishActionMode();
        }

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }
    };

    private void syncAdapter() {
        // The adapter gets the same list objects, not copies, so later edits to selectedFiles or
        // files appear after the next notifyDataSetChanged() call.
        adapter.highlightedPaths = selectedFiles;
        adapter.paths = files;
        adapter.notifyDataSetChanged();
    }

    /**
     * setFiles runs first, so list and files are the same object when the new adapter is built. A
     * new adapter is created for every load, and the spinner is shown only before the first one
     * exists.
     */
    private void loadFiles(){

        if (adapter==null){ progressBar.setVisibility(View.VISIBLE); }

        MediaFileUtils.loadFilesAsync(context, 2, StoragePaths.voiceNotesFolder.getAbsolutePath(), new FileListCallback() {
            @Override
            public void onFilesLoaded(boolean success, ArrayList list) {

                setFiles(list);
                adapter = new VoiceNotesAdapter(context,list, files, selectedFiles);
                recyclerView.setAdapter(adapter);
                AppUtils.setViewVisible(adapter.getItemCount(),emptyText);
                progressBar.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Adds each file that is not yet selected, so nothing is added twice. For example, with 3
     * files and 1 selected, 2 are added and the title becomes "3". Nothing happens unless the bar
     * is open.
     */
    private void selectAll() {
        if (actionMode != null) {
            for (int i = 0; i < files.size(); i++) {
                Log.e("Check_Size", "" + files.size());
                if (!selectedFiles.contains(files.get(i))) {
                    selectedFiles.add(files.get(i));
                    Log.e("Check_Size..", "" + selectedFiles.size());
                }
            }
            if (selectedFiles.size() > 0) {
                actionMode.setTitle("" + files.size());
            } else {
                actionMode.setTitle("");
            }
            syncAdapter();
        }
    }

    /**
     * The parameter hides the field of the same name, and the bar passes selectedFiles to it. Each
     * file goes through FileProvider as in a single chooser, and then the bar is closed.
     */
    private void shareFiles(List files) {

        ArrayList<Uri> uris = new ArrayList<>();

        for (File file : (List<File>) files) {
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
            uris.add(uri);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_TEXT, AppUtils.getShareText());
        intent.setType("*/*");
        context.startActivity(Intent.createChooser(intent, "Share files to.."));

        finishActionMode();

    }

    private void setFiles(List list) {
        files = list;
    }

    private void finishActionMode() {

        if (actionMode != null) actionMode.finish();

    }

    private void setupRecyclerView(View view,final Context context) {

        progressBar = view.findViewById(R.id.progressBar);
        // The delete task's onPreExecute uses this dialog, so it must exist before any delete.
        progressDialog = new ProgressDialog(context, R.style.TransparentProgressDialog);
        emptyText = view.findViewById(R.id.empty_text);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // A receiver is registered each time the view is set up (onDestroyView unregisters it), and
        // any broadcast with this action reloads the list. On API 33 and up the overload that
        // takes flags is used.
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(
                        reloadReceiver = new BroadcastReceiver() {
                            public void onReceive(Context context, Intent intent) {
                                loadFiles();
                            }
                        },
                        new IntentFilter("the.hexcoders.whatsdelete_reload_data"),
                        Context.RECEIVER_EXPORTED
                );
            } else {
                getActivity().registerReceiver(
                        reloadReceiver = new BroadcastReceiver() {
                            public void onReceive(Context context, Intent intent) {
                                loadFiles();
                            }
                        },
                        new IntentFilter("the.hexcoders.whatsdelete_reload_data")
                );
            }
        }

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, this.recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            public void onItemClick(View view, int position) {
                // Outside selection a short tap does nothing here.
                if (selectionMode) {
                    toggleSelection(position);
                }
            }

            // Stops playback, starts the bar with an empty selection if none is active, then
            // toggles the pressed item. The first long press therefore selects exactly that one
            // item.
            public void onItemLongPress(View view, int position) {

                if (adapter != null) {
                    adapter.stopPlayer();
                }

                if (!selectionMode) {

                    selectedFiles = new ArrayList();
                    selectionMode = true;
                    actionMode = getActivity().startActionMode(actionModeCallback);

                }

                toggleSelection(position);
            }
        }));
    }

    /**
     * Adds or removes the file at this position. When the last one is removed, the title becomes
     * empty and the bar finishes, which resets the selection through onDestroyActionMode. For
     * example, selecting A and tapping A again finishes the bar.
     */
    private void toggleSelection(int position) {
        if (actionMode != null) {
            if (selectedFiles.contains(files.get(position))) {
                selectedFiles.remove(files.get(position));
            } else {
                selectedFiles.add(files.get(position));
            }
            if (selectedFiles.size() > 0) {
                actionMode.setTitle("" + selectedFiles.size());
            } else {
                actionMode.setTitle("");
            }
            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }
            syncAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View view = layoutInflater.inflate(R.layout.layout_voicenote, viewGroup, false);
        context = getContext();

        setupRecyclerView(view,context);

        // A hint that came before the view could not load; the visible page loads now.
        if (getUserVisibleHint()) loadFiles();

        return view;
    }

    /**
     * The receiver is unregistered once and the field is cleared, so a second call skips it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (reloadReceiver != null) getActivity().unregisterReceiver(reloadReceiver);
        reloadReceiver = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.stopPlayer();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding closes the bar and stops playback; showing reloads from disk, which
        // onCreateView does instead when the view does not exist yet.
        if (!isVisibleToUser) {
            finishActionMode();
            if (adapter != null) {
                adapter.stopPlayer();
            }
        }else if (progressBar != null) {
            loadFiles();
        }
    }

}

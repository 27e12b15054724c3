/*
 * Loads the audio folder in the background with MediaFileUtils.loadFilesAsync and shows it as a
 * vertical list. Each load builds a new adapter around the returned list. Loads run from
 * onCreateView when the page is already visible, from each later visible hint once the view
 * exists, and from a broadcast receiver that setupViews registers and onDestroyView removes. Taps
 * and long presses go through toggleSelection, and the action menu goes through selectAll, delete
 * or share; selection changes end in refreshAdapter, which redraws. Playback in the adapter is
 * stopped on pause, when the page is hidden and before a long press starts selecting.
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

import app.adapters.AudioFilesAdapter;
import storage.StoragePaths;
import app.util2.AppUtils;
import app.util2.MediaFileUtils;
import app.util2.RecyclerItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists audio files from StoragePaths.audioFolder. A long press starts an action mode for delete,
 * share and select all. files and selectedFiles are shared with the adapter by reference, so after
 * either list is replaced, refreshAdapter must run or a new adapter must be built.
 */
public class AudioFilesFragment extends Fragment {
    /**
     * Set from getContext() in onCreateView. The dialogs, loads, toasts and sharing all use it, so
     * none of them can run before the view is created.
     */
    Context context;
    private RecyclerView recyclerView;
    ProgressBar progressBar;
    private AudioFilesAdapter adapter;
    private TextView countView;
    /**
     * Replaced wholesale by setFiles on each load. Deletion removes entries from it in place,
     * which the adapter sees because it holds the same list object.
     */
    private List<File> files = new ArrayList<>();
    /**
     * A fresh empty list is made when a long press starts selecting and again when the action mode
     * is destroyed. In between, entries are only added or removed in place.
     */
    private List<File> selectedFiles = new ArrayList<>();
    /**
     * Decides whether a plain tap toggles an item. It is set on the first long press and cleared
     * in onDestroyActionMode.
     */
    private boolean inSelectionMode = false;
    /**
     * Non-null only while the contextual bar is open. toggleSelection and selectAll do nothing
     * while it is null.
     */
    private ActionMode actionMode;
    /**
     * Created in setupViews. The delete task shows it from onPreExecute, so setupViews must run
     * before any delete.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Kept so that onDestroyView can unregister the same instance that setupViews registered.
     */
    private BroadcastReceiver reloadReceiver;

    /**
     * Delete reports its click as handled by returning true. Share and select all fall through to
     * the final return false.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.grid_item_longclick_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu as it was inflated in onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete) {

                // Deletion only starts from the Yes button. No just closes the action mode, and
                // onDestroyActionMode then clears the selection.
                AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.MyDialogTheme);
                builder.setTitle("")
                        .setMessage("Are you sure you to delete these Audio Files ?")
                         .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {

                                 // onPreExecute shows the progress dialog on the main thread,
                                 // doInBackground deletes on a worker thread, and onPostExecute
                                 // updates the list and the UI back on the main thread.
                                 new AsyncTask<Void, Void, Void>() {

                                     @Override
                                     protected Void doInBackground(Void... params) {

                                         // Only the files on disk are deleted here; the list the
                                         // adapter reads is changed on the main thread.
                                         for (int i = 0; i < selectedFiles.size(); i++) {
                                             File f = selectedFiles.get(i);
                                             // Paths that no longer exist are skipped. The boolean
                                             // result of delete is not checked, so onPostExecute
                                             // drops every selected entry from the list either
                                             // way.
                                             if (f.exists())
                                                 f.delete();

                                         }
                                         return null;
                                     }

                                     @Override
                                     protected void onPostExecute(Void aVoid) {
                                         super.onPostExecute(aVoid);
                                         if (progressDialog != null && progressDialog.isShowing())
                                             progressDialog.dismiss();
                                         // File.equals compares paths, so each selected entry is
                                         // removed from files. The adapter holds this same list,
                                         // so notifying it is enough to redraw.
                                         files.removeAll(selectedFiles);
                                         adapter.notifyDataSetChanged();
                                         // The count view's visibility follows the new item count;
                                         // for example, deleting every file leaves a count of
                                         // zero.
                                         AppUtils.setViewVisible(adapter.getItemCount(),countView);
                                         // Closing the action mode runs onDestroyActionMode, which
                                         // replaces selectedFiles with an empty list.
                                         finishActionMode();
                                         Toast.makeText(context, "Audio Files deleted successfully.", Toast.LENGTH_SHORT).show();
                                     }

                                     @Override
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
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 if (actionMode != null) {
                                     actionMode.finish();
                                 }
                             }
                         });
                Dialog dialog = builder.create();
                // The background is set on the created dialog before it is shown.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().
                        getColor(R.color.colorPrimary)));
                dialog.show();
                // The back button can dismiss the dialog, but a touch outside it cannot.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);

                return true;
            }else if (item.getItemId() == R.id.share) {
                // shareFiles also closes the action mode once the chooser has been started.
                shareFiles(selectedFiles);
            }else if (item.getItemId() == R.id.select_all) {
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every piece of selection state is reset. The new empty list reaches the adapter
            // through refreshAdapter, which removes all highlights.
            actionMode = null;
            inSelectionMode = false;
            selectedFiles = new ArrayList<>();
            refreshAdapter();
            finishActionMode();
        }
    };

    /**
     * idx is a position in files. The file at that position is added if absent and removed if
     * present, and the title shows the new count; for example, with two selected, tapping one of
     * them sets the title to "1".
     */
    private void toggleSelection(int idx) {
        if (actionMode!=null) {
            if (selectedFiles.contains(files.get(idx)))
                selectedFiles.remove(files.get(idx));
            else
                selectedFiles.add(files.get(idx));

            if (selectedFiles.size()>0)
            {
                actionMode.setTitle(""+selectedFiles.size());
            }else {
                actionMode.setTitle("");
            }
            // An empty title means nothing is selected, so the mode closes, and its destroy
            // callback clears the selection.
            if (actionMode.getTitle().equals("")){
                actionMode.finish();
            }

            // Runs even after finish(), so the adapter always gets the current lists.
            refreshAdapter();
        }
    }

    /**
     * The adapter's public fields are reassigned because files and selectedFiles may have been
     * replaced by new objects since the adapter was built. The adapter must already exist.
     */
    private void refreshAdapter() {
        adapter.highlightedPaths = selectedFiles;
        adapter.paths = files;
        adapter.notifyDataSetChanged();
    }

    private void loadFiles() {
        // The spinner only shows before the first adapter exists. Later reloads keep the current
        // list on screen until the callback arrives.
        if (adapter == null) progressBar.setVisibility(View.VISIBLE);
        MediaFileUtils.loadFilesAsync(context, 2, StoragePaths.audioFolder.getAbsolutePath(), (isSuccess, list) -> {
            // setFiles runs first, so list and files are the same object when both are passed to
            // the new adapter.
            setFiles(list);
            // Passing the current selectedFiles keeps highlights across a reload that happens
            // during selection.
            adapter = new AudioFilesAdapter(context, list, files, selectedFiles);
            recyclerView.setAdapter(adapter);
            AppUtils.setViewVisible(adapter.getItemCount(),countView);
            progressBar.setVisibility(View.GONE);
        });
    }

    private void selectAll() {
        if (actionMode!=null) {
            // The contains check prevents duplicates. For example, with 3 files and 1 already
            // selected, 2 are added.
            for (int i=0; i<files.size(); i++) {
                if (!selectedFiles.contains(files.get(i)))
                    selectedFiles.add(files.get(i));
            }
            if (selectedFiles.size()>0)
            {
                // The title uses files.size(), which matches the selection size once every file is
                // in it. With no files the title is empty, but unlike toggleSelection the mode
                // stays open.
                actionMode.setTitle(""+files.size());
            } else {
                actionMode.setTitle("");
            }
            refreshAdapter();
        }
    }

    private void shareFiles(List<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            // Each file becomes a content URI under an authority built from the application
            // package name. getUriForFile throws IllegalArgumentException for a file outside the
            // provider's configured paths.
            uris.add(FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".my.package.name.provider", file));
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.getShareText());
        // A wildcard type is used so that mixed files can be sent in one intent.
        shareIntent.setType("*/*");
        context.startActivity(Intent.createChooser(shareIntent, "Share files to.."));
        finishActionMode();
    }

    /**
     * Only the field changes here. The adapter keeps its old list until refreshAdapter runs or a
     * new adapter is built.
     */
    private void setFiles(List<File> files) {
        this.files = files;
    }

    /**
     * finish() runs onDestroyActionMode, which resets all selection state.
     */
    private void finishActionMode() {
        if (actionMode != null)
            actionMode.finish();
    }

    /**
     * Creates the views and registers the reload receiver on the activity each time this runs;
     * onDestroyView unregisters it.
     */
    private void setupViews(View view, Context context) {
        progressBar = view.findViewById(R.id.progress_bar);
        recyclerView = view.findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        progressDialog = new ProgressDialog(context, R.style.DialogTheme);
        countView = view.findViewById(R.id.countTV);
        if (getActivity() != null) {
            // From Android 13 the exported flag must be passed to registerReceiver; older releases
            // use the overload without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(reloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Each received broadcast reloads the folder from disk.
                        loadFiles();
                    }
                }, new IntentFilter("the.hexcoders.whatsdelete_reload_data"), Context.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(reloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        loadFiles();
                    }
                }, new IntentFilter("the.hexcoders.whatsdelete_reload_data"));
            }
        }
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (inSelectionMode)
                    toggleSelection(position);
            }

            @Override
            public void onItemLongPress(View view, int position) {
                // Playback stops before selection starts.
                if (adapter!=null) adapter.stopPlayer();

                // Only the first long press makes a fresh selection and opens the mode. Later long
                // presses just toggle the pressed item.
                if (!inSelectionMode) {
                    selectedFiles = new ArrayList<>();
                    inSelectionMode = true;
                    // startActionMode returns the mode before toggleSelection runs, and
                    // toggleSelection needs actionMode to be non-null.
                    actionMode = getActivity().startActionMode(actionModeCallback);
                }
                toggleSelection(position);
            }
        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_files, container, false);
        // Must be set before setupViews and loadFiles, because both read the field.
        context = getContext();
        setupViews(view, context);
        // A hint that came before the view could not load; the visible page loads now.
        if (getUserVisibleHint()) loadFiles();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the exact instance registered in setupViews. Setting the field to null then
        // prevents a second unregister.
        if (reloadReceiver != null) getActivity().unregisterReceiver(reloadReceiver);
        reloadReceiver = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops any audio the adapter is playing.
        if (adapter!=null) adapter.stopPlayer();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the fragment ends selection and stops playback. Each time it becomes visible, the
        // list is reloaded from disk; before the view exists, onCreateView does that.
        if (!isVisibleToUser) {
            finishActionMode();
            if (adapter!=null)
                adapter.stopPlayer();
        }else if (progressBar != null){
            loadFiles();
        }
    }


}

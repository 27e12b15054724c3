/*
 * Shows the documents folder in a grid. A tap opens a file in another app, chosen by the MIME type
 * of the file's extension. The grid's modal multi-choice mode offers delete, share and select all.
 * setupViews creates the adapter once over the initial empty list, and each load passes it the new
 * list through setFiles. Delete and share turn the adapter's returned positions into files through
 * getSelectedFiles. A delete reloads the folder when AppUtils.deleteFiles reports back.
 */
package app.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.brarifen.R;

import app.adapters.DocumentListAdapter;
import storage.StoragePaths;
import app.util2.AppUtils;
import app.util2.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of files from StoragePaths.documentsFolder with modal multi-choice selection. The selection is
 * held as grid positions and mapped to files only by getSelectedFiles.
 */
public class DocumentsFragment extends Fragment {

    Context context;
    private DocumentListAdapter adapter;
    private ArrayList<File> files = new ArrayList<>();
    /**
     * A raw list taken from the adapter. It is null until the first item is checked, and in modal
     * mode checking an item is what opens the action menu.
     */
    private List selectedPositions;
    private ActionMode actionMode;
    private TextView countView;
    ProgressBar progressBar;

    /**
     * Either button closes the action mode. The files to delete are read from the selection when
     * the button is pressed, before finishActionMode runs.
     */
    private void confirmDelete(Context context) {
        AppUtils.showDialog(context, "Confirm!", "Are you sure to delete selected files?", "DELETE", "CANCEL", true, true, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppUtils.deleteFiles(context, getSelectedFiles(), (success, message) -> loadFiles());
            }
            finishActionMode();
        });
    }



    private void finishActionMode(){
        if (actionMode != null){
            actionMode.finish();
        }
    }

    /**
     * The positions are boxed integers and are unboxed by the cast. They only match entries while
     * files is the list they were taken from.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<File> getSelectedFiles(){
        ArrayList<File> selectedFiles = new ArrayList<>();
        for (Object i : selectedPositions){
            selectedFiles.add(files.get((int)i));
        }
        return selectedFiles;
    }

    private void setupViews(View view, Context context) {
        progressBar = view.findViewById(R.id.progress_bar);
        GridView gridView = view.findViewById(R.id.grid_view);
        countView = view.findViewById(R.id.countTV);
        // The adapter is built over the field's list and stored in the same expression.
        gridView.setAdapter(adapter = new DocumentListAdapter(context, files));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                String type;

                String extension = file.getName();
                // Keeps the text after the last dot, so "notes.pdf" gives "pdf". A name with no
                // dot gives lastIndexOf -1 plus 1, which is 0, so the whole name is used.
                extension = extension.substring(extension.lastIndexOf(".") + 1);
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // Returns null for an extension it doesn't know, and the intent then carries no
                // type.
                type = mimeTypeMap.getMimeTypeFromExtension(extension);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".my.package.name.provider", file);
                // Lets the receiving app read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(data, type);
                // startActivity throws when no app can handle the intent; that case only shows a
                // toast.
                try {
                    context.startActivity(intent);

                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // In this mode a long press opens the contextual bar and checks that item, and the
        // listener below then handles each later check.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            int checkedCount = 0;

            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                // The adapter keeps the selection and returns it after each toggle. The checked
                // flag is not read, and the title shows the new size.
                selectedPositions = adapter.toggleSelection(position);
                mode.setTitle("" + selectedPositions.size());
                Log.e("Position", "" + position);
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                // Kept so that finishActionMode can close the mode after a delete or share.
                actionMode = mode;
                // Inflate the menu for the CAB
                checkedCount = 0;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.grid_item_longclick_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // Returning false leaves the inflated menu unchanged.
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                Log.e("Position", "" + item.getTitle());
                switch (item.getItemId()) {
                    case R.id.delete:
                        confirmDelete(context);
                        break;
                    case R.id.share:

                        shareFiles(context);
                        break;
                    case R.id.select_all:
                        // The adapter returns the list with every position, and the title shows
                        // its size.
                        selectedPositions = adapter.selectAll();
                        mode.setTitle("" + selectedPositions.size());
                        break;
                    default:
                        break;
                }
                // Every item id, known or not, is reported as handled.
                return true;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                // Runs whenever the mode closes, whether after delete, share, hiding the page or
                // the user dismissing it.
                if (adapter != null) {
                    adapter.setFiles(files);
                }
            }

        });
    }

    private void shareFiles(Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : getSelectedFiles()) {
            uris.add(FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".my.package.name.provider", file));
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.getShareText());
        shareIntent.setType("*/*");
        context.startActivity(Intent.createChooser(shareIntent, "Share files to.."));
        finishActionMode();
    }

    private void loadFiles() {
        if (adapter == null) progressBar.setVisibility(View.VISIBLE);
        // Passes the documents folder path, with 6 as the second argument; the callback replaces
        // the list and updates the count view.
        MediaFileUtils.loadFilesAsync(context, 6, StoragePaths.documentsFolder.getAbsolutePath(), (isSuccess, list) -> {
            files = list;
            adapter.setFiles(files);
            AppUtils.setViewVisible(adapter.getCount(),countView);
            progressBar.setVisibility(View.GONE);
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_documents, container, false);
        context = getContext();
        setupViews(view, context);
        // A hint that came before the view could not load; the visible page loads now.
        if (getUserVisibleHint()) loadFiles();
        return view;
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility can change before the view is created. context stays null until then, and
        // loadFiles needs both it and progressBar; onCreateView loads if the page is visible.
        if (context == null) return;
        if (isVisibleToUser) {
            loadFiles();
        } else finishActionMode();
    }
}

/*
 * Shows files from the videos folder in a grid, opens a tapped file in the image viewer, and
 * offers a long-press bar to share, delete or select all. A tap counter kept in shared preferences
 * under "Click_ad" controls the interstitial: on the fifth tap the position is held, showAd runs,
 * and the held file opens from openPendingFile once the ad closes or fails, or from showAd at once
 * when there is no ad. Each load replaces files, and grid positions and selected positions are
 * indexes into whichever list is current. setupGrid must run before loadFiles, because the load
 * callback writes to gridAdapter.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.brarifen.AppActivities.ImageViewerActivity;
import com.brarifen.R;

import app.adapters.FileGridAdapter;
import callbacks.AdCompletionListener;
import callbacks.FileListCallback;
import storage.StoragePaths;
import app.util2.AppUtils;
import app.util2.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of files from the videos folder, with a share, delete and select-all bar; an
 * interstitial is loaded and shown only while the purchase status is not "Purchased".
 */
public class MediaGridFragment extends Fragment {

    Context context;
    private FileGridAdapter gridAdapter;
    private ActionMode actionMode;
    private List selectedPositions;
    /**
     * Replaced by the list each load returns, not changed in place, so an index taken before a
     * reload is read against the new list.
     */
    private ArrayList files = new ArrayList<>();
    ProgressBar progressBar;
    TextView emptyText;
    private InterstitialAd interstitialAd;
    /**
     * Set only on the fifth tap and cleared by whichever path opens the held file, so an ad
     * dismissal that is not tied to a tap opens nothing.
     */
    private boolean adPending = false;
    private int pendingPosition = -1;

    /**
     * Binds the spinner, empty label and grid, and builds the adapter over the current files list,
     * which is empty until the first load returns.
     */
    private void setupGrid(View view, final Context context) {

        if (!MediaFileUtils.getPurchaseStatus(context).equals("Purchased")) {

            loadAd();

        }

        progressBar = view.findViewById(R.id.progressBar);
        emptyText = view.findViewById(R.id.empty_text);
        gridAdapter = new FileGridAdapter(context, files, 1);
        GridView gridView = view.findViewById(R.id.grid);

        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                // The count is stored in preferences, so it carries over to new fragment instances
                // and restarts. For example, taps one to four store 1 to 4 and open normally; the
                // fifth stores 5 and takes the ad path below.
                incrementClickCount();

                // on the fifth click an interstitial is shown and the image opens once it is dismissed,
                // or at once when no ad is shown
                if (getClickCount() == 5) {

                    // The tapped position is kept so openPendingFile can open it after the ad is
                    // dismissed; showAd opens it at once when no ad is shown.
                    adPending = true;
                    pendingPosition = position;
                    showAd();
                    // The count goes back to 0 after the ad path, so the ad path runs on every
                    // fifth tap.
                    resetClickCount();
                    return;

                }

                // Each time the viewer reports completion, its message is shown and the folder is
                // read again.
                ImageViewerActivity.open(context, files, position, new AdCompletionListener() {
                    @Override
                    public void onComplete(boolean success, String message) {

                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        loadFiles();

                    }
                });

            }
        });
        // In this mode a long press starts the contextual action mode, and each later check change
        // goes through the listener below.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            int checkedCount = 0;

            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                Log.e("Position", menuItem.getTitle() + "");
                int itemId = menuItem.getItemId();
                // Delete asks for confirmation first, select all replaces the selection, and share
                // sends it at once. True is returned for every item, so the click counts as
                // handled.
                if (itemId != R.id.action_delete) {
                    if (itemId == R.id.action_select_all) {
                        // selectedPositions holds Integer positions into files, not File
                        // objects; getSelectedFiles maps them back.
                        selectedPositions = gridAdapter.selectAll();
                        actionMode.setTitle("" + selectedPositions.size());
                    } else if (itemId == R.id.action_share) {
                        shareFiles(context);

                    }
                } else {
                    confirmDelete(context);
                }
                return true;
            }

            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // The mode is kept so that dialogs, sharing and visibility changes can close it
                // through finishActionMode.
                MediaGridFragment.this.actionMode = actionMode;
                actionMode.getMenuInflater().inflate(R.menu.menu_contextual, menu);
                this.checkedCount = 0;
                return true;
            }

            // The current files list is passed to the adapter again when the bar closes, and
            // selectedPositions is left as it was.
            public void onDestroyActionMode(ActionMode actionMode) {
                if (MediaGridFragment.this.gridAdapter != null) {
                    gridAdapter.setFiles(files);
                }
            }

            // The adapter toggles the position and returns the whole selection. For example,
            // checking positions 2 and then 5 sets the title to "2".
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                selectedPositions = gridAdapter.toggleSelection(position);
                actionMode.setTitle("" + selectedPositions.size());
                Log.e("Position", position + "");

            }

            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false means the menu is not changed after onCreateActionMode inflates
                // it.
                return false;
            }
        });

    }

    /**
     * apply() updates the in-memory preferences at once, so the getClickCount call that follows in
     * onItemClick already sees the new value.
     */
    private void incrementClickCount() {

        int clickCount = getClickCount();

        SharedPreferences preferences = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Value", clickCount+1);
        editor.apply();

    }

    private void resetClickCount() {

        SharedPreferences preferences = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Value", 0);
        editor.apply();

    }

    /**
     * Each selected file becomes a content URI from FileProvider under the package name plus a
     * fixed suffix. getUriForFile throws if that authority or path is not configured. All the URIs
     * go out in one ACTION_SEND_MULTIPLE chooser, and then the bar is closed.
     */
    private void shareFiles(Context context) {

        ArrayList<Uri> uris = new ArrayList<>();

        for (File file : (ArrayList<File>) getSelectedFiles()) {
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

    /**
     * The spinner is shown only while no adapter exists. The callback replaces files, refills the
     * adapter, shows or hides the empty label by the new count, and hides the spinner.
     */
    private void loadFiles() {

        if (gridAdapter == null) progressBar.setVisibility(View.VISIBLE);

        MediaFileUtils.loadFilesAsync(context, 3, StoragePaths.videosFolder.getAbsolutePath(), new FileListCallback() {
            @Override
            public void onFilesLoaded(boolean success, ArrayList list) {

                files = list;
                gridAdapter.setFiles(files);
                AppUtils.setViewVisible(gridAdapter.getCount(),emptyText);

                progressBar.setVisibility(View.GONE);

            }
        });

    }

    /**
     * A fresh ad is requested first so one can be ready for the next fifth tap. The flag is
     * cleared before the open, so a second ad callback for the same ad opens nothing.
     */
    private void openPendingFile() {

        if (adPending) {
            loadAd();
            adPending = false;
            ImageViewerActivity.open(context, files, pendingPosition, new AdCompletionListener() {
                @Override
                public void onComplete(boolean success, String message) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    loadFiles();
                }
            });
        }
    }

    /**
     * The selection is read when DELETE is pressed. finishActionMode runs after the delete
     * request, and it also runs for CANCEL. The list is reloaded only when deleteFiles reports
     * completion.
     */
    private void confirmDelete(final Context context) {

        AppUtils.showDialog(context, "Confirm!",
                "Are you sure to delete selected files?", "DELETE",
                "CANCEL", true, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == DialogInterface.BUTTON_POSITIVE) {

                            AppUtils.deleteFiles(context, getSelectedFiles(), new AdCompletionListener() {
                                @Override
                                public void onComplete(boolean success, String message) {
                                    loadFiles();
                                }
                            });

                        }

                        finishActionMode();
                    }
                });
    }

    private void finishActionMode() {
        if (actionMode != null) actionMode.finish();
    }

    /**
     * Maps each stored Integer back to files by index. For example, selectedPositions [0, 3] gives
     * files.get(0) and files.get(3), in that order.
     */
    private ArrayList getSelectedFiles() {

        ArrayList selectedFiles = new ArrayList();

        for (Integer position : (List<Integer>) selectedPositions) {
            selectedFiles.add(files.get(position));
        }

        return selectedFiles;

    }

    private int getClickCount() {

        SharedPreferences preferences = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE);

        // When no count has been stored yet, the count reads as 0.
        return preferences.getInt("Value", 0);

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View view = layoutInflater.inflate(R.layout.fragment_deleted_images, viewGroup, false);

        // Every helper uses this context, and setUserVisibleHint skips its work while it is still null.
        context = getContext();

        setupGrid(view, context);

        // A hint that came before the view could not load; the visible page loads now.
        if (getUserVisibleHint()) loadFiles();

        return view;

    }

    /**
     * The ad unit id comes from a string resource, and the load is asynchronous. A loaded ad is
     * stored through onInterstitialAdLoaded, which also attaches the full-screen callbacks.
     */
    public void loadAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        // On a failed load the stored ad is cleared, so showAd opens the image without an ad until
        // a later load succeeds.
        InterstitialAd.load(context,
                context.getResources().getString(R.string.interstitial_id),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        onInterstitialAdLoaded(ad);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                        Log.i("ContentValues", loadAdError.getMessage());
                        interstitialAd = null;

                        String error =
                                String.format(
                                        "domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(),
                                        loadAdError.getCode(),
                                        loadAdError.getMessage());

                    }

                    // Both the dismiss and the show-failure callbacks clear the stored ad and then
                    // go through openPendingFile. The held file therefore opens however the ad
                    // ends, and a new ad is requested.
                    public void onInterstitialAdLoaded(InterstitialAd interstitialAd) {

                        MediaGridFragment.this.interstitialAd = interstitialAd;
                        Log.i("ContentValues", "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                MediaGridFragment.this.interstitialAd = null;
                                openPendingFile();
                                Log.d("TAG", "The ad was dismissed.");

                            }

                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                MediaGridFragment.this.interstitialAd = null;
                                // The held image still opens, and a new ad is requested.
                                openPendingFile();
                                Log.d("TAG", "The ad failed to show.");

                            }

                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d("TAG", "The ad was shown.");
                            }
                        });

                    }
                });

    }

    public void showAd() {

        // The purchase status is checked again here, at show time, as well as when the ad was
        // requested in setupGrid.
        if (interstitialAd == null || MediaFileUtils.getPurchaseStatus(context).equals("Purchased")) {
            // No ad is shown, so the tapped image opens at once.
            adPending = false;
            ImageViewerActivity.open(context, files, pendingPosition, new AdCompletionListener() {
                @Override
                public void onComplete(boolean success, String message) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    loadFiles();
                }
            });
            return;
        }

        // The context is cast to Activity because show() needs one. What happens after the ad
        // appears is handled in the FullScreenContentCallback set in loadAd.
        interstitialAd.show((Activity) context);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (context == null) return;

        // Hiding closes the bar and showing reloads files. Before the view exists, context is
        // null and neither runs; onCreateView loads if the page is visible.
        if (!isVisibleToUser) {
            finishActionMode();
        } else {
            loadFiles();
        }
    }
}

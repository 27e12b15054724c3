/*
 * Loads files from the status folder asynchronously, shows them in a grid, and opens a tapped file
 * in the image viewer, reloading the list when the viewer reports completion. Every fifth open,
 * counted in shared preferences, first shows an interstitial ad if one is loaded and the app is
 * not purchased. The clicked position then waits in pendingPosition and opens from the ad's
 * dismiss or failure callback. A long press starts a multi-select action mode whose menu deletes
 * after confirmation, selects all, or shares.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
 * Grid of media files with multi-select delete and share. It shares the "Click_ad" counter with
 * StatusImagesFragment, so opens on either tab count toward the fifth-click ad.
 */
public class VideosFragment extends Fragment {

    /**
     * Set in onCreateActionMode and not cleared in this class; MediaTabsFragment reads it to
     * finish the mode when the tabs are hidden.
     */
    public static ActionMode actionMode;
    /**
     * True only between a fifth click and the moment its item opens; openPendingItem acts only
     * while it is set.
     */
    private boolean adPending = false;
    /**
     * Grid position held back behind the ad; it stays -1 until the first fifth click.
     */
    private int pendingPosition = -1;
    /**
     * Replaced wholesale by each load result; pendingPosition and the positions in selectedItems
     * index into it.
     */
    private ArrayList files = new ArrayList();
    GridView gridView;
    private FileGridAdapter adapter;
    /**
     * Positions returned by the adapter's toggle or select-all; it stays null until the first
     * selection change.
     */
    private List selectedItems;
    Context context;
    ProgressBar progressBar;
    TextView countView;
    private InterstitialAd interstitialAd;

    /**
     * Read-modify-write of the persisted counter, so a stored 4 becomes 5.
     */
    private void incrementClickCount() {
        int clickCount = getClickCount();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Value", clickCount + 1);
        editor.apply();
    }

    private void resetClickCount() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Value", 0);
        editor.apply();
    }

    private void shareFiles(Context context) {
        // Share the selected files
        ArrayList uris = new ArrayList();
        for (File file : (ArrayList<File>) getSelectedFiles()) {
            // Each file becomes a content URI from the FileProvider with this authority; the
            // authority must match a provider declared for the app, or getUriForFile throws.
            uris.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file));
        }
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_TEXT, AppUtils.getShareText());
        intent.setType("*/*");
        context.startActivity(Intent.createChooser(intent, "Share files to.."));
        // Close the action mode
        finishActionMode();

    }

    final void loadFiles() {

        // The spinner shows only before the adapter exists; later reloads keep the current grid
        // visible until the new files arrive.
        if (adapter == null && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The callback ignores the result flag and always swaps in the returned list.
        MediaFileUtils.loadFilesAsync(context, 3, StoragePaths.statusFolder.getAbsolutePath(), new FileListCallback() {
            @Override
            public void onFilesLoaded(boolean result, ArrayList files) {
                VideosFragment.this.files = files;
                updateAdapter(VideosFragment.this.files);
            }
        });
    }

    /**
     * Guarded by adPending so the held position opens at most once per fifth click.
     */
    private void openPendingItem() {

        // Called once the ad is dismissed: opens the file that was clicked
        if (adPending) {
            adPending = false;
            // load the interstitial ad for the next time
            loadInterstitialAd();

            // Opens the saved position in the current list; on completion it only reloads, unlike
            // ShowToastCallback, which also shows a toast.
            ImageViewerActivity.open(context, files, pendingPosition, new AdCompletionListener() {
                @Override
                public void onComplete(boolean result, String message) {
                    loadFiles();
                }
            });
        }
    }

    public void showInterstitialAd() {
        // Show the interstitial ad here
        if (interstitialAd != null && !MediaFileUtils.getPurchaseStatus(context).equals("Purchased")) {
            interstitialAd.show((Activity) context);
        } else {
            // No ad is shown, so the clicked item opens at once.
            adPending = false;
            ImageViewerActivity.open(context, files, pendingPosition, new ShowToastCallback(this, context));
        }
    }

    private void confirmDelete(Context context) {
        AppUtils.showDialog(context, "Confirm!", "Are you sure to delete selected files?", "DELETE", "CANCEL", true, true, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any button but the positive one only closes the selection.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Delete the selected files
                    AppUtils.deleteFiles(context, getSelectedFiles(), new AdCompletionListener() {
                        @Override
                        public void onComplete(boolean isOkay, String message) {
                            loadFiles();
                        }
                    });
                }
                // Runs for both buttons right after deleteFiles returns, so the selection closes
                // without waiting for the reload.
                finishActionMode();
            }
        });
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Maps the selected positions to files in the current list; a position past the end of files
     * throws IndexOutOfBoundsException.
     */
    private ArrayList getSelectedFiles() {
        ArrayList selectedFiles = new ArrayList();
        for (int position : (List<Integer>) selectedItems) {
            selectedFiles.add(files.get(position));
        }
        return selectedFiles;
    }

    /**
     * A missing key reads as 0, so counting starts from zero on a fresh install.
     */
    private int getClickCount() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("Value", 0);
    }

    private void setupViews(View view, Context context) {

        // Ads load only when the status is not "Purchased"; otherwise interstitialAd stays null,
        // and showInterstitialAd opens items directly.
        if (!MediaFileUtils.getPurchaseStatus(context).equals("Purchased")) {
            loadInterstitialAd();
        }
        progressBar = view.findViewById(R.id.progress_bar_main_frag);
        countView = view.findViewById(R.id.file_count_main_frag);

        gridView = view.findViewById(R.id.gridView_main);
        // Started before the adapter exists, so the spinner shows; the adapter below starts with
        // the current list (empty on first creation) and gets the loaded one through
        // updateAdapter.
        loadFiles();

        adapter = new FileGridAdapter(context, files, 3);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener((parent, v, position, id) -> onItemClick(context, parent, v, position, id));

        //Initialize Selection Function
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            int selectionCount = 0;

            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                // The adapter owns the selection state: each change toggles the position and
                // returns the full selected list, whose size becomes the title, so three checked
                // items give "3".
                selectedItems = adapter.toggleSelection(position);
                mode.setTitle("" + selectedItems.size());
                Log.e("Position", "" + position);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                Log.e("Position", "" + item.getTitle());
                switch (item.getItemId()) {
                    case R.id.menu_item_delete:
                        confirmDelete(context);
                        break;
                    case R.id.menu_item_select_all:
                        selectedItems = adapter.selectAll();
                        mode.setTitle("" + selectedItems.size());
                        break;
                    case R.id.menu_item_share:
                        shareFiles(context);
                        break;
                    default:
                        break;
                }
                // Returning true for every item, unknown ones included, marks the click as
                // handled.
                return true;
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                // Stored statically so finishActionMode and MediaTabsFragment can end this mode.
                actionMode = mode;
                MenuInflater menuInflater = mode.getMenuInflater();
                menuInflater.inflate(R.menu.menu_gallery, menu);
                selectionCount = 0;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // False because the menu inflated in onCreateActionMode needs no update.
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                // Hands the current list back to the adapter however the mode closes, whether by
                // delete, share, hide or back.
                updateAdapter(files);
            }
        });
    }

    private void onItemClick(Context context, AdapterView<?> parent, View view, int position, long id) {
        // Open the image viewer here
        incrementClickCount();
        // Compared after the increment. apply() writes to disk later, but the in-memory value
        // reads back at once. On the fifth click the viewer waits for the ad, if one is shown.
        if (getClickCount() == 5) {
            // Example: clicks one to four store 1 to 4 and open directly; the fifth stores 5,
            // holds the position and resets to 0, so the sixth click stores 1 again.
            adPending = true;
            pendingPosition = position;
            showInterstitialAd();
            // The reset runs as soon as showInterstitialAd returns, whether or not an ad was
            // shown.
            resetClickCount();
        } else {
            ImageViewerActivity.open(context, files, position, new ShowToastCallback(this, context));
        }
    }

    private void updateAdapter(ArrayList files) {
        // A load can finish before setupViews creates the adapter; the files stay in the field and
        // are used when the adapter is built.
        if (adapter == null) {
            return;
        }
        adapter.setFiles(files);
        AppUtils.setViewVisible(adapter.getCount(), countView);
        // Reached only when the adapter exists, and setupViews assigns progressBar before creating
        // it, so progressBar is set here.
        progressBar.setVisibility(View.GONE);
    }

    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Each call requests a fresh ad and the result arrives later, so a fifth click before
        // loading ends finds interstitialAd null and opens the item directly.
        InterstitialAd.load(context, context.getResources().getString(R.string.ad_unit_id_interstitial), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("ContentValues", loadAdError.getMessage());
                        // After a failed load no ad is held and none is requested again here, so
                        // later fifth clicks open directly.
                        interstitialAd = null;

                        String error =
                                String.format(
                                        "domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(),
                                        loadAdError.getCode(),
                                        loadAdError.getMessage());
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        // The ad is kept until it is shown; both end callbacks clear it, and
                        // openPendingItem requests the next one.
                        interstitialAd = ad;
                        Log.i("ContentValues", "onAdLoaded");

                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        // Don't forget to set the ad reference to null so you
                                        // don't show the ad a second time.
                                        interstitialAd = null;
                                        // Opens the clicked item after the ad.
                                        openPendingItem();
                                        Log.d("TAG", "The ad was dismissed.");
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        // Don't forget to set the ad reference to null so you
                                        // don't show the ad a second time.
                                        interstitialAd = null;
                                        // The clicked item still opens, and a new ad is loaded.
                                        openPendingItem();
                                        Log.d("TAG", "The ad failed to show.");
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        Log.d("TAG", "The ad was shown.");
                                    }
                                });
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_videos2, container, false);

        // Captured before setupViews, because preferences, ad loading and file loading all read
        // this field.
        context = getContext();
        setupViews(view, context);
        return view;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints can arrive before onCreateView; without a context there are no views or
        // preferences to use, so nothing happens.
        if (context == null) {
            return;
        }

        // Hiding ends any selection; showing reloads the files so the grid reflects changes made
        // elsewhere.
        if (!isVisibleToUser) {
            finishActionMode();
        } else {
            loadFiles();
        }
    }

}

/*
 * Shows the images folder in a grid with the same modal delete, share and select-all actions as
 * the documents grid, and opens a tapped image in ImageViewerActivity. Taps are counted in shared
 * preferences. On every fifth tap the position is held in pendingPosition while an interstitial ad
 * shows, and openPendingImage opens it after the ad is dismissed or fails to show. setupViews
 * loads an ad unless the purchase status is "Purchased". Loads go from loadFiles to onFilesLoaded,
 * which swaps in the new list.
 */
package app.gallery;

import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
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
import storage.StoragePaths;
import app.util2.AppUtils;
import app.util2.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagesFragment extends Fragment {

    Context context;
    private FileGridAdapter adapter;
    private ArrayList<File> files = new ArrayList<>();
    private List selectedItems;
    private TextView countView;
    private ActionMode actionMode;
    ProgressBar progressBar;
    /**
     * Null when no ad is loaded, after a load fails, and once the loaded ad has been dismissed or
     * has failed to show.
     */
    private InterstitialAd interstitialAd;
    /**
     * True from a fifth tap until the held image has opened.
     */
    private boolean showAdPending = false;
    /**
     * The tapped position waiting behind the ad; it stays -1 until the first fifth tap.
     */
    private int pendingPosition = -1;

    /**
     * The loadFiles callback. It replaces the list, hands it to the adapter and hides the spinner.
     * isSuccess is not read.
     */
    private void onFilesLoaded(boolean isSuccess, ArrayList<File> loadedFiles) {
        this.files = loadedFiles;
        adapter.setFiles(files);
        AppUtils.setViewVisible(adapter.getCount(), countView);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Read, add one, write. apply updates the in-memory preferences at once, so getClickCount
     * called right after sees the new value.
     */
    private void incrementClickCount() {
        int clicks = getClickCount();
        clicks++;
        SharedPreferences sharedPreferences = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE);
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Value", clicks);
        editor.apply();
    }

    /**
     * Writing 0 restarts the count toward the next ad.
     */
    private void resetClickCount() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE);
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Value", 0);
        editor.apply();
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


    /**
     * Package-visible so that ToastReloadCallback can trigger a reload. The argument 1 goes with
     * the images folder path.
     */
    final void loadFiles() {
        if (adapter == null) progressBar.setVisibility(View.VISIBLE);
        MediaFileUtils.loadFilesAsync(context, 1, StoragePaths.imagesFolder.getAbsolutePath(),
                this::onFilesLoaded);
    }

    /**
     * Does nothing unless an ad tap is waiting, so a second ad callback cannot open the image
     * twice.
     */
    private void openPendingImage() {
        if (showAdPending) {
            // Starts loading the next ad before the viewer opens.
            loadInterstitialAd();
            showAdPending = false;
            ImageViewerActivity.open(context, files, pendingPosition, this::showToastAndReload);
        }
    }

    /**
     * Either button closes the action mode. Confirming deletes the selected files and reloads when
     * deleteFiles reports back.
     */
    private void confirmDelete(Context context) {
        AppUtils.showDialog(context, "Confirm!", "Are you sure to delete selected files?", "DELETE", "CANCEL", true, true, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppUtils.deleteFiles(context, getSelectedFiles(), (success, message) -> loadFiles());
            }
            finishActionMode();
        });
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    private int getClickCount() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("Value", 0);
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Positions from the adapter are unboxed and looked up in files, so they must come from the
     * current list.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<File> getSelectedFiles() {
        ArrayList<File> selectedFiles = new ArrayList<>();
        for (Object i : selectedItems) {
            selectedFiles.add(files.get((int) i));
        }
        return selectedFiles;
    }


    private void setupViews(View view, Context context) {
        // getPurchaseStatus must not return null, because equals is called on its result.
        if (!MediaFileUtils.getPurchaseStatus(context).equals("Purchased")) {
            loadInterstitialAd();
        }
        progressBar = view.findViewById(R.id.progress_bar);
        countView = view.findViewById(R.id.countTV);
        GridView gridView = view.findViewById(R.id.grid_view);
        gridView.setAdapter(adapter = new FileGridAdapter(context, files, 0));
        gridView.setOnItemClickListener((parent, v, position, id) -> onItemClick(context, parent, v, position, id));

        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                selectedItems = adapter.toggleSelection(position);
                mode.setTitle("" + selectedItems.size());
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.grid_item_longclick_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                switch (item.getItemId()) {
                    case R.id.delete:
                        confirmDelete(context);
                        break;
                    case R.id.share:
                        shareFiles(context);
                        break;
                    case R.id.select_all:
                        selectedItems = adapter.selectAll();
                        mode.setTitle("" + selectedItems.size());
                        break;
                    default:
                        break;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (adapter != null) {
                    adapter.setFiles(files);
                }
            }
        });
    }

    private void showToastAndReload(boolean isSuccess, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        loadFiles();
    }

    /**
     * The count lives in preferences, so it carries over between visits. For example, a stored 4
     * becomes 5, which takes the ad path and resets the count to 0; counts 1 to 4 open the viewer
     * directly.
     */
    private void onItemClick(Context context, AdapterView<?> parent, View view, int position, long id) {
        incrementClickCount();
        int count = getClickCount();
        // Only an exact 5 triggers an ad, and the reset keeps the count cycling from 0.
        if (count == 5) {
            showAdPending = true;
            pendingPosition = position;
            showInterstitialAd();
            resetClickCount();
        } else {
            ImageViewerActivity.open(context, files, position, new ToastReloadCallback(this, context));
        }
    }

    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit id comes from a string resource; when the load fails, the field is cleared
        // so that showInterstitialAd opens the image directly.
        InterstitialAd.load(context, context.getResources().getString(R.string.sfda), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                String error = String.format("domain: %s, code: %d, message: %s",
                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                Log.i("ContentValues", loadAdError.getMessage());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The loaded ad is stored, and its full-screen callback is attached before any
                // show.
                ImagesFragment.this.interstitialAd = interstitialAd;
                Log.i("ContentValues", "onAdLoaded");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        ImagesFragment.this.interstitialAd = null;
                        // After the ad closes, the image held from the fifth tap opens.
                        openPendingImage();
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        ImagesFragment.this.interstitialAd = null;
                        // The tapped image still opens, and a new ad is loaded.
                        openPendingImage();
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


    /**
     * Shows the ad only if one is loaded and the user has not purchased; otherwise the tapped image
     * opens at once. context is cast, so it must be an Activity.
     */
    public void showInterstitialAd() {
        if (interstitialAd != null) {
            if (!MediaFileUtils.getPurchaseStatus(context).equals("Purchased")) {
                interstitialAd.show((Activity) context);
                return;
            }
        }
        // Clearing the flag keeps a later ad callback from opening the same image again.
        showAdPending = false;
        ImageViewerActivity.open(context, files, pendingPosition, this::showToastAndReload);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_images, container, false);
        context = getContext();
        setupViews(view, context);
        // A hint that came before the view could not load; the visible page loads now.
        if (getUserVisibleHint()) loadFiles();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility can change before the view is created, when context and progressBar are still
        // null; onCreateView then loads the files if the page is visible.
        if (context == null) return;
        // Becoming visible reloads from disk, and hiding the page closes any open selection.
        if (isVisibleToUser) {
            loadFiles();
        } else finishActionMode();
    }

}

/*
 * Pages through a list of image files full screen, with delete and share actions. open stores the
 * list and start position in static fields and launches the activity, and onCreate reads them
 * back, so the statics must be set before launch; if they are missing, the activity finishes.
 * Paging keeps the counter and currentPosition in step. Delete removes the file from disk and from
 * the shared list, asks the media scanner to rescan the path and rebuilds the pager. Share sends
 * the current file through a FileProvider content URI.
 */
package com.brarifen.AppActivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.brarifen.AdsHelper.AdsManager;
import com.brarifen.R;

import java.io.File;
import java.util.List;

import app.adapters.MediaPagerAdapter;

import callbacks.AdCompletionListener;

public class ImageViewerActivity extends androidx.appcompat.app.AppCompatActivity {

    private ViewPager viewPager;
    /**
     * Holds the caller's list itself, not a copy, so deletions here also shrink the caller's list.
     * Delete and share cast its elements to File.
     */
    public static List imagePaths;
    /**
     * Index of the page on screen; the delete and share handlers read it when they run.
     */
    public static int currentPosition;
    MediaPagerAdapter imageAdapter;
    TextView counterText;
    int fileDeleted = 0;
    public static RelativeLayout deleteButton;
    public static RelativeLayout shareButton;
    public static RelativeLayout backButton;
    public static RelativeLayout hintLayout;
    public static RelativeLayout toolbarLayout;

    /**
     * Only records the list and position and starts the activity. A null context starts nothing,
     * and any exception from startActivity is swallowed.
     */
    public static void open(Context context, List filePaths, int position, AdCompletionListener listener) {

        imagePaths = filePaths;
        currentPosition = position;

        if (context != null) {
            try {
                Intent intent = new Intent(context, ImageViewerActivity.class);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    public void setupStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.statusbar_color));

    }

    private static void onNoopClick(View v) {
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStatusBar();
        setContentView(R.layout.activity_imageviewer);
        viewPager = findViewById(R.id.imageViewPager);
        counterText = findViewById(R.id.counterText);
        deleteButton = findViewById(R.id.deleteButton);
        shareButton = findViewById(R.id.shareButton);
        backButton = findViewById(R.id.backButton);
        hintLayout = findViewById(R.id.hintLayout);
        toolbarLayout = findViewById(R.id.toolbarLayout);
        AdsManager.getInstance().loadAdMobBanner(ImageViewerActivity.this);


        // The hint overlay hides itself 1.5 seconds after the screen is created.
        new Handler(getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                hintLayout.setVisibility(View.INVISIBLE);
            }
        }, 1500);


        // A listener makes the toolbar clickable, so taps on it are consumed and do nothing.
        toolbarLayout.setOnClickListener((v) -> onNoopClick(v));


        backButton.setOnClickListener((v) -> onBackClick(v));
        // Recreated after the process died, the list is gone and there is nothing to show.
        if (imagePaths == null) {
            finish();
            return;
        }
        // The counter is 1-based: position 0 of 5 files shows 1/5.
        counterText.setText((currentPosition + 1) + "/" + imagePaths.size());
        if (imagePaths != null) {
            imageAdapter = new MediaPagerAdapter(ImageViewerActivity.this, imagePaths);
            viewPager.setAdapter(imageAdapter);
        }
        viewPager.setCurrentItem(currentPosition);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                counterText.setText((position + 1) + "/" + imagePaths.size());
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(ImageViewerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)

                        .setMessage("Delete?")

                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {

                                    fileDeleted = 1;

                                } catch (Exception e) {
                                }

                                // Captured before the list shrinks; after removal this index
                                // points at the file that followed the deleted one.
                                int imgPos = currentPosition;

                                File file = (File) imagePaths.get(currentPosition);

                                // If the file is already gone or cannot be deleted, nothing
                                // changes, including the list.
                                if (file.exists()) {


                                    // A failed delete returns before the list is touched, so the
                                    // pager and the file list stay in step.
                                    if (!file.delete()) return;
                                    imagePaths.remove(currentPosition);
                                    imageAdapter.notifyDataSetChanged();
                                    // The media scanner is asked to rescan the deleted path so
                                    // media indexes drop it. The broadcast goes out in two
                                    // equivalent forms.
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    intent.setData(Uri.fromFile(file));
                                    sendBroadcast(intent);
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                                    // If the deleted file was the last one, the saved index equals
                                    // the new size and the viewer closes: deleting index 2 of 3
                                    // leaves a size of 2. Deleting the only file also closes it,
                                    // since 0 equals 0. Otherwise the pager is rebuilt at the same
                                    // index, so deleting index 0 of 3 shows the next file as 1/2.
                                    if (imgPos == imagePaths.size()) {
                                        onBackPressed();
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);


                                    } else {


                                        // A fresh adapter makes the pager build its pages again
                                        // from the shortened list.
                                        imageAdapter = new MediaPagerAdapter(ImageViewerActivity.this, imagePaths);
                                        viewPager.setAdapter(imageAdapter);
                                        viewPager.setCurrentItem(imgPos);
                                        counterText.setText((imgPos + 1) + "/" + imagePaths.size());
                                    }
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });


        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AsyncTask<Void, Void, Void>() {

                    // Runs on the AsyncTask worker thread and reads currentPosition at that time.
                    protected Void shareImage(Void... params) {

                        File file = (File) imagePaths.get(currentPosition);


                        // The authority must match a FileProvider registered for this app, and the
                        // file must lie in a path that provider is configured to share.
                        Uri contentUri = FileProvider.getUriForFile(ImageViewerActivity.this, getApplicationContext().getPackageName() + ".my.package.name.provider", file);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        // Lets the app picked in the chooser read the content URI without storage
                        // permission.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {

                            startActivity(Intent.createChooser(shareIntent, "Share File"));


                        } catch (Exception e) {

                        }
                        return null;
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        return shareImage(voids);
                    }

                }.execute();
            }
        });
    }
}

/*
 * Plays local video files from a playlist held in static fields. startWithPlaylist stores the list
 * and starting index, then launches the activity. onCreate plays the item at currentIndex, and the
 * static playNext and playPrevious step through the same list with the player kept in the static
 * videoPlayer field. A rotate button flips between portrait and landscape, and the player is
 * paused whenever the activity pauses.
 */
package com.brarifen.AppActivities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.brarifen.R;
import com.brarifen.VideoPlayer.BetterVideoPlayer;

import java.io.File;
import java.util.List;

public class VideoPlayerActivity extends AppCompatActivity {
    public static BetterVideoPlayer videoPlayer;
    /**
     * Elements are cast to File wherever they are read, so any other element type throws
     * ClassCastException.
     */
    public static List videoFiles;
    public static int currentIndex;
    File currentFile;

    ImageView rotateButton;

    /**
     * The fields are set even when context is null, in which case nothing starts. Any exception
     * from startActivity is caught and dropped.
     */
    public static void startWithPlaylist(Context context, List videos, int startIndex) {
        VideoPlayerActivity.videoFiles = videos;
        VideoPlayerActivity.currentIndex = startIndex;
        try {
            if (context != null) {
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops at the last index. It plays the first item from the advanced index on that ends in
     * "mp4", matched case-sensitively with no dot required. With [a.mp4, b.jpg, c.mp4] at index 0,
     * the call moves to 2 and plays c.mp4.
     */
    public static void playNext() {
        // At the last index nothing changes. For a list of 3 at index 2, 3 == 2 + 1 returns at
        // once.
        if (videoFiles.size() == (currentIndex + 1)) {
            return;
        }
        currentIndex += 1;
        // After the increment the index is at least 1, so the lower bound holds for any
        // non-negative start.
        if (currentIndex < videoFiles.size() && currentIndex > 0) {
            for (int i = currentIndex; i < videoFiles.size(); i++) {
                File file = (File) videoFiles.get(i);
                String name = file.getName();
                if (name.endsWith("mp4")) {
                    videoPlayer.reset();
                    videoPlayer.setSource(Uri.fromFile(file));
                    BetterVideoPlayer.titleView.setText(file.getName());
                    currentIndex = i;
                    return;
                }
            }
        }
    }

    /**
     * Mirror of playNext: stops at index 0, and plays the first item from the lowered index down
     * that ends in "mp4".
     */
    public static void playPrevious() {
        // At the first item nothing changes.
        if (currentIndex == 0) {
            return;
        }
        currentIndex--;
        if (currentIndex < (videoFiles.size()) && currentIndex >= 0) {
            // Scans downward from the lowered index. With [a.mp4, b.jpg, c.mp4] at index 2, the
            // index drops to 1, b.jpg is skipped, and a.mp4 plays at index 0.
            for (int i = currentIndex; i >= 0; i--) {
                File file = (File) videoFiles.get(i);
                String name = file.getName();
                if (name.endsWith("mp4")) {
                    videoPlayer.reset();
                    videoPlayer.setSource(Uri.fromFile(file));
                    BetterVideoPlayer.titleView.setText(file.getName());
                    currentIndex = i;
                    return;
                }
            }
        }
    }

    /**
     * Sent without a target package, so any receiver registered for this action gets it, once per
     * rotate tap.
     */
    private void sendUserActionBroadcast() {
        Log.e("BC_", "SENT");
        Intent intent = new Intent("the.hexcoders.whatsdelete.USER_ACTION_Player");
        VideoPlayerActivity.this.sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // FEATURE_NO_TITLE must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_video_player);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Kept in a static field so the static playNext and playPrevious can reach the player.
        VideoPlayerActivity.videoPlayer = findViewById(R.id.video_player);
        rotateButton = findViewById(R.id.screen_rotate);

        // Recreated after the process died, the playlist is gone and there is nothing to play.
        if (videoFiles == null) {
            finish();
            return;
        }
        // currentIndex must lie inside the list. This first item plays even if its name does not
        // end in mp4, since only playNext and playPrevious filter by name.
        currentFile = (File) videoFiles.get(currentIndex);

        videoPlayer.setAutoPlay(true);
        videoPlayer.setSource(Uri.fromFile(currentFile));
        BetterVideoPlayer.titleView.setText(currentFile.getName());

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendUserActionBroadcast();

                // Portrait goes to landscape. Any other orientation goes to portrait, and the
                // requested value then holds until the next tap.
                if (VideoPlayerActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });

        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.attachWindow(getWindow());
    }

    @Override
    public void onPause() {
        // Playback stops whenever the activity leaves the foreground.
        videoPlayer.pause();
        super.onPause();
    }

}

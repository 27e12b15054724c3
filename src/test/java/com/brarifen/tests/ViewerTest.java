/*
 * Tests the file viewer and the video player on files in StoragePaths.statusFolder. Each screen is
 * started through its own static helper, and the intent that helper starts is given to
 * Robolectric.buildActivity to create the activity. The tests then reach the UI through static
 * fields on the activity classes (share and delete buttons, the player, its title, the playlist
 * and index), so they act on the most recently created instance. Before each test, the external
 * storage directory is set to the parent of StoragePaths.rootFolder so the app's storage paths and
 * the emulated storage agree.
 */
package com.brarifen.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brarifen.AppActivities.ImageViewerActivity;
import com.brarifen.AppActivities.VideoPlayerActivity;
import com.brarifen.R;
import com.brarifen.VideoPlayer.BetterVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storage.StoragePaths;

/** J13: the viewer pages through files, deletes and shares one; the player plays an mp4. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void sameStorage() {
        ShadowEnvironment.setExternalStorageDirectory(StoragePaths.rootFolder.getParentFile().toPath());
    }

    @Test
    public void viewerSwipesDeletesSharesAndOpensVideo() throws Exception {
        // files[i] are indexed in the order of the names given; the steps below rely on that, with
        // b.jpg at 1 and c.mp4 at 2.
        File[] files = GalleryTest.make(StoragePaths.statusFolder, "a.jpg", "b.jpg", "c.mp4");
        // A growable copy, because the viewer removes deleted files from the caller's list; a list
        // from Arrays.asList would throw on removal.
        List<File> shown = new ArrayList<>(Arrays.asList(files));
        ImageViewerActivity.open(app, shown, 0, null);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TextView counter = viewer.findViewById(R.id.counterText);
        ViewPager pager = viewer.findViewById(R.id.imageViewPager);
        // The counter is the 1-based position over the total: 1/3 at index 0, 2/3 after moving to
        // index 1.
        assertEquals("1/3", counter.getText().toString());
        pager.setCurrentItem(1);
        assertEquals("2/3", counter.getText().toString());

        ImageViewerActivity.shareButton.performClick();
        // The share intent starts asynchronously, so the test polls until one appears.
        GalleryTest.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file goes out as a content URI under the app's file provider authority, not
        // as a file URI.
        assertEquals("com.brarifen.my.package.name.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/b.jpg"));

        ImageViewerActivity.deleteButton.performClick();
        // The delete happens only after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(files[1].exists());
        // The next file takes the place of the deleted one, in the caller's list too.
        assertEquals("2/2", counter.getText().toString());
        assertEquals(Arrays.asList(files[0], files[2]), shown);
        // The pager keeps several page views; only the page of c.mp4 shows a visible play button,
        // so that view is the one found.
        View play = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i).findViewById(R.id.video_play);
            if (v.getVisibility() == View.VISIBLE) play = v;
        }
        play.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The player receives the viewer's list with currentIndex on c.mp4.
        assertEquals(files[2], VideoPlayerActivity.videoFiles.get(VideoPlayerActivity.currentIndex));

        // Deleting the last file closes the viewer.
        ImageViewerActivity.deleteButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This deletes c.mp4, the file shown after the earlier delete.
        assertFalse(files[2].exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void playerPlaysRotatesAndPauses() throws Exception {
        File[] files = GalleryTest.make(StoragePaths.statusFolder, "a.jpg", "clip.mp4");
        File video = files[1];
        // Gives the clip a 5000 ms duration and a 100 ms preparation delay in the shadow media
        // player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(video)),
                new ShadowMediaPlayer.MediaInfo(5_000, 100));
        // Index 1 is clip.mp4.
        VideoPlayerActivity.startWithPlaylist(app, Arrays.asList(files), 1);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        VideoPlayerActivity player = controller.get();
        // Not playing yet: the 100 ms preparation delay has not passed.
        assertFalse(VideoPlayerActivity.videoPlayer.isPlaying());
        // 200 ms of fake time passes the preparation delay, and playback starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertTrue(VideoPlayerActivity.videoPlayer.isPlaying());
        assertEquals("clip.mp4", BetterVideoPlayer.titleView.getText().toString());

        View rotate = player.findViewById(R.id.screen_rotate);
        rotate.performClick();
        // The first tap in portrait asks for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        // Switching the resource qualifiers to landscape before the configuration change makes the
        // second tap ask for portrait.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        rotate.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());

        controller.pause();
        // Pausing the activity stops playback.
        assertFalse(VideoPlayerActivity.videoPlayer.isPlaying());
    }

    /** Recreated after the process died, the viewer and the player have no list: they close. */
    @Test
    public void viewerAndPlayerWithoutListClose() {
        // Clearing the static lists imitates a process restart, after which the lists are gone.
        ImageViewerActivity.imagePaths = null;
        VideoPlayerActivity.videoFiles = null;
        // setup with a Bundle passes saved state, as Android does when recreating an activity;
        // both screens finish at once.
        assertTrue(Robolectric.buildActivity(ImageViewerActivity.class).setup(new Bundle()).get().isFinishing());
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class).setup(new Bundle()).get().isFinishing());
    }
}

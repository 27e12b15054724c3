/*
 * Tests the media grid pages by hosting each fragment alone in a minimal FragmentActivity and
 * driving its GridView. make writes named files into a page's folder with falling timestamps, and
 * waitUntil runs the main looper until the listing arrives. page performs the shared share, delete
 * and open sequence and returns the intent that the final tap started. Host keeps whatever action
 * mode a page starts, so the tests can invoke its menu items directly. Shared and opened files are
 * expected as content URIs under StoragePaths' folders, so the external storage root is reset to
 * match before each test.
 */
package com.brarifen.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.brarifen.AppActivities.ImageViewerActivity;
import com.brarifen.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.gallery.DocumentsFragment;
import app.gallery.ImagesFragment;
import app.gallery.MediaGridFragment;
import app.gallery.MediaTabsFragment;
import app.gallery.StatusImagesFragment;
import app.gallery.VideosFragment;
import storage.StoragePaths;

/** J11: the grid pages list their folder, select, share, delete and open a file. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** Keeps the contextual action mode the pages start. */
    public static class Host extends FragmentActivity {
        /**
         * Set whenever a page starts a contextual mode; it only holds the latest mode and is never
         * cleared when a mode ends.
         */
        ActionMode mode;
        @Override public void onActionModeStarted(ActionMode m) { mode = m; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private GridView grid;

    @Before
    public void sameStorage() {
        // StoragePaths kept the first test's folder; the provider must see the same root.
        ShadowEnvironment.setExternalStorageDirectory(StoragePaths.rootFolder.getParentFile().toPath());
    }

    static File[] make(File dir, String... names) throws Exception {
        // The folder is deleted first so that files left by an earlier test or page don't inflate
        // the grid count.
        FileUtils.deleteQuietly(dir);
        File[] files = new File[names.length];
        // Index order fixes the display order: file i is stamped i minutes before file 0, so
        // names[0] sorts first and names[1] moves up once it is deleted.
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(dir, names[i]);
            FileUtils.writeStringToFile(files[i], "data" + i, "UTF-8");
            files[i].setLastModified(1_600_000_000_000L - i * 60_000L); // listed newest first
        }
        return files;
    }

    static void waitUntil(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of running queued main-thread work and sleeping 10 ms, about five
        // seconds in all, give background listings time to post their results. The loop stops
        // early once the condition holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks again after the loop so that a timeout fails the test rather than returning
        // silently.
        assertTrue(done.getAsBoolean());
    }

    private View tile(int i) {
        // Binds a fresh view for position i from the adapter instead of reading the grid's child,
        // so no layout pass is needed.
        return grid.getAdapter().getView(i, null, grid);
    }

    /**
     * Shows the page as the pager does, waits for the listing, shares and then deletes the first
     * file through the action mode, and taps the new first file; returns the started intent.
     */
    private Intent page(Fragment page, File dir, int gridId, int share, int delete, boolean badge,
                        String... names) throws Exception {
        File[] files = make(dir, names);
        host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow attaches the page synchronously, so getView is available on the next lines.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The hint is sent after the view exists here; fifthTapOpensWithNoAd covers the hint
        // arriving before it.
        page.setUserVisibleHint(true);
        grid = page.getView().findViewById(gridId);
        waitUntil(() -> grid.getAdapter().getCount() == names.length);
        // badge says whether the page marks its tiles with the deleted icon; the status and
        // video-status pages pass false.
        assertEquals(badge ? View.VISIBLE : View.GONE, tile(0).findViewById(R.id.deleted_icon).getVisibility());

        // Checking a tile starts the page's action mode, which Host captures, so the share item
        // can be invoked on it.
        grid.setItemChecked(0, true);
        host.mode.getMenu().performIdentifierAction(share, 0);
        // Share starts a chooser that wraps an ACTION_SEND_MULTIPLE intent even for one file. Its
        // first stream URI must name the provider authority and end with the folder and file name.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        Uri uri = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("com.brarifen.my.package.name.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(dir.getName() + "/" + names[0]));

        // The first tile is checked again so that the delete acts on the same file that was
        // shared.
        grid.setItemChecked(0, true);
        host.mode.getMenu().performIdentifierAction(delete, 0);
        // Delete asks for confirmation first. After the positive button only the first file is
        // gone, from both disk and the grid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> grid.getAdapter().getCount() == names.length - 1);
        assertFalse(files[0].exists());
        assertTrue(files[1].exists());

        // After the delete, tile 0 is names[1], so the page should open on the second name.
        grid.performItemClick(tile(0), 0, 0);
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertViewerOpened(Intent started, String name) {
        assertEquals(ImageViewerActivity.class.getName(), started.getComponent().getClassName());
        // The viewer's file is read from the static imagePaths list at currentPosition, which the
        // page fills before starting it.
        assertEquals(name, ((File) ImageViewerActivity.imagePaths.get(ImageViewerActivity.currentPosition)).getName());
    }

    @Test
    public void imagesPage() throws Exception {
        Intent started = page(new ImagesFragment(), StoragePaths.imagesFolder, R.id.grid_view,
                R.id.share, R.id.delete, true, "a.jpg", "b.jpg");
        assertViewerOpened(started, "b.jpg");
    }

    @Test
    public void statusPages() throws Exception {
        Intent started = page(new StatusImagesFragment(), StoragePaths.statusFolder, R.id.gridView_main,
                R.id.menu_item_share, R.id.menu_item_delete, false, "s.jpg", "t.mp4", "u.jpg");
        // Once s.jpg is deleted, tile 0 is t.mp4 and tile 1 is u.jpg, which the isVideo checks
        // below rely on.
        assertViewerOpened(started, "t.mp4");
        // Only a name with ".mp4" gets the video mark.
        assertEquals(View.VISIBLE, tile(0).findViewById(R.id.isVideo).getVisibility());
        assertEquals(View.GONE, tile(1).findViewById(R.id.isVideo).getVisibility());

        // The video page reads the same status folder, which make clears first, so only v.mp4 and
        // w.mp4 are listed.
        started = page(new VideosFragment(), StoragePaths.statusFolder, R.id.gridView_main,
                R.id.menu_item_share, R.id.menu_item_delete, false, "v.mp4", "w.mp4");
        assertViewerOpened(started, "w.mp4");
    }

    @Test
    public void videoPage() throws Exception {
        Intent started = page(new MediaGridFragment(), StoragePaths.videosFolder, R.id.grid,
                R.id.action_share, R.id.action_delete, true, "c.mp4", "d.mp4");
        assertViewerOpened(started, "d.mp4");
        assertEquals(View.VISIBLE, tile(0).findViewById(R.id.isVideo).getVisibility());
    }

    @Test
    public void documentsPage() throws Exception {
        Intent view = page(new DocumentsFragment(), StoragePaths.documentsFolder, R.id.grid_view,
                R.id.share, R.id.delete, true, "a.zip", "report.pdf");
        // Once a.zip is deleted, report.pdf is tile 0 and is labelled by its type.
        assertEquals("PDF File", ((TextView) tile(0).findViewById(R.id.type_text)).getText().toString());
        View row = tile(0);
        assertEquals(View.GONE, row.findViewById(R.id.selected_image).getVisibility());
        // The row is measured at an exact 1080 px width with an unspecified height and then laid
        // out, to show that the title gets a non-zero width.
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        row.layout(0, 0, 1080, row.getMeasuredHeight());
        assertTrue(row.findViewById(R.id.title).getWidth() > 0);
        // Tapping a document starts a view intent typed by its extension instead of opening the
        // image viewer.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.brarifen.my.package.name.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/report.pdf"));
    }

    @Test
    public void fifthTapOpensWithNoAd() throws Exception {
        Fragment[] pages = {new ImagesFragment(), new StatusImagesFragment(), new VideosFragment(), new MediaGridFragment()};
        File[] dirs = {StoragePaths.imagesFolder, StoragePaths.statusFolder, StoragePaths.statusFolder, StoragePaths.videosFolder};
        int[] grids = {R.id.grid_view, R.id.gridView_main, R.id.gridView_main, R.id.grid};
        for (int i = 0; i < pages.length; i++) {
            // Each round lists a single a.mp4, so both taps open the same tile.
            make(dirs[i], "a.mp4");
            // Starting the click counter at 3 makes the second tap below the fifth, which ends
            // with the counter back at 0.
            app.getSharedPreferences("Click_ad", 0).edit().putInt("Value", 3).commit();
            host = Robolectric.buildActivity(Host.class).setup().get();
            pages[i].setUserVisibleHint(true); // the pager's hint comes before the view exists
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pages[i]).commitNow();
            grid = pages[i].getView().findViewById(grids[i]);
            waitUntil(() -> grid.getAdapter().getCount() == 1);

            grid.performItemClick(tile(0), 0, 0);
            assertNotNull(shadowOf(app).getNextStartedActivity());
            // The fifth tap would show the ad; none is loaded here, so the viewer opens at once,
            // and the count restarts.
            grid.performItemClick(tile(0), 0, 0);
            assertViewerOpened(shadowOf(app).getNextStartedActivity(), "a.mp4");
            assertEquals(0, app.getSharedPreferences("Click_ad", 0).getInt("Value", -1));
        }
    }

    @Test
    public void statusTabsAfterTheirPageIsMadeAgain() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        TabLayout tabs = new TabLayout(host);
        for (int i = 0; i < 2; i++) {
            // Both instances are given the same TabLayout, so the removed first page must stop
            // acting on it.
            Fragment page = MediaTabsFragment.newInstance(tabs);
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
            if (i == 0) host.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        }
        tabs.getTabAt(1).select(); // only the live page restyles the tabs
        TextView text = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_text);
        // The selected tab's custom text takes the selected colour from the remaining page.
        assertEquals(host.getColor(R.color.tabTextColorSelected), text.getCurrentTextColor());
    }
}

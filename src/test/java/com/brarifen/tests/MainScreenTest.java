/*
 * Checks the main screen, the chat screen and the help screen under Robolectric: tabs and sub-tab
 * bars, drawer actions, the interstitial schedule, the back and exit flow, and broadcast cleanup.
 * start() builds MainActivity, runs the looper and empties the queue of started activities. After
 * that, each next() call returns, in order, only intents caused by the test's own clicks. Several
 * checks go through the static MainActivity.viewPager, which the tests expect to be the pager of
 * the screen just built. Results come from shadows (started intents, the latest dialog) and from a
 * private AdsManager field read by reflection.
 */
package com.brarifen.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.brarifen.AdsHelper.AdsManager;
import com.brarifen.AppActivities.AppListActivity;
import com.brarifen.AppActivities.ChatActivity;
import com.brarifen.AppActivities.HelpActivity;
import com.brarifen.AppActivities.SettingActivity;
import com.brarifen.AppActivities.StartupScreenActivity;
import com.brarifen.MainActivity;
import com.brarifen.R;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import app.gallery.DeletedChatsFragment;
import app.gallery.TextFragment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The interstitial test turns test fill on, and this static setting would otherwise carry
        // into later tests.
        MobileAds.setTestFill(false);
    }

    private static void idle() {
        // Advances the main looper's clock by two seconds and runs everything that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return a;
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    // J14: pages, tab views and styles, sub-tab bars, the first-run dialog
    @Test
    public void mainScreenTabsAndFirstRunDialog() {
        MainActivity a = start();
        ViewPager pager = a.findViewById(R.id.view_pager);
        TabLayout tabs = a.findViewById(R.id.tabs);
        // The pager, the tab strip and the app.gallery fragments must each number seven; fragments
        // from other packages are filtered out of the count.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(7, tabs.getTabCount());
        // The seven pages (Glide may add its own fragment when a page has pictures to show).
        assertEquals(7, a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getClass().getName().startsWith("app.gallery.")).count());
        // Each tab uses a custom view holding a text field with id text, which color() reads.
        for (int i = 0; i < 7; i++) assertNotNull(tabs.getTabAt(i).getCustomView().findViewById(R.id.text));
        // The first start shows the help dialog; it is kept to compare against after the second
        // start.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How it Works?", String.valueOf(shadowOf(info).getTitle()));

        tabs.getTabAt(1).select();
        idle();
        assertEquals(1, pager.getCurrentItem());
        // The selected tab's label uses text_color and the others use caption_color.
        assertEquals(a.getColor(R.color.text_color), color(tabs, 1));
        assertEquals(a.getColor(R.color.caption_color), color(tabs, 0));
        // Page 1 shows tabs3 and hides tabs2, page 0 does the reverse, and page 4 shows neither.
        assertEquals(View.GONE, a.findViewById(R.id.tabs2).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabs3).getVisibility());
        tabs.getTabAt(0).select();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabs2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tabs3).getVisibility());
        tabs.getTabAt(4).select();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.tabs2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tabs3).getVisibility());

        // second start: Check_Info/Count is 1, no dialog
        start();
        // assertSame passes only if no new alert dialog appeared during the second start.
        assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static int color(TabLayout tabs, int i) {
        return ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.text)).getCurrentTextColor();
    }

    // J14: each drawer item, the header and the settings button
    @Test
    public void drawerItemsOpenPagesActivitiesAndLinks() {
        MainActivity a = start();
        Menu m = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        int[] pages = {R.id.side_chat, R.id.side_status, R.id.side_image, R.id.side_video,
                R.id.side_voice, R.id.side_audio, R.id.side_doc};
        // Counts down from page 6 to 0 so every click moves the pager away from its current page,
        // which starts at 0; a click that did nothing would then fail the assertion.
        for (int i = 6; i >= 0; i--) {
            // Menu item 0's action view holds the seven page buttons.
            m.getItem(0).getActionView().findViewById(pages[i]).performClick();
            assertEquals(i, MainActivity.viewPager.getCurrentItem());
        }
        a.findViewById(R.id.settings_image).performClick();
        assertEquals(SettingActivity.class.getName(), nextClass());
        // side_share, side_privacy and side_website appear in both item 1's and item 3's action
        // views and do different things, so every lookup is scoped to one item's view.
        View quick = m.getItem(1).getActionView();
        quick.findViewById(R.id.side_share).performClick();
        assertEquals(AppListActivity.class.getName(), nextClass());
        quick.findViewById(R.id.side_privacy).performClick();
        assertLink("https://www.youtube.com/watch?v=ZJaq1FjZaMM&feature=youtu.be");
        m.getItem(2).getActionView().findViewById(R.id.side_app_1).performClick();
        assertLink("https://play.google.com/store/apps/details?id=com.miracastandroidtv.smartcast");
        m.getItem(2).getActionView().findViewById(R.id.side_app_2).performClick();
        assertLink("https://play.google.com/store/apps/details?id=the.gapps.touchdisable.touchlock");
        View more = m.getItem(3).getActionView();
        more.findViewById(R.id.side_website).performClick();
        assertLink("http://developer.example/");
        more.findViewById(R.id.side_rateus).performClick();
        assertLink("https://play.google.com/store/apps/details?id=alk.apps.wdelete.whatsdelete.pro");
        more.findViewById(R.id.side_privacy).performClick();
        assertLink("https://developer.example/privacy_policies/WhatsDelete.html");
        more.findViewById(R.id.side_share).performClick();
        // Sharing the app wraps an ACTION_SEND text intent in a chooser, read back through
        // EXTRA_INTENT.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));

        quick.findViewById(R.id.side_website).performClick();
        // The website button in item 1 opens the startup screen with From_Main_Activity 999 and
        // finishes the main screen.
        Intent startup = next();
        assertEquals(StartupScreenActivity.class.getName(), startup.getComponent().getClassName());
        assertEquals(999, startup.getIntExtra("From_Main_Activity", 0));
        assertTrue(a.isFinishing());
    }

    /**
     * Class name of the next started activity; throws a NullPointerException when nothing was
     * started.
     */
    private String nextClass() {
        return next().getComponent().getClassName();
    }

    /**
     * The next started intent must be an ACTION_VIEW whose data string equals the given text
     * exactly.
     */
    private void assertLink(String url) {
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    // J14: the interstitial on the second switch and then every ninth
    @Test
    public void interstitialOnSecondThenEveryNinthSwitch() throws Exception {
        MobileAds.setTestFill(true);
        MainActivity a = start();
        // interstitialAd is private, so reflection reads it. The test counts a change of the
        // object reference as an ad having been shown and replaced.
        Field f = AdsManager.class.getDeclaredField("interstitialAd");
        f.setAccessible(true);
        StringBuilder shown = new StringBuilder();
        for (int s = 1; s <= 11; s++) {
            Object before = f.get(AdsManager.getInstance());
            // Alternates between pages 2 and 3 so every iteration is a real switch: s = 1 moves 0
            // to 2, s = 2 moves 2 to 3, s = 3 moves back to 2, and so on.
            MainActivity.viewPager.setCurrentItem(s % 2 == 1 ? 2 : 3);
            idle();
            Object after = f.get(AdsManager.getInstance());
            // An ad object must be present after every switch.
            assertNotNull(after);
            if (after != before) shown.append(s).append(' ');
        }
        // An ad shows on switch 2 and then nine switches later on 11; switches 3 to 10 keep the
        // same object.
        assertEquals("2 11 ", shown.toString());
    }

    // J14: back goes to page 0, then the exit dialog rates, cancels or exits
    @Test
    public void backThenExitDialogButtons() {
        MainActivity a = start();
        MainActivity.viewPager.setCurrentItem(3);
        idle();
        // Back from a page other than 0 only returns to page 0 and starts nothing.
        a.onBackPressed();
        idle();
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertNull(next());

        a.onBackPressed();
        // The same dialog object is shown again on each later back, so its buttons are reached
        // through exit every time.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof app.util2.ExitDialog);
        assertTrue(exit.isShowing());
        // Rate opens a store link and dismisses the dialog.
        exit.findViewById(R.id.btnRate).performClick();
        assertLink("http://play.google.com/store/apps/details?id=com.brarifen");
        idle();
        assertFalse(exit.isShowing());

        a.onBackPressed();
        exit.findViewById(R.id.btnCancel).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        // Only the Exit button finishes the activity.
        exit.findViewById(R.id.btnExit).performClick();
        assertTrue(a.isFinishing());
    }

    // J19: ChatActivity pages and menu; HelpActivity layout
    @Test
    public void chatTabsMenuAndHelp() {
        ChatActivity c = Robolectric.buildActivity(ChatActivity.class).setup().get();
        idle();
        ViewPager pager = c.findViewById(R.id.viewpager_main);
        assertEquals(2, ((TabLayout) c.findViewById(R.id.tabs_main)).getTabCount());
        assertEquals("Others", String.valueOf(pager.getAdapter().getPageTitle(1)));
        boolean text = false, deleted = false;
        // The fragments must include both a TextFragment and a DeletedChatsFragment, in any order.
        for (Object fr : c.getSupportFragmentManager().getFragments()) {
            text |= fr instanceof TextFragment;
            deleted |= fr instanceof DeletedChatsFragment;
        }
        assertTrue(text && deleted);

        // onCreateOptionsMenu does not call super, so ShadowActivity keeps no menu: build it here
        Menu menu = new org.robolectric.fakes.RoboMenu(c);
        assertTrue(c.onCreateOptionsMenu(menu));
        assertEquals(2, menu.size());
        // setting opens SettingActivity; unlock opens the startup screen with From_Main_Activity
        // 1000, not the drawer's 999, and finishes the chat screen.
        c.onOptionsItemSelected(menu.findItem(R.id.setting));
        assertEquals(SettingActivity.class.getName(), nextClass());
        c.onOptionsItemSelected(menu.findItem(R.id.unlock));
        Intent startup = next();
        assertEquals(StartupScreenActivity.class.getName(), startup.getComponent().getClassName());
        assertEquals(1000, startup.getIntExtra("From_Main_Activity", 0));
        assertTrue(c.isFinishing());

        HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The help layout's first child is its title text.
        ViewGroup root = (ViewGroup) ((ViewGroup) h.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("How it Works?", ((TextView) root.getChildAt(0)).getText().toString());
    }

    // J14: a destroyed main screen no longer listens for the purchase-check broadcast
    @Test
    public void destroyedMainScreenStopsListening() {
        // A full create-to-destroy cycle must bring ChatScreenTest.listening back to its starting
        // value, so whatever the main screen registers for this action is unregistered on destroy.
        int before = ChatScreenTest.listening("the.hexcoders.whatsdelete_action_menu.purchasing_check");
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(before, ChatScreenTest.listening("the.hexcoders.whatsdelete_action_menu.purchasing_check"));
    }
}

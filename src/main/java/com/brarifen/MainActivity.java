/*
 * Main screen: a seven-page pager with custom tabs, a navigation drawer of links, ads gated on
 * purchase state kept in shared preferences, and a fingerprint overlay gated on a preference and
 * the lock flag. onCreate sets the layout, then setupStatusBar, then initMainUi, which wires the
 * drawer, pager, tabs and fragments and runs the one-time startup steps; on a first launch it may
 * then offer a backup restore. onResume starts the background service and rebuilds the fingerprint
 * listener, and onPause stops it. The static pager and tab fields are shared with other classes,
 * and onActivityResult completes the folder pick begun by openFolderPicker.
 */
package com.brarifen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.brarifen.AdsHelper.AdsManager;
import com.brarifen.AppActivities.AppListActivity;
import com.brarifen.AppActivities.SettingActivity;
import com.brarifen.AppActivities.StartupScreenActivity;
import com.brarifen.BackgroundService.NewfileReciever;

import java.io.File;
import java.io.IOException;

import fingerprint.FingerprintHelper;

import files.FileOps;

import app.gallery.AudioFilesFragment;
import app.gallery.DocumentsFragment;
import app.gallery.ImagesFragment;
import app.gallery.MediaGridFragment;
import app.gallery.MediaTabsFragment;
import app.gallery.TabsFragment;
import app.gallery.VoiceNotesFragment;

import app.data.DatabaseHelper;

import helper.AutoStartHelper;
import helper.UFile;

import loader.StatusLoader;

import app.util2.AppUtils;
import app.util2.ExitDialog;
import app.util2.FontScaleActivity;
import app.util2.MediaFileUtils;

public class MainActivity extends FontScaleActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static so other classes can reach the pager and tabs. Every initMainUi call overwrites them
     * with the views of the newest instance, and onDestroy clears them while they are still this
     * instance's, so a finished screen is not kept alive through them.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    ImageView placeholderView, settingsButton;
    private FingerprintHelper fingerprintHelper;
    RelativeLayout purchaseLayout, fingerprintLayout;
    ImageView fingerprintIcon;
    TextView fingerprintTitle, fingerprintSubtitle;
    DatabaseHelper databaseHelper;
    StatusLoader statusLoader;
    private ExitDialog exitDialog;
    /**
     * Set in onPause and cleared in onResume; showInterstitialAd does nothing while it is true.
     */
    boolean paused = false;
    /**
     * Both are loaded from preferences in initMainUi and decide whether the auto-start request and
     * the how-it-works dialog run.
     */
    int infoCount, startupCount;
    /**
     * Tab-switch counter for interstitials. The threshold starts at 1, so the second page change
     * shows an ad. The threshold then becomes 8, so each later ad needs nine changes: eight
     * increments, then the match.
     */
    int adCounter = 0;
    int adThreshold = 1;

    /**
     * Created once in initMainUi and handed out by position in TabPagerAdapter.getItem, so they
     * must be set before the pager first asks for pages.
     */
    private TabsFragment chatFragment;
    private MediaTabsFragment statusFragment;
    private ImagesFragment imagesFragment;
    private MediaGridFragment videoFragment;
    private VoiceNotesFragment voiceFragment;
    private AudioFilesFragment audioFragment;
    private DocumentsFragment documentFragment;
    /**
     * Registered on the application context in initMainUi; onDestroy unregisters it only when it
     * is non-null.
     */
    private BroadcastReceiver purchaseCheckReceiver;

    /**
     * Showing and dismissing once runs the dialog's creation now, and any exception is swallowed.
     * The instance is kept for onBackPressed to show later.
     */
    private void prepareExitDialog() {
        exitDialog = new ExitDialog(this);
        try {
            exitDialog.show();
            exitDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * A null container is skipped silently, but the found view is not checked, so an id missing
     * from the container throws.
     */
    private void setClickById(View container, final int btnId, View.OnClickListener listener) {
        if (container != null) {
            container.findViewById(btnId).setOnClickListener(listener);
        }
    }

    /**
     * Tab indexes 0 to 6 follow TabPagerAdapter's positions. Tabs must already exist from
     * setupWithViewPager, or getTabAt returns null and this throws. The listeners in initMainUi
     * read R.id.text from these custom views.
     */
    private void setupTabIcons() {
        RelativeLayout chatTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.chat_tab, null);
        tabLayout.getTabAt(0).setCustomView(chatTab);

        RelativeLayout statusTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.status_tab, null);
        tabLayout.getTabAt(1).setCustomView(statusTab);

        RelativeLayout imagesTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.image_tab, null);
        tabLayout.getTabAt(2).setCustomView(imagesTab);

        RelativeLayout videoTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.video_tab, null);
        tabLayout.getTabAt(3).setCustomView(videoTab);

        RelativeLayout voiceTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.voice_tab, null);
        tabLayout.getTabAt(4).setCustomView(voiceTab);

        RelativeLayout audioTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.audio_tab, null);
        tabLayout.getTabAt(5).setCustomView(audioTab);

        RelativeLayout docTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.doc_tab, null);
        tabLayout.getTabAt(6).setCustomView(docTab);
    }

    /**
     * Runs FileOps.copy off the main thread. An IOException is only printed, and nothing reports
     * the result to the UI.
     */
    private void runBackgroundCopy() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    FileOps.copy(UFile.sourceDir, UFile.targetDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Skipped when the purchase status is "Purchased" or the activity is paused; no callback is
     * passed for the ad.
     */
    private void showInterstitialAd() {
        if (!MediaFileUtils.getPurchaseStatus(this).equals("Purchased") && !paused)
            AdsManager.getInstance().showInterstitial(this, null);
    }

    /**
     * Looks up the overlay views on every call, since onResume calls it each time and uses
     * fingerprintLayout right after. A listener starts only on API 23 and up when
     * isFingerprintEnabled is true, and its results go to onFingerprintResult.
     */
    private void initFingerprint() {
        fingerprintLayout = findViewById(R.id.fingerprint_layout);
        fingerprintIcon = findViewById(R.id.fingerprint_image);
        fingerprintTitle = findViewById(R.id.f_title);
        fingerprintSubtitle = findViewById(R.id.f_subtitle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isFingerprintEnabled()) {
            fingerprintHelper = new FingerprintHelper(this);
            fingerprintHelper.startListening((success, status) -> onFingerprintResult(success, status));
        }
    }

    /**
     * The menu's first four items each carry an action view. They hold, in order, tab shortcuts,
     * quick items, other-app links and bottom links, and every handler closes the drawer first.
     */
    private void setupNavigationMenu(NavigationView navigationView) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // HEADER
        View header = navigationView.getHeaderView(0);
        setTitle("WDelete Pro");

        RelativeLayout headerLayout = header.findViewById(R.id.side_header);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://developer.example/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // removing purchase layout
        purchaseLayout = header.findViewById(R.id.get_pro_layout);
        // Hidden at once, and refreshPurchaseState also hides it for purchased users.
        purchaseLayout.setVisibility(View.GONE);
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        // goto tabs
        Menu menu = navigationView.getMenu();
        MenuItem tabsItem = menu.getItem(0);
        View tabsView = tabsItem.getActionView();

        // Array order is the pager position, e.g. side_voice at index 4 selects the Voice page.
        int[] buttonIds = {R.id.side_chat, R.id.side_status, R.id.side_image,
                R.id.side_video, R.id.side_voice, R.id.side_audio, R.id.side_doc};
        for (int i = 0; i < buttonIds.length; i++) {
            final int position = i;
            setClickById(tabsView, buttonIds[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.closeDrawer(GravityCompat.START);
                    // Reads the static pager at click time; by then initMainUi has assigned it,
                    // even though this wiring runs first.
                    MainActivity.viewPager.setCurrentItem(position);
                }
            });
        }

        // quick items
        MenuItem quickItem = menu.getItem(1);
        View quickView = quickItem.getActionView();
        // These ids also appear in the bottom item's view. Each lookup is scoped to its own action
        // view, so here they resolve to the startup, apps and tutorial buttons.
        RelativeLayout startup = quickView.findViewById(R.id.side_website);
        RelativeLayout apps = quickView.findViewById(R.id.side_share);
        RelativeLayout tutorial = quickView.findViewById(R.id.side_privacy);
        startup.setOnClickListener(v -> openStartupScreen(drawer, v));

        apps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                Intent intent = new Intent(MainActivity.this, AppListActivity.class);
                startActivity(intent);
            }
        });

        tutorial.setOnClickListener(v -> openTutorialVideo(drawer, v));

        // other items
        MenuItem otherAppsItem = menu.getItem(2);
        View otherAppsView = otherAppsItem.getActionView();
        ImageView appIcon1 = otherAppsView.findViewById(R.id.app_icon_1);
        ImageView appIcon2 = otherAppsView.findViewById(R.id.app_icon_2);
        RelativeLayout otherApp1 = otherAppsView.findViewById(R.id.side_app_1);
        RelativeLayout otherApp2 = otherAppsView.findViewById(R.id.side_app_2);

        otherApp1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawer(GravityCompat.START);
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.miracastandroidtv.smartcast");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });

        otherApp2.setOnClickListener(v -> openTouchLockPlay(drawer, v));

        // Bottom items
        MenuItem bottomItem = menu.getItem(3);
        View bottomView = bottomItem.getActionView();
        // Scoped to bottomView, so these are different views from the quick item's views with the
        // same ids.
        RelativeLayout website = bottomView.findViewById(R.id.side_website);
        RelativeLayout share = bottomView.findViewById(R.id.side_share);
        RelativeLayout rateUs = bottomView.findViewById(R.id.side_rateus);
        RelativeLayout privacy = bottomView.findViewById(R.id.side_privacy);

        website.setOnClickListener(v -> openWebsite(drawer, v));
        share.setOnClickListener(v -> shareApp(drawer, v));

        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawer(GravityCompat.START);
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=alk.apps.wdelete.whatsdelete.pro");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawer(GravityCompat.START);
                Uri uri = Uri.parse("https://developer.example/privacy_policies/WhatsDelete.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private boolean isFingerprintEnabled() {
        // True only when the "checked9" preference is set and AppUtils reports the app locked.
        // After HideStatusTask clears the lock, this returns false on later resumes.
        return getSharedPreferences("btnfingerdata", MODE_PRIVATE).getBoolean("checked9", false) && AppUtils.isLocked(this);
    }

    private static void onPlaceholderClick(View view) {}

    private void openSettings(final View view) {
        startActivity(new Intent(MainActivity.this, SettingActivity.class));
    }

    /**
     * Called by the fingerprint helper. Both branches update the overlay text now and post the
     * follow-up on the main looper 500 ms later, so the view changes run on the UI thread after
     * the status has been shown briefly.
     */
    private void onFingerprintResult(boolean success, String status) {
        if (success) {
            fingerprintIcon.setImageResource(R.drawable.ic_check_circle);
            fingerprintTitle.setText("Successfully");
            fingerprintSubtitle.setText("Ready to go");
            new Handler(Looper.getMainLooper()).postDelayed(new HideStatusTask(this), 500L);
        } else {
            fingerprintIcon.setImageResource(R.drawable.ic_action_fingerprint);
            fingerprintTitle.setText("Failed");
            fingerprintSubtitle.setText("Touch the fingerprint sensor to unlock WDelete Pro");
            new Handler(Looper.getMainLooper()).postDelayed(new ShowStatusTask(this), 500L);
        }
    }

    /**
     * Finishes this activity before starting the startup screen, so back from there does not
     * return here. The extras mark where the launch came from.
     */
    private void openStartupScreen(DrawerLayout drawer, View view) {
        drawer.closeDrawer(GravityCompat.START);
        Intent intent = new Intent(this, StartupScreenActivity.class);
        intent.putExtra("From_Main_Activity", 999);
        intent.putExtra("isFromMainActivity", true);
        finish();
        startActivity(intent);
    }

    /**
     * Only ActivityNotFoundException falls back to the chooser; any other exception from
     * startActivity propagates.
     */
    private void openTutorialVideo(DrawerLayout drawer, View view) {
        drawer.closeDrawer(GravityCompat.START);
        Uri uri = Uri.parse("https://www.youtube.com/watch?v=ZJaq1FjZaMM&feature=youtu.be");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=ZJaq1FjZaMM&feature=youtu.be"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The system chooser is always there; with no app for the link it says so.
            startActivity(Intent.createChooser(fallbackIntent, null));
        }
    }

    /**
     * Step order matters here. The content view must be set before the finds. setupWithViewPager
     * must run before setupTabIcons so the tabs exist. The fragment fields must be filled before
     * the pager requests its pages.
     */
    private void initMainUi() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setupNavigationMenu(navigationView);
        // With the hamburger indicator off and a custom home icon, the toggle no longer opens the
        // drawer by itself, so the listener below toggles it by hand.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.ic_actionbar_nav);

        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isDrawerVisible is also true while the drawer is partly open, so a tap mid-slide
                // closes it.
                if (drawer.isDrawerVisible(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        // Initialize placeholder view
        placeholderView = findViewById(R.id.placeholderView);
        placeholderView.setVisibility(View.GONE);
        settingsButton = findViewById(R.id.settings_image);
        databaseHelper = new DatabaseHelper(this);
        // The loader is started here once per initMainUi call.
        statusLoader = new StatusLoader(this);
        statusLoader.load();

        // Ads are set up only for non-purchasers. refreshPurchaseState then reads the
        // "check_Purchased" preference directly and hides the banner if it says "Purchased".
        if (!MediaFileUtils.getPurchaseStatus(this).equals("Purchased")) {
            AdsManager.getInstance().initAds(this);
            AdsManager.getInstance().loadAdMobBanner(this);
        }
        refreshPurchaseState();

        // The receiver re-runs refreshPurchaseState whenever the purchase-check broadcast arrives,
        // until onDestroy.
        // From API 33 the overload with RECEIVER_EXPORTED is used, so broadcasts with this action
        // from other apps are delivered too; older versions use the plain overload.
        if (getApplicationContext() != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getApplicationContext().registerReceiver(purchaseCheckReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        refreshPurchaseState();
                    }
                }, new IntentFilter("the.hexcoders.whatsdelete_action_menu.purchasing_check"), Context.RECEIVER_EXPORTED);
            } else {
                getApplicationContext().registerReceiver(purchaseCheckReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        refreshPurchaseState();
                    }
                }, new IntentFilter("the.hexcoders.whatsdelete_action_menu.purchasing_check"));
            }

        prepareExitDialog();
        placeholderView.setOnClickListener(view -> onPlaceholderClick(view));
        settingsButton.setOnClickListener(view -> openSettings(view));

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabs);
        TabLayout chatSubTabs = findViewById(R.id.tabs2);
        TabLayout statusSubTabs = findViewById(R.id.tabs3);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        // A limit of 6 with seven pages keeps every page alive. From any position, six pages on
        // each side reach both ends, e.g. position 0 covers 1 to 6.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Show an interstitial after a number of tab switches
                if (!MediaFileUtils.getPurchaseStatus(MainActivity.this).equals("Purchased")) {
                    // Worked trace: on the first change the counter is 0, which does not equal 1,
                    // so it becomes 1. On the second change it matches and the ad shows, with
                    // counter 0 and threshold 8. The third to tenth changes raise it to 8, and the
                    // eleventh shows the next ad.
                    if (adCounter == adThreshold) {
                        adCounter = 0;
                        adThreshold = 8;
                        showInterstitialAd();
                    } else {
                        adCounter++;
                    }
                }

                // Show the sub-tab bar of the chat or status page
                if (position == 0) {
                    chatSubTabs.setVisibility(View.VISIBLE);
                    statusSubTabs.setVisibility(View.GONE);
                } else if (position == 1) {
                    chatSubTabs.setVisibility(View.GONE);
                    statusSubTabs.setVisibility(View.VISIBLE);
                } else {
                    chatSubTabs.setVisibility(View.GONE);
                    statusSubTabs.setVisibility(View.GONE);
                }
            }
        });

        // Creates one tab per adapter page from getPageTitle, giving seven tabs that setupTabIcons
        // then fills with custom views.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        setupTabIcons();

        // onTabSelected restyles a tab's text as selected and onTabUnselected as unselected. Both
        // read R.id.text from the custom view set in setupTabIcons, so a tab without one throws.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                View view = tab.getCustomView();
                Drawable background = ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), R.drawable.tab_selected);

                TextView text = view.findViewById(R.id.text);
                text.setBackground(background);
                text.setTextColor(MainActivity.this.getResources().getColor(R.color.text_color));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                View view = tab.getCustomView();
                Drawable background = ContextCompat.getDrawable(MainActivity.this.getApplicationContext(), R.drawable.tab_unselected);

                TextView text = view.findViewById(R.id.text);
                text.setBackground(background);
                text.setTextColor(MainActivity.this.getResources().getColor(R.color.caption_color));

                super.onTabUnselected(tab);
            }
        });


        imagesFragment = new ImagesFragment();
        videoFragment = new MediaGridFragment();
        // The sub-tab layouts found above are passed in, so these fragments drive the bars whose
        // visibility onPageSelected switches.
        statusFragment = MediaTabsFragment.newInstance(statusSubTabs);
        chatFragment = TabsFragment.newInstance(chatSubTabs);
        audioFragment = new AudioFilesFragment();
        voiceFragment = new VoiceNotesFragment();
        documentFragment = new DocumentsFragment();



        // "Count" is 1 once this block has run before. If the stored value is not an int, the
        // exception is swallowed and startupCount keeps its field value, 0 on a new instance, so
        // the first-run steps run again.
        SharedPreferences startupPrefs = getSharedPreferences("Check_AutoStart", MODE_PRIVATE);
        try {
            startupCount = startupPrefs.getInt("Count", 0);
        } catch (Exception e) {}
        if (startupCount != 1) {
            AutoStartHelper.requestAutoStart(this);
            // The background copy runs only when a directory preference is saved for that package
            // name.
            if (!AppUtils.getDirPref(this, "com.whatsapp").isEmpty()) {
                runBackgroundCopy();
            }
        }

        // Written on every call, so the first-run block runs once per install while the preference
        // survives.
        SharedPreferences.Editor startupEditor = startupPrefs.edit();
        startupEditor.putInt("Count", 1);
        startupEditor.apply();

        // Set to 1 on every call; nothing in this class reads it.
        SharedPreferences startupScreenPrefs = getSharedPreferences("Check_Info_Startup", MODE_PRIVATE);
        SharedPreferences.Editor startupScreenEditor = startupScreenPrefs.edit();
        startupScreenEditor.putInt("Count", 1);
        startupScreenEditor.apply();

        SharedPreferences infoPrefs = getSharedPreferences("Check_Info", MODE_PRIVATE);
        infoCount = infoPrefs.getInt("Count", 0);
        // Shown when the stored count is anything but 1, then marked as seen just below.
        if (infoCount != 1) {
            showHowItWorksDialog();
        }

        SharedPreferences.Editor infoEditor = infoPrefs.edit();
        infoEditor.putInt("Count", 1);
        infoEditor.apply();

        // The read result is discarded. The value is written only when infoCount was 0, so a
        // stored value such as 2 shows the dialog but leaves this preference unchanged.
        SharedPreferences infoDataPrefs = getSharedPreferences("Check_Info_data", MODE_PRIVATE);
        infoDataPrefs.getInt("Count", 0);
        SharedPreferences.Editor infoDataEditor = infoDataPrefs.edit();
        if (infoCount == 0) {
            infoDataEditor.putInt("Count", 1);
            infoDataEditor.apply();
        }
    }

    private void openTouchLockPlay(DrawerLayout drawer, View view) {
        drawer.closeDrawer(GravityCompat.START);
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=the.gapps.touchdisable.touchlock");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    private void openWebsite(DrawerLayout drawer, View view) {
        drawer.closeDrawer(GravityCompat.START);
        Uri uri = Uri.parse("http://developer.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The link is sent as plain text through a chooser; any failure starting it shows a toast.
     */
    private void shareApp(DrawerLayout drawer, View view) {
        drawer.closeDrawer(GravityCompat.START);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareMessage = "https://play.google.com/store/apps/details?id=alk.apps.wdelete.whatsdelete.pro";
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Developed by Example Dev");
        try {
            startActivity(Intent.createChooser(shareIntent, "Share"));
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the positive button acts. With a saved backup URI the restore runs directly. Otherwise
     * the folder picker asks for a folder, and onActivityResult performs the restore.
     */
    private void onRestoreDialogClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A non-empty saved URI string means a folder was granted before, so no picker is
            // needed.
            if (!AppUtils.getBackupUri(this).isEmpty()) {
                AppUtils.restoreDatabase(this);
            } else {
                openFolderPicker(this);
            }
        }
    }

    /**
     * Request code passed to startActivityForResult by openFolderPicker and matched in
     * onActivityResult.
     */
    final int folderRequestCode = 1011;

    /**
     * The custom layout supplies the body. The window background is set after create, when the
     * window exists, and before show. The Close button only dismisses.
     */
    public void showHowItWorksDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog);

        builder.setView(getLayoutInflater().inflate(R.layout.custom_alert_dialog, null));

        builder.setTitle("How it Works?");
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(MainActivity.this.getResources().getColor(R.color.dialog_bg_color)));
        dialog.show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The item id is read and ignored. Returning false leaves no drawer item shown as
        // selected; the drawer just closes.
        item.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the status bar color to apply. Dark icons
     * are requested only in day mode, and setSystemUiVisibility replaces any other visibility
     * flags set before.
     */
    public void setupStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.status_bar_bg));
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

    }

    /**
     * Only hides views; a value other than "Purchased" changes nothing, so ads are not shown again
     * here. The null checks cover calls that come before the views are found.
     */
    public void refreshPurchaseState() {
        SharedPreferences pref = getSharedPreferences("check_Purchased", MODE_PRIVATE);
        String status = pref.getString("Value", "");
        if (status.equals("Purchased")) {
            AdsManager.getInstance().setBannerVisibility(this, View.GONE);
            if (placeholderView != null)
                placeholderView.setVisibility(View.GONE);
            if (purchaseLayout != null)
                purchaseLayout.setVisibility(View.GONE);
        }
    }

    // URL-encoded path of the backup folder, relative to the storage root
    public String getBackupFolderPath() {
        new File(String.valueOf(Environment.getExternalStorageDirectory()) + File.separator + "Download/WDeleteProChatBackUp" + File.separator + "Media").exists();
        return "Download%2FWDeleteProChatBackUp";
    }

    /**
     * Both branches start the system tree picker with folderRequestCode, so the result arrives in
     * onActivityResult.
     */
    public void openFolderPicker(Activity activity) {
        StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        String suffix = getBackupFolderPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            Uri initialUri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);

            // The volume's initial URI names its root. Turning "/root/" into "/document/" and
            // appending "%3A" plus the suffix points the picker at the backup folder, e.g. a URI
            // ending "/root/X" becomes one ending "/document/X%3ADownload%2FWDeleteProChatBackUp".
            String documentUri = initialUri.toString().replace("/root/", "/document/");
            documentUri = documentUri + "%3A" + suffix;
            initialUri = Uri.parse(documentUri);

            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
            // Read, write, prefix and persistable grants are requested so onActivityResult can
            // persist access to the chosen tree.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startActivityForResult(intent, folderRequestCode);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Before API 29 the initial location is only the bare encoded suffix, not a full
            // document URI.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(suffix));
            activity.startActivityForResult(intent, folderRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or no returned data does nothing.
        if (requestCode == folderRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            Uri folderUri = data.getData();
            if (folderUri == null) {
                return;
            }

            // The read and write grants from the returned flags are persisted, since later backups
            // write to the saved URI. The URI is saved before restoreDatabase runs.
            int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            this.getContentResolver().takePersistableUriPermission(folderUri, flags);
            AppUtils.saveBackupUri(this, folderUri.toString());
            AppUtils.restoreDatabase(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. On any page other than 0 it returns to page 0 and
        // resets the chat fragment's static sub-pager to its first page. Only on page 0 does it
        // show the exit dialog. Example: from Images (2), one back goes to Chat, and a second back
        // shows the dialog.
        int tabIndex = viewPager.getCurrentItem();
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (tabIndex != 0) {
            viewPager.setCurrentItem(0);
            TabsFragment.viewPager.setCurrentItem(0);
        } else {
            exitDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because setupStatusBar and initMainUi both look up its
        // views.
        setContentView(R.layout.layout_main);
        setupStatusBar();
        initMainUi();

        // The restore offer needs both a first launch and a backup file from ensureBackupFile. The
        // first-time flag is cleared either way, so the offer appears on one launch at most.
        if (AppUtils.isFirstTime(this)) {
            if (AppUtils.ensureBackupFile())
                AppUtils.showDialog(this, "Messages Backup Found!", "Do you want to import & restore backup?", "Yes", "No", true, false, (dialog, which) -> onRestoreDialogClick(dialog, which));

            AppUtils.setNotFirstTime(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Registration is skipped when the application context is null, hence the null check
        // before unregistering.
        if (purchaseCheckReceiver != null) getApplicationContext().unregisterReceiver(purchaseCheckReceiver);
        if (viewPager == findViewById(R.id.view_pager)) {
            viewPager = null;
            tabLayout = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Listening stops on every pause; onResume builds a new helper when the lock is still
        // enabled.
        paused = true;
        super.onPause();
        if (fingerprintHelper != null)
            fingerprintHelper.stopListening();
    }

    @Override
    protected void onResume() {
        paused = false;
        // start service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(MainActivity.this, NewfileReciever.class));
        } else {
            startService(new Intent(MainActivity.this, NewfileReciever.class));
        }
        MediaFileUtils.createDirectories();
        // The overlay is shown again on each resume while the lock is enabled; onFingerprintResult
        // then updates or hides it.
        initFingerprint();
        if (isFingerprintEnabled()) {
            fingerprintLayout.setVisibility(View.VISIBLE);
        } else
            fingerprintLayout.setVisibility(View.GONE);

        super.onResume();
    }

    /**
     * Seven fixed pages. The positions here must match setupTabIcons, the drawer shortcut ids and
     * the onPageSelected sub-tab rules.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must equal the seven custom tab views and fragment fields; a larger count would make
            // getItem return null.
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Chat";
                case 1:
                    return "Status";
                case 2:
                    return "Images";
                case 3:
                    return "Video";
                case 4:
                    return "Voice";
                case 5:
                    return "Audio";
                case 6:
                    return "Document";
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Always returns the same instances created in initMainUi, and null for any position
            // outside 0 to 6.
            switch (position) {
                case 0:
                    return chatFragment;
                case 1:
                    return statusFragment;
                case 2:
                    return imagesFragment;
                case 3:
                    return videoFragment;

                case 4:
                    return voiceFragment;

                case 5:
                    return audioFragment;

                case 6:
                    return documentFragment;

            }
            return null;
        }
    }
}

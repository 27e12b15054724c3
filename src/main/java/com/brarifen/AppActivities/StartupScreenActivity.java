/*
 * Walks the user through four setup pages in a ViewPager: battery optimization, storage
 * permission, folder access and notification access, in that order. onCreate styles the window,
 * reads the launch extra and a stored count, then attaches StartupPagerAdapter to the viewPager
 * and starts a fake drag. viewPager is static, so code outside the activity can reach it. The
 * From_Main_Activity extra sets what Back does: when it is nonzero, Back finishes this screen and
 * reopens MainActivity.
 */
package com.brarifen.AppActivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.gallery.BatteryOptimizationFragment;
import app.gallery.FolderAccessFragment;
import app.gallery.NotificationAccessFragment;
import app.gallery.StoragePermissionFragment;

import com.brarifen.MainActivity;
import com.brarifen.R;

public class StartupScreenActivity extends AppCompatActivity {
    public static ViewPager viewPager;
    /**
     * count is filled from preferences in onCreate. fromMainActivity stays 0 unless the launching
     * intent carries a nonzero From_Main_Activity extra.
     */
    int count, fromMainActivity = 0;

    public void setupWindowStyle() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar takes the app colour. Only in light mode are its icons switched to the
        // dark style, and setSystemUiVisibility replaces any other visibility flags with that one.
        // Night mode and an undefined mode leave the flags as they are.
        window.setStatusBarColor(getResources().getColor(R.color.appColor));
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;

        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                break;
        }

    }


    @Override
    public void onBackPressed() {
        // Opened from MainActivity, Back swaps this screen for a new MainActivity with a custom
        // transition. Otherwise it is the normal Back.
        if (fromMainActivity != 0) {
            Intent intent = new Intent(this, MainActivity.class);
            this.finish();
            this.startActivity(intent);
            // Called right after startActivity so the two animations apply to this switch.
            this.overridePendingTransition(R.anim.animation1,
                    R.anim.animation_40);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_on_boarding_screen);
        setupWindowStyle();

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            fromMainActivity = extras.getInt("From_Main_Activity");

        SharedPreferences pref = getSharedPreferences("Check_Info_Startup", Context.MODE_PRIVATE);
        try {
            count = pref.getInt("Count", 0);
        } catch (Exception e) {
        }

        viewPager = findViewById(R.id.viewpager);
        StartupPagerAdapter pagerAdapter = new StartupPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 pages on each side covers all four pages, so once created every fragment
        // stays alive.
        viewPager.setOffscreenPageLimit(3);
        // A fake drag that is never ended eats the user's swipes, so the pages move on only
        // through the fragments' setCurrentItem calls.
        viewPager.beginFakeDrag();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    class StartupPagerAdapter extends FragmentPagerAdapter {
        StartupPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem. Any position past 3 would get a null fragment.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new BatteryOptimizationFragment();
                case 1:
                    return new StoragePermissionFragment();
                case 2:
                    return new FolderAccessFragment();
                case 3:
                    return new NotificationAccessFragment();
                default:
                    return null;
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

}

/*
 * Shows two swipeable tabs, a TextFragment titled WhatsApp and a DeletedChatsFragment titled
 * Others, by linking a ViewPager to a TabLayout through TabPagerAdapter. Back first returns to the
 * first tab and only then leaves the activity. The options menu opens SettingActivity, or closes
 * this activity and starts StartupScreenActivity with the From_Main_Activity extra set.
 */
package com.brarifen.AppActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.brarifen.R;

import app.gallery.DeletedChatsFragment;
import app.gallery.TextFragment;

public class ChatActivity extends androidx.appcompat.app.AppCompatActivity {
    TabLayout tabLayout;
    ViewPager viewPager;

    private void setupTabs() {
        // These calls require the theme to provide a support action bar; getSupportActionBar
        // returns null otherwise.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow);
        getSupportActionBar().setElevation(0f);
        viewPager = findViewById(R.id.viewpager_main);
        tabLayout = findViewById(R.id.tabs_main);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // With two pages, a limit of 1 keeps both fragments alive whichever tab is shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Each override only calls super, so tab taps switch the pager exactly as
        // ViewPagerOnTabSelectedListener does.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
            }
        });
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

    @Override
    public void onBackPressed() {
        // Back on the second tab returns to the first instead of closing.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_chat);
        setupTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId == R.id.setting) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        } else if (itemId == R.id.unlock) {
            Intent intent = new Intent(ChatActivity.this, StartupScreenActivity.class);
            intent.putExtra("From_Main_Activity", 1000);
            // Finishing here keeps this screen off the back stack, so back from the startup screen
            // does not return to it.
            finish();
            startActivity(intent);
            return true;
        } else if (itemId == android.R.id.home) {
            // There is no return here, so after handling back the home case falls through to the
            // superclass result.
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * FragmentPagerAdapter calls getItem only when a position has no fragment yet, and then keeps
     * that instance.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "WhatsApp";
            }
            // Positions other than 0 and 1 get null titles and items, but getCount limits the
            // pager to those two.
            if(position != 1){
                return null;
            }else{

                return "Others";
            }
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new TextFragment();
            }

            if(position != 1){
                return null;
            }else{
                return new DeletedChatsFragment();
            }

        }
    }
}

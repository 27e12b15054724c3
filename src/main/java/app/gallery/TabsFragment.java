/*
 * Hosts a two-page ViewPager, with TextFragment and then DeletedChatsFragment, tied to a TabLayout
 * that comes in through newInstance. newInstance must therefore run before the view is created.
 * Each tab gets a custom layout, and its tab_text view is restyled when the tab is selected or
 * unselected. When this fragment is hidden, it finishes an open contextual bar held in a static
 * field of one of the two pages.
 */
package app.gallery;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.brarifen.R;

public class TabsFragment extends Fragment {
    /**
     * Static, and replaced each time a view is created, so it always points to the most recent
     * pager.
     */
    public static ViewPager viewPager;
    private static TabLayout tabLayout;
    private TabLayout.OnTabSelectedListener tabSelectedListener;

    /**
     * The TabLayout is stored in a static field before the instance exists. It is therefore shared
     * by every instance, and a later call replaces it for all of them.
     */
    public static TabsFragment newInstance(TabLayout tabLayout) {
        TabsFragment.tabLayout = tabLayout;
        return new TabsFragment();
    }

    private void setupViewPager(View view) {
        // The child fragment manager makes both pages children of this fragment.
        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager());
        viewPager = view.findViewById(R.id.viewpager);
        // A limit of 1 keeps the neighbouring page created, so with two pages both stay alive
        // while either one is showing.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        setupTabs();
    }

    private void setupTabs() {
        // This runs after the adapter is set, and the index calls below use 0 and 1 only because
        // getCount() reports two pages.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        RelativeLayout customTitle = (RelativeLayout) LayoutInflater.from(tabLayout.getContext())
                .inflate(R.layout.layout_custom_tab_x, null);

        tabLayout.getTabAt(0).setCustomView(customTitle);

        RelativeLayout customTitleTwo = (RelativeLayout) LayoutInflater.from(tabLayout.getContext())
                .inflate(R.layout.layout_custom_tab, null);

        tabLayout.getTabAt(1).setCustomView(customTitleTwo);

        // The TabLayout outlives this view, so onDestroyView removes the listener again.
        tabLayout.addOnTabSelectedListener(tabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                View currentTab = tab.getCustomView();
                Drawable selected = getResources().getDrawable(R.drawable.textfirst);
                TextView tabText = currentTab.findViewById(R.id.tab_text);
                tabText.setBackground(selected);
                tabText.setTextColor(getResources().getColor(R.color.textTabUnSelectedFirst));

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The text is restyled before the super call. It uses the other background
                // drawable and colour resource than onTabSelected does.
                View currentTab = tab.getCustomView();
                Drawable unSelected = getResources().getDrawable(R.drawable.textfirstun);
                TextView tabText = currentTab.findViewById(R.id.tab_text);
                tabText.setBackground(unSelected);
                tabText.setTextColor(getResources().getColor(R.color.textTabSelected));

                super.onTabUnselected(tab);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.tabs_fragment, viewGroup, false);
        setupViewPager(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only hiding does anything: an open contextual bar is closed, with TextFragment
        // checked before DeletedChatsFragment.
        if (isVisibleToUser) return;

        if (TextFragment.actionMode != null) {
            TextFragment.actionMode.finish();
        } else if (DeletedChatsFragment.actionMode != null) {
            DeletedChatsFragment.actionMode.finish();
        }
    }

    /**
     * getCount, getItem and getPageTitle must all agree on the same two indexes.
     */
    class PagerAdapter extends FragmentPagerAdapter {
        PagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Positions 0 and 1 each get a fresh fragment, and any other position gets null; getPageTitle()
         * follows the same two indices.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0){
                return new TextFragment();
            }else if (position == 1){
                return new DeletedChatsFragment();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0){
                return "Text";
            }else if (position == 1){
                return "Others";
            }
            return null;

        }
    }
}

/*
 * Hosts a two-page pager, with images at position 0 and videos at position 1, and binds it to a
 * TabLayout passed in from outside through newInstance. The pager and the tab layout live in
 * static fields, so newInstance must run before the view is created, because setupTabs reads
 * tabLayout. onCreateView builds the adapter, attaches it, and then gives both tabs custom views
 * whose text background and color switch with selection. When this fragment is hidden, an open
 * selection action mode on either child page is finished.
 */
package app.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

public class MediaTabsFragment extends Fragment {

    /**
     * Both child fragments are created once with this fragment and returned by the adapter
     * whenever it asks for a page, so the same instances back the pages for this fragment's
     * lifetime.
     */
    private final StatusImagesFragment imagesFragment = new StatusImagesFragment();
    private final VideosFragment videosFragment = new VideosFragment();
    /**
     * Static, so it is shared by every instance and readable from other classes; setupPager
     * reassigns it each time a view is created.
     */
    public static ViewPager viewPager;
    /**
     * Set only by newInstance; setupTabs and onDestroyView dereference it, so it must have been
     * set before the view exists.
     */
    public static TabLayout tabLayout;
    private Context context;
    private TabLayout.OnTabSelectedListener tabSelectedListener;

    /**
     * Stores the tab layout in the shared static field and then returns a new instance that uses
     * it.
     */
    public static MediaTabsFragment newInstance(TabLayout tabLayout)
    {
        MediaTabsFragment.tabLayout = tabLayout;
        return new MediaTabsFragment();
    }

    private void setupPager(View view)
    {
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        MediaPagerAdapter adapter = new MediaPagerAdapter(getChildFragmentManager());
        viewPager = view.findViewById(R.id.view_pager_home_tabs);
        // With two pages, a limit of one keeps both pages alive at once.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        // Runs after the adapter is attached, because setupWithViewPager builds the tabs from the
        // adapter; getTabAt(0) and getTabAt(1) depend on those tabs existing.
        setupTabs();
    }

    private void setupTabs() {

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // The two tabs use different custom layouts, but both must contain a TextView with id
        // tab_text, which the selection listener looks up.
        RelativeLayout tabView1 = (RelativeLayout) LayoutInflater.from(tabLayout.getContext()).inflate(R.layout.custom_tab_layout,null);

        tabLayout.getTabAt(0).setCustomView(tabView1);

        RelativeLayout tabView2 = (RelativeLayout) LayoutInflater.from(tabLayout.getContext()).inflate(R.layout.custom_tab_layout_v2,null);

        tabLayout.getTabAt(1).setCustomView(tabView2);

        // The TabLayout outlives this view, so onDestroyView removes the listener again.
        tabLayout.addOnTabSelectedListener(tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the tab_text view is restyled here, with a light blue rounded background
                // and the selected text color; customView is non-null only because both tabs
                // received custom views above.
                View customView = tab.getCustomView();
                Drawable selectedBackground = getResources().getDrawable(R.drawable.tab_background_light_blue_corners);
                TextView tabText = customView.findViewById(R.id.tab_text);
                tabText.setBackground(selectedBackground);
                tabText.setTextColor(MediaTabsFragment.this.getResources().getColor(R.color.tabTextColorSelected));

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                // Unselection restores a transparent background and the second text color. The
                // listener is added after setupWithViewPager, so the first tab's look comes from
                // its layout until the selection first changes.
                View customView = tab.getCustomView();
                Drawable unselectedBackground = getResources().getDrawable(R.drawable.tab_background_transparent_corners);
                TextView tabText = customView.findViewById(R.id.tab_text);
                tabText.setBackground(unselectedBackground);
                tabText.setTextColor(MediaTabsFragment.this.getResources().getColor(R.color.tabTextColorSelectedv2));
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_media_tabs,container,false);
        context = getContext();
        setupPager(view);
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

        // At most one action mode is finished on hide: the images one if it is open, otherwise the
        // videos one. Both fields are static, so this reaches modes started inside the child
        // pages.
        if (!isVisibleToUser)
        {
            if (StatusImagesFragment.actionMode != null)
            {
                StatusImagesFragment.actionMode.finish();
            }else if (VideosFragment.actionMode != null)
            {
                VideosFragment.actionMode.finish();
            }

        }else
        {
            // Passes the images page its own current hint, which reruns that fragment's
            // setUserVisibleHint logic without changing the value.
            imagesFragment.setUserVisibleHint(imagesFragment.getUserVisibleHint());
        }

    }

    /**
     * Fixed two-page adapter; getItem, getCount and getPageTitle must agree on positions 0 and 1.
     */
    class MediaPagerAdapter extends FragmentPagerAdapter{

        MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        //Returns the fragment shown at the given position
        @Override
        public Fragment getItem(int position) {
            switch (position)
            {
                case 0:
                    return imagesFragment;
                case 1:
                    return videosFragment;
            }
            // Positions outside 0 and 1 give null, and getCount keeps the pager from asking for
            // them.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position)
            {
                case 0:
                    return "Images";
                case 1:
                    return "Videos";
            }
            return null;
        }

    }

}

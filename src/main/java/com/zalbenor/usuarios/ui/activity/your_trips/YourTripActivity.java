/*
 * Screen that shows the user's trips as two swipeable pages, past trips first and upcoming trips
 * second. The toolbar is set as the action bar with an up arrow, and a state-saving pager adapter
 * supplies the fragments.
 */
package com.zalbenor.usuarios.ui.activity.your_trips;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.base.BaseActivity;
import com.zalbenor.usuarios.ui.fragment.past_trip.PastTripFragment;
import com.zalbenor.usuarios.ui.fragment.upcoming_trip.UpcomingTripFragment;

public class YourTripActivity extends BaseActivity {

    Toolbar toolbar;
    ViewPager container;
    TabPagerAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_your_trip;
    }

    @Override
    public void initView() {
        toolbar = findViewById(R.id.toolbar);
        container = findViewById(R.id.container);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.your_trips));
        // The count of 2 must match the cases in getItem; a larger count would reach the default
        // branch and hand the pager a null fragment.
        adapter = new TabPagerAdapter(getSupportFragmentManager(), 2);
        container.setAdapter(adapter);
        container.canScrollHorizontally(0);
    }

    /**
     * Builds a new fragment for each position on demand, and FragmentStatePagerAdapter saves and
     * restores the fragment state as pages leave and return.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        TabPagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.mNumOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                // Position 0 is the first tab, past trips, and position 1 is the second, upcoming
                // trips.
                case 0 -> {
                    return new PastTripFragment();
                }
                case 1 -> {
                    return new UpcomingTripFragment();
                }
                default -> {
                    return null;
                }
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

    }
}

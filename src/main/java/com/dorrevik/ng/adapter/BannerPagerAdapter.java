/*
 * Feeds a ViewPager with one FrgBanner per banner map, passing the map's "pic" value. The page
 * count is the list size, and the list is kept as the reference passed in.
 */
package com.dorrevik.ng.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorrevik.ng.ui.fragment.FrgBanner;

import java.util.HashMap;
import java.util.List;

public final class BannerPagerAdapter extends FragmentPagerAdapter {

    private List<HashMap<String, String>> banners;

    public BannerPagerAdapter(FragmentManager fm, List<HashMap<String, String>> data) {
        super(fm);
        banners = data;
    }

    public List<HashMap<String, String>> getBanners() {
        return banners;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment yet for the position.
        return FrgBanner.newInstance(banners.get(position).get("pic"));
    }

    @Override
    public int getCount() {
        return banners.size();
    }
}

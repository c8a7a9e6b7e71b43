/*
 * Hosts two list fragments in a ViewPager and keeps the pager in step with a RadioGroup of tabs.
 * spArray maps each radio button id to a fragment class and is filled in onCreate, before
 * onCreateView hands it to the pager adapter. Checking a tab moves the pager, and selecting a page
 * checks the radio button at the same child position, so tab order and page order must match. Back
 * presses and activity results go to the fragment on the current page.
 */
package com.dorrevik.ng.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.ClassArrayPagerAdapter;

public class FrgGameManage extends FrgBase implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup rgGameFunc;

    private ViewPager vpGamePager;

    private ClassArrayPagerAdapter mAdapter;

    /**
     * Keys are radio button ids, which SparseArray keeps in ascending order whatever order they
     * were put in.
     */
    private SparseArray<Class> spArray = new SparseArray<>(2);

    @Override
    public boolean back() {
        // Returns true while no pager exists; otherwise it returns the current page's own back()
        // result.
        boolean back = true;
        if (vpGamePager != null) {
            int currentItem = vpGamePager.getCurrentItem();
            back = ((FrgBase) mAdapter.getItem(currentItem)).back();
        }
        return back;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (vpGamePager != null) {
            int currentItem = vpGamePager.getCurrentItem();
            ((FrgBase) mAdapter.getItem(currentItem)).back();
            // indexOfKey gives checkedId's rank among the sorted keys; for example, ids 5 and 9
            // map to pages 0 and 1.
            vpGamePager.setCurrentItem(spArray.indexOfKey(checkedId));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires the view to exist, since vpGamePager and mAdapter are only set in onCreateView.
        int currentItem = vpGamePager.getCurrentItem();
        mAdapter.getItem(currentItem).onActivityResult(requestCode, resultCode, data);
    }

    private void initData() {
        spArray.put(R.id.rb_my_game_list, FrgInstallNgList.class);
        spArray.put(R.id.rb_my_fav_list, FrgFavNgList.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View inflate = inflater.inflate(R.layout.frg_game_manage, null);
        rgGameFunc = (RadioGroup) inflate.findViewById(R.id.rg_game_func);
        rgGameFunc.setOnCheckedChangeListener(this);
        ((RadioButton) rgGameFunc.getChildAt(0)).setChecked(true);

        vpGamePager = (ViewPager) inflate.findViewById(R.id.vp_game_pager);
        mAdapter = new ClassArrayPagerAdapter(getChildFragmentManager(), spArray);
        vpGamePager.setAdapter(mAdapter);
        // With two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // recreate them.
        vpGamePager.setOffscreenPageLimit(2);
        vpGamePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                ((RadioButton) rgGameFunc.getChildAt(i)).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        return inflate;
    }
}

/*
 * Base for pages that pair a ViewPager with a RadioGroup of tabs and keep them in step. Swiping to
 * a page checks the radio button at the same child index, and checking a button moves the pager to
 * the index of that button's id among the keys of mArray. So the keys of mArray must be the radio
 * ids, ranked in the same order as the pages. Each page change also ends any action mode on a
 * FActBaseManage host.
 */
package com.dorrevik.ng.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorrevik.ng.adapter.ClassArrayPagerAdapter;
import com.dorrevik.ng.ui.fragact.FActBaseManage;

/**
 * viewPager基类
 */
public abstract class FrgBasePager extends FrgBase implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    protected RadioGroup rgFunc;
    protected ViewPager viewPager;
    protected ClassArrayPagerAdapter functionAdapter;
    /**
     * Keys are radio button ids; SparseArray keeps keys sorted, so indexOfKey gives an id's rank:
     * with ids 5, 9 and 12, checking 9 gives page 1.
     */
    protected SparseArray<Class> mArray = new SparseArray<Class>();

    public abstract ClassArrayPagerAdapter getAdapter();

    public abstract ViewPager getPager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Any selection mode from the previous page ends before the tab changes.
        finishActionMode();
        ((RadioButton) rgFunc.getChildAt(position)).setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Checking a button also happens when onPageSelected sets it, and then it asks for the
        // page already shown.
        viewPager.setCurrentItem(mArray.indexOfKey(checkedId));
    }

    protected void finishActionMode() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof FActBaseManage) {
            ((FActBaseManage) activity).finishActionMode();
        }
    }
}

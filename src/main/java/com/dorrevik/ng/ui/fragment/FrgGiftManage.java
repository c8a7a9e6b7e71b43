/*
 * Builds the gift management screen with two tabs, the gift list and the storage box, on top of
 * FrgBasePager, filling its mArray, viewPager, functionAdapter and rgFunc fields. onCreate puts
 * the radio-id-to-fragment-class pairs into mArray before onCreateView builds the pager adapter
 * from them. The host activity decides which tab starts checked. Activity results are passed to
 * the fragment on the current page.
 */
package com.dorrevik.ng.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.ClassArrayPagerAdapter;
import com.dorrevik.ng.ui.fragact.FActHome;

public class FrgGiftManage extends FrgBasePager {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    private void initData() {
        mArray.put(R.id.rb_gift_list, FrgGiftAccount.class);
        mArray.put(R.id.rb_storage_box, FrgGiftStorageBox.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_gift_manage, null);
        viewPager = (ViewPager) view.findViewById(R.id.gift_pager);
        viewPager.setOnPageChangeListener(this);
        // Keeps both tab fragments in memory, so switching between them does not recreate them.
        viewPager.setOffscreenPageLimit(2);
        functionAdapter = new ClassArrayPagerAdapter(getChildFragmentManager(), mArray);
        viewPager.setAdapter(functionAdapter);

        rgFunc = (RadioGroup) view.findViewById(R.id.rg_gift_func);
        rgFunc.setOnCheckedChangeListener(this);
        // Assumes the host is FActHome; any other activity makes this cast throw
        // ClassCastException. When it asks for the storage box, the second radio button is checked
        // first instead of the first.
        if (((FActHome) getActivity()).isJumpToStorageBox()) {
            ((RadioButton) rgFunc.getChildAt(1)).setChecked(true);
        } else {
            ((RadioButton) rgFunc.getChildAt(0)).setChecked(true);
        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Hiding this screen ends any open action mode.
            finishActionMode();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public ViewPager getPager() {
        return viewPager;
    }

    @Override
    public ClassArrayPagerAdapter getAdapter() {
        // Creates the adapter here when it is asked for before onCreateView has made one.
        if (functionAdapter == null) {
            functionAdapter = new ClassArrayPagerAdapter(getChildFragmentManager(), mArray);
        }
        return functionAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires the view to exist, since viewPager is only set in onCreateView.
        int currentItem = viewPager.getCurrentItem();
        functionAdapter.getItem(currentItem).onActivityResult(requestCode, resultCode, data);
    }
}

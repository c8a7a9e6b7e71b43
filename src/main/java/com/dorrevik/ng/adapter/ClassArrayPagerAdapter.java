/*
 * Supplies ViewPager pages from a SparseArray of Fragment classes, creating each page by
 * reflection the first time FragmentStatePagerAdapter asks for its position and caching it there.
 * Pages follow the array's index order, and when bundles were given, the Bundle for a position is
 * set as the page's arguments each time the page is returned.
 */
package com.dorrevik.ng.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

/**
 * <p>
 * 基于FragmentStatePagerAdapter的实现，这个适配器可在外部直接指定各个页面对应的<b>Fragment类对象</b>，
 * 而不用继承FragmentStatePagerAdapter覆写getItem(int)方法完成页面的显示。<br />
 * 页面也可以直接传递Bundle数组。数组的长度必须等于Class数组长度。传递的Bundle会在创建页面时通过
 * {@link Fragment#setArguments(android.os.Bundle)}传递进去。
 * </p>
 */
public class ClassArrayPagerAdapter extends FragmentStatePagerAdapter {
    private Bundle[] mBundles;
    private SparseArray<Class> mArray;
    /**
     * Fragments created so far, keyed by page position rather than by SparseArray key, so asking
     * for the same position twice returns the same instance.
     */
    private SparseArray<Fragment> mCachedFragments = new SparseArray<Fragment>();

    /**
     * 用于绑定页面显示对应的Fragment类的对象
     *
     * @param fm    FragmentManager
     * @param array each position's corresponding class to Fragment components.
     */
    public ClassArrayPagerAdapter(FragmentManager fm, SparseArray<Class> array) {
        super(fm);
        mArray = array;
    }

    /**
     * 用于绑定页面显示对应的Fragment类的对象及初始化数据
     *
     * @param fm      FragmentManager
     * @param array   each position's corresponding class to Fragment components.
     * @param bundles each Fragment's corresponding Bundle to data initialized.
     */
    public ClassArrayPagerAdapter(FragmentManager fm, SparseArray<Class> array, Bundle... bundles) {
        this(fm, array);
        mBundles = bundles;

        // Bundles are matched to pages by position, so both arrays must exist and have equal
        // length; e.g. three classes need exactly three bundles, any of which may be null.
        if (array == null || bundles == null) {
            throw new NullPointerException("neither array can't be null nor bundle.");
        }

        if (array.size() != mBundles.length) {
            throw new IllegalArgumentException("array.size() must equals bundles.length.");
        }
    }

    @Override
    public Fragment getItem(int position) {
        try {
            Fragment page = mCachedFragments.get(position);
            if (page == null) {
                // position is an index, not a key: keyAt maps it to the key in ascending key
                // order, so keys {5, 9} give the class for 5 at position 0 and the class for 9 at
                // position 1.
                page = (Fragment) mArray.get(mArray.keyAt(position)).newInstance();
                mCachedFragments.put(position, page);
            }
            // A null bundle entry, or no bundles at all, leaves the page's arguments as they were.
            if (mBundles != null && mBundles.length > position) {
                Bundle bundle = mBundles[position];
                if (bundle != null) {
                    page.setArguments(bundle);
                }
            }
            return page;
        } catch (Fragment.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getCount() {
        return mArray.size();
    }
}

/*
 * Shows three pages of FrgOpen in a ViewPager, each given a TimeRange (FUTURE, TODAY or PASS)
 * under the TIME key, with a RadioGroup kept in step with the pager. The OPENSERVER extra picks
 * the layout and title. initData fills mArray, keyed by radio-button id, and mBundles, and must
 * run before the adapter is built from them. Checking a radio button moves the pager to that key's
 * index in mArray, and selecting a page checks the radio child at the same position, so child
 * order and page order must match. The support FragmentManager is kept in the static mFManager.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.ClassArrayPagerAdapter;
import com.dorrevik.ng.types.TimeRange;
import com.dorrevik.ng.ui.fragment.FrgOpen;

/**
 * 开测和开服信息的ActivityView
 */
public class FActOpen extends FActBase implements
		RadioGroup.OnCheckedChangeListener {

	private RadioGroup radioGroup;
	/**
	 * 子Fragment的管理器
	 * */
	public static FragmentManager mFManager;
	/**
	 * Both keys are public, static and non-final. OPENSERVER carries the flag set by getIntent,
	 * and TIME keys each page's TimeRange.
	 */
	public static String OPENSERVER = "openServer";
	public static String TIME = "TIME";

	/**
	 * 用于区分是开服还是开测参数
	 */
	public static Intent getIntent(boolean openServer) {
		// true opens the server layout and title; false or absent opens the test ones.
		Intent mIntent = new Intent(DLApp.instance.getBaseContext(),
				FActOpen.class);
		mIntent.putExtra(OPENSERVER, openServer);
		return mIntent;
	}

	private ViewPager mPager;
	/**
	 * Sized for the three pages registered in initData.
	 */
	private SparseArray<Class> mArray = new SparseArray<Class>(3);
	private Bundle[] mBundles = new Bundle[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view;
		displayHomeUp(true);
		// 根据参数设置标题
		if (this.getIntent().getBooleanExtra(OPENSERVER, false)) // 返回true
																	// ，为开服
		{
			view = this.getLayoutInflater().inflate(R.layout.act_open_server,
					null);
			displayTitle(R.string.choice_label_open_server);

		} else// 否则，为开测
		{
			view = this.getLayoutInflater().inflate(R.layout.act_open_test,
					null);
			displayTitle(R.string.choice_label_open_test);

		}

		// initData runs before the adapter below is created, because the adapter receives mArray
		// and mBundles.
		setContentView(view);
		initData();
		// get RadioGroup
		radioGroup = (RadioGroup) view.findViewById(R.id.rg_open_func);
		// add OnCheckedChangeListener
		radioGroup.setOnCheckedChangeListener(this);
		// get ViewPager
		mPager = (ViewPager) view.findViewById(R.id.pager);
		// get ClassArrayPagerAdapter--->set ViewPager Adapter
		mPager.setAdapter(new ClassArrayPagerAdapter(this
				.getSupportFragmentManager(), mArray, mBundles));
		// With three pages, a limit of 3 keeps every page alive once created.
		mPager.setOffscreenPageLimit(3);// 数量
		// add OnPageChangeListener on viewpager
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Checking the radio fires onCheckedChanged, which sets the same item again. The
			// default selection after this listener is child 1, the middle page.
			@Override
			public void onPageSelected(int position) {
				// get RadioButton and check
				((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// default checked radio button, and viewpager creates fragment view
		((RadioButton) radioGroup.getChildAt(1)).setChecked(true);
	}

	/**
	 * 实际初始化数据的方法(ClassArrayPagerAdapter)
	 */
	private void initData() {
		// 保存FragmentManager对象
		mFManager = this.getSupportFragmentManager();
		// SparseArray keeps its keys sorted by value, so each page's index follows the numeric
		// order of these radio ids, not the order of these put calls.
		mArray.put(R.id.open_rb_future, FrgOpen.class);
		mArray.put(R.id.open_rb_today, FrgOpen.class);
		mArray.put(R.id.open_rb_opened, FrgOpen.class);

		// Index 0 is future, 1 today and 2 already opened.
		mBundles[0] = new Bundle();
		mBundles[0].putSerializable(TIME, TimeRange.FUTURE);// 未来
		mBundles[1] = new Bundle();
		mBundles[1].putSerializable(TIME, TimeRange.TODAY);// 今天
		mBundles[2] = new Bundle();
		mBundles[2].putSerializable(TIME, TimeRange.PASS);// 已开
	}

	/**
	 * indexOfKey gives the checked id's position among the sorted keys, and that position is used
	 * directly as the pager item.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// get index of fragment pager adapter
		int index = mArray.indexOfKey(checkedId);
		mPager.setCurrentItem(index);
	}
}

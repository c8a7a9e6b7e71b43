/*
 * Shows two history lists, recharge and cost, as pages of a ViewPager under a RadioGroup tab strip
 * and keeps the two in step. initData fills mArray with the two fragment classes keyed by radio
 * button id, and the pager adapter is built from that array. Checking a button moves the pager to
 * the index of that id among mArray's keys. Selecting a page checks the radio child at the same
 * index.
 */
package com.dorrevik.ng.ui.fragact;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.ClassArrayPagerAdapter;
import com.dorrevik.ng.ui.fragment.FrgHisCost;
import com.dorrevik.ng.ui.fragment.FrgHisRecharge;

/**
 * 游戏币充值消费历史界面
 * 
 */
public class FActHistory extends FActBase implements RadioGroup.OnCheckedChangeListener{
	
	/**存放Fragment类型数据的数组*/
	private SparseArray<Class> mArray = new SparseArray<Class>(2);
	
	/**ViewPager*/
	private ViewPager mPager;
	
	/**标题栏*/
	private RadioGroup radioGroup;
	/**
	 * Set by initData on every onCreate; being static, it holds the fragment manager of the most
	 * recently created instance.
	 */
	public static FragmentManager mFManager;
	public static String ISRECHARGE = "ISRECHARGE";
	public static String TIME = "TIME";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		displayHomeUp(true);
		View root = getLayoutInflater().inflate(R.layout.frg_history_manage, null);
		displayTitle(R.string.recharge_history_label);
		setContentView(root);
		// Must run before the adapter is built, because the adapter receives mArray and needs both
		// entries already in it.
		initData();
		
		radioGroup = (RadioGroup) root.findViewById(R.id.rg_gift_func);
		radioGroup.setOnCheckedChangeListener(this);
		mPager = (ViewPager) root.findViewById(R.id.gift_pager);
		
		mPager.setAdapter(new ClassArrayPagerAdapter(getSupportFragmentManager(), mArray));
		// A limit of 2 covers both pages, so neither page is torn down while the user switches
		// tabs.
		mPager.setOffscreenPageLimit(2);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				RadioButton checked = (RadioButton) radioGroup.getChildAt(index);
				checked.setChecked(true);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		mFManager = getSupportFragmentManager();
		mArray.put(R.id.rb_gift_list, FrgHisRecharge.class);
		mArray.put(R.id.rb_storage_box, FrgHisCost.class);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// SparseArray keeps its keys in ascending order, so the page index is the rank of
		// checkedId among the two button ids; the smaller id maps to page 0.
		mPager.setCurrentItem(mArray.indexOfKey(checkedId));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateRootOptionMenu(menu);
	}
	
}

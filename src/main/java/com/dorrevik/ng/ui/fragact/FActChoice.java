/*
 * Hosts five pages in a ViewPager, each tied to one radio button id in mArray, and keeps the pager
 * and the radio group in step. Checking a button moves the pager to that id's index, and swiping
 * the pager checks the radio child at the same position. When page 0 becomes the primary item the
 * application is told the ad position is on; for any other page it is told it is off.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.ClassArrayPagerAdapter;
import com.dorrevik.ng.ui.fragment.FrgBase;
import com.dorrevik.ng.ui.fragment.FrgCategory;
import com.dorrevik.ng.ui.fragment.FrgChoiceItem;
import com.dorrevik.ng.ui.fragment.FrgHotest;
import com.dorrevik.ng.ui.fragment.FrgNewest;
import com.dorrevik.ng.ui.fragment.FrgTopic;
import com.dorrevik.ng.ui.widget.DLSlidingPlayView;

public class FActChoice extends FrgBase implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Maps each radio button id to its page class. SparseArray keeps keys sorted, so a page's
	 * index is its id's rank among these five ids, not the order of the put calls.
	 */
	private SparseArray<Class> mArray = new SparseArray<Class>(5);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mArray must be filled here, before onCreateView hands it to the pager adapter.
		initData();

	}

	private void initData() {
		mArray.put(R.id.rb_choiceness, FrgChoiceItem.class);
		mArray.put(R.id.rb_hot, FrgHotest.class);
		mArray.put(R.id.rb_new, FrgNewest.class);
		mArray.put(R.id.rb_special, FrgTopic.class);
		mArray.put(R.id.rb_category, FrgCategory.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.act_choice, null);
		mPager = (ViewPager) view.findViewById(R.id.pager);
		// A limit of 6 exceeds the five pages, so every page stays alive once created.
		mPager.setOffscreenPageLimit(6);
		// One intent is reused for every primary-item change; only its action is rewritten each
		// time.
		final Intent intent=new Intent();
		ClassArrayPagerAdapter pagerAdapter = new ClassArrayPagerAdapter(
				getChildFragmentManager(), mArray){
			@Override
			public void setPrimaryItem(ViewGroup container, int position,
					Object object) {
				// setPrimaryItem can run repeatedly for the same page, so the ad on or off call
				// may be sent more than once.
				super.setPrimaryItem(container, position, object);
				if(position==0){
					//广告API开始接口=====================================
					intent.setAction(DLSlidingPlayView.AdPosition.ADPOSITIONIDON.toString());
					DLApp.instance.handleAdPositionIntent(intent);
				}else{
					//广告API停止接口=====================================
					intent.setAction(DLSlidingPlayView.AdPosition.ADPOSITIONIDOFF.toString());
					DLApp.instance.handleAdPositionIntent(intent);
				}
			}
		};
		mPager.setAdapter(pagerAdapter);
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				((RadioButton) rgFunc.getChildAt(position)).setChecked(true);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});

		rgFunc = (RadioGroup) view.findViewById(R.id.rg_home_func);
		rgFunc.setOnCheckedChangeListener(this);
		((RadioButton) rgFunc.getChildAt(0)).setChecked(true);

		return view;
	}

	private ViewPager mPager;
	private RadioGroup rgFunc;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// indexOfKey gives the id's position among the sorted keys and returns a negative value
		// for an id that is not in mArray.
		mPager.setCurrentItem(mArray.indexOfKey(checkedId));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}

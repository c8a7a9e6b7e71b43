/*
 * Opens with an index and an array of image URLs, builds one FrgThumbnailDetail per URL through a
 * FragmentStatePagerAdapter, and starts the pager at the given index. The state pager adapter
 * keeps only fragments near the current page and saves the state of the others, so a long gallery
 * does not hold a fragment for every image at once.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragment.FrgThumbnailDetail;

/**
 * A game's screenshots full size, one FrgThumbnailDetail per page, opened at the one tapped.
 * Tapping an image closes the screen. It has no action bar, so it is a plain FragmentActivity.
 */
public class FActThumbnailDetail extends FragmentActivity {
	private static final String EXTRA_INDEX = "index";
	private static final String EXTRA_URLS = "urls";

	/**
	 * Built from the application context so any screen can create it; the index and the URL array
	 * travel as intent extras.
	 */
	public static Intent getThumbnailDetailIntent(int index, String[] urls) {
		Intent intent = new Intent(DLApp.instance.getBaseContext(), FActThumbnailDetail.class);
		intent.putExtra(EXTRA_INDEX, index);
		intent.putExtra(EXTRA_URLS, urls);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_thumbnail_detail);
		final String[] urls = getIntent().getStringArrayExtra(EXTRA_URLS);
		ViewPager pager = (ViewPager) findViewById(R.id.thumbnail_pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return FrgThumbnailDetail.newInstance(urls[position]);
			}

			@Override
			public int getCount() {
				return urls.length;
			}
		});
		// ViewPager clamps an index past the last page, and a missing index extra opens the first
		// image.
		pager.setCurrentItem(getIntent().getIntExtra(EXTRA_INDEX, 0));
	}
}

/*
 * Runs a banner carousel: a ViewPager fed by a BannerPagerAdapter, a title line and a row of page
 * markers, plus a Runnable that reposts itself and advances one page every 10 seconds. setAdapter
 * sets the title and markers for page 0, and the page-change listener keeps them in step after
 * that. A tap opens the detail screen for the current banner's refId. The paused flag and
 * autoSlideTask are shared by the Runnable, the broadcast receiver and the attach and detach
 * hooks: attaching restarts sliding and registers the receiver, detaching stops both, and the two
 * broadcast actions pause and resume sliding in between.
 */
package com.dorrevik.ng.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.BannerPagerAdapter;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.util.DeviceInfo;

import java.util.HashMap;

public class DLSlidingPlayView extends RelativeLayout {
	private BannerPagerAdapter adapter;
	private LayoutInflater inflater;
	private ChildViewPager viewPager;
	private LinearLayout dotLayout;
	private TextView titleView;
	private int adCount;
	private Context context;

	public DLSlidingPlayView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public DLSlidingPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * init
	 * 
	 * @param context
	 */
	private void init(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.banner_sliding_play_view, this);
		viewPager = (ChildViewPager) findViewById(R.id.vp_banner);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// Positions are taken modulo adCount to find the banner. Nothing happens until
				// setAdapter has stored the adapter.
				if (adapter != null) {
					HashMap<String, String> item = adapter.getBanners().get(
							position % adCount);
					String title = item.get("title");
					setTitle(title);
					updateDots(position % adCount);
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		viewPager.setOnTapListener(new ChildViewPager.OnTapListener() {
			
			@Override
			public void onTap() {
				
				if (adapter != null && viewPager != null) {
					HashMap<String, String> item = adapter.getBanners().get(
							viewPager.getCurrentItem());
					// The banner's refId must be a decimal integer string, or parseInt throws
					// inside the tap callback.
					int refId = Integer.parseInt(item.get("refId"));
					DLSlidingPlayView.this.context.startActivity(FActAppDetail
							.getIntent(refId));
				}
			}
		});
		titleView = (TextView) findViewById(R.id.tv_name);
		dotLayout = (LinearLayout) findViewById(R.id.ll_dot_label);
		paused = false;
		autoSlideTask = new Runnable() {
			
			@Override
			public void run() {
				// When the view is paused or has no pager, the task ends without reposting, so
				// sliding stays stopped until onAttachedToWindow or the resume broadcast posts it
				// again.
				if (!paused && viewPager != null) {
					int currentItem = viewPager.getCurrentItem();
					// Advances one page and wraps after the last one: with 4 banners, page 3 goes
					// to page 0.
					if (currentItem == adCount - 1) {
						currentItem = 0;
					} else {
						currentItem++;
					}
					// The finally block reposts even if setCurrentItem throws, and removing first
					// keeps only one pending copy of this task.
					try {
						viewPager.setCurrentItem(currentItem, true);
					} catch (Exception e) {
						
					}finally{
						removeCallbacks(this);
						postDelayed(this, 10000l);
					}
				}
			}
		};
		postDelayed(autoSlideTask, 10000);
	}

	/**
	 * set adapter If this method was called,it arrived adCount,selected number
	 * and title.
	 * 
	 * @param adapter
	 */
	public final void setAdapter(BannerPagerAdapter adapter) {
		if (viewPager != null && adapter != null) {
			viewPager.setAdapter(adapter);
			// The title and markers for page 0 are set directly here, because the page listener
			// ignores changes until the adapter field is assigned on the last line. The banner
			// list needs at least one entry, since entry 0 is read.
			viewPager.setCurrentItem(0);
			this.adCount = adapter.getCount();
			updateDots(0);
			HashMap<String, String> item = adapter.getBanners().get(0);
			String title = item.get("title");
			setTitle(title);
			this.adapter = adapter;
		}
	}

	/**
	 * Modify the first at the end of the page number
	 * 
	 * @param curpage
	 */
	private void updateDots(int curpage) {
		// Rebuilds every marker on each call: the current one is 20 by 3 dp and the others 8 by 3
		// dp, each with a 3 dp left margin. At density 2 that is 40x6 px, 16x6 px and 6 px.
		dotLayout.removeAllViews();
		float density = DeviceInfo.getDisplayMetrics().density;
		for (int i = 0; i < adCount; i++) {
			TextView dot = new TextView(context);
			if (i == curpage) {
				android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
						(int) (20 * density), (int) (3 * density));
				params.setMargins((int) (3 * density), 0, 0, 0);
				dot.setLayoutParams(params);
				dot.setBackgroundColor(0xffdbdda1);
			} else {
				android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
						(int) (8 * density), (int) (3 * density));
				params.setMargins((int) (3 * density), 0, 0, 0);
				dot.setLayoutParams(params);
				dot.setBackgroundColor(0xff948d8d);
			}

			dotLayout.addView(dot, i);
		}
	}

	/**
	 * set the text of title.
	 * 
	 * @param title
	 */
	private void setTitle(CharSequence title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			// The actions are the enum names registered in onAttachedToWindow, so endsWith matches
			// those two. Pausing also removes the pending slide, so no step runs while paused.
			if (action.endsWith(AdPosition.ADPOSITIONIDOFF.toString())) {
				DLSlidingPlayView.this
						.removeCallbacks(autoSlideTask);
				paused = true;
			}
			if (action.endsWith(AdPosition.ADPOSITIONIDON.toString())) {
				paused = false;
				DLSlidingPlayView.this.postDelayed(autoSlideTask, 10000l);
			}
		}
	};
	/**
	 * Per view, so one view's detach pauses only its own carousel.
	 */
	private boolean paused;
	private Runnable autoSlideTask;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attaching again undoes a detach: the carousel runs and its slide is posted once more.
		paused = false;
		// Removing before posting keeps at most one pending slide after repeated attaches.
		removeCallbacks(autoSlideTask);
		postDelayed(autoSlideTask, 10000l);
		IntentFilter filter = new IntentFilter();
		filter.addAction(AdPosition.ADPOSITIONIDOFF.toString());
		filter
				.addAction(AdPosition.ADPOSITIONIDON.toString());
		// Registered on the application's base context, and onDetachedFromWindow unregisters it
		// from that same context.
		DLApp.instance.getBaseContext().registerReceiver(receiver,
				filter);
	}
	/**
	 * Broadcast actions that resume and pause the auto sliding.
	 */
	public enum AdPosition {
		ADPOSITIONIDON,
		ADPOSITIONIDOFF
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(autoSlideTask);
		paused  = true;
		DLApp.instance.getBaseContext().unregisterReceiver(receiver);
	}
}

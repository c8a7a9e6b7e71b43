/*
 * A RadioGroup that animates the checked button. It wraps the caller's listener, and on each check
 * it hides the checked child and puts an ImageSwitcher in its place at the same index. The
 * switcher first shows a bitmap snapshot of the button, then 10 ms later changes to that button's
 * icon from iconMap with the push-up animations. The previously checked button is made visible
 * again and the old switcher removed, so the group holds at most one switcher.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.RadioGroup;
import android.widget.ViewSwitcher;

import com.dorrevik.ng.R;

/**
 * 增强型RadioGroup 加入 点击项目动画 效果
 * 
 */
public class EditWrape extends RadioGroup implements ViewSwitcher.ViewFactory {

	public EditWrape(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = LayoutInflater.from(context);
		resources = getResources();
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AnimationGroup);
		// This is -1 when the switcherBackground attribute is absent, and the switcher then keeps
		// its layout's background.
		bgResId = a.getResourceId(R.styleable.AnimationGroup_switcherBackground, -1);
		a.recycle();
		// Checked ids are looked up here for their icon. An id missing from this map gives 0,
		// which is not a drawable id.
		iconMap.put(R.id.home_rb_1, R.drawable.icon_home);
		iconMap.put(R.id.home_rb_2, R.drawable.icon_gift);
		iconMap.put(R.id.home_rb_3, R.drawable.icon_manager);
		iconMap.put(R.id.home_rb_4, R.drawable.icon_task);
	}

	/**
	 * radio check listener
	 */
	private OnCheckedChangeListener listener;
	/**
	 * 当前选择的RadioButton
	 */
	protected View selectedView;
	/**
	 * 动画截图容器
	 */
	protected ImageSwitcher switcher;
	protected Context context;
	protected LayoutInflater inflater;
	Resources resources;
	private int bgResId = -1;

	SparseIntArray iconMap = new SparseIntArray(4);

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {

		this.listener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup view, final int checkedId) {

				// The listener passed in is called first and must not be null.
				listener.onCheckedChanged(view, checkedId);
				final int childCount = view.getChildCount();
				for (int i = 0; i < childCount; i++) {
					final View child = view.getChildAt(i);
					if (child.getId() != checkedId) {
						continue;
					}
					if (switcher != null) {
						switcher.removeAllViews();
						removeView(switcher);
					}
					if (selectedView != null) {
						selectedView.destroyDrawingCache();
						selectedView.setVisibility(View.VISIBLE);
					}
					child.setVisibility(View.GONE);
					selectedView = child;

					switcher = (ImageSwitcher) inflater.inflate(
							R.layout.item_home_footer_outer, null);
					if (bgResId != -1) {
						switcher.setBackgroundResource(bgResId);
					}
					// The snapshot set below is not animated in when the switcher first shows;
					// only the later change to the icon animates.
					switcher.setAnimateFirstView(false);
					switcher.setFactory(EditWrape.this);

					// snapshot of the checked button
					child.measure(View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
							.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					child.layout(0, 0, child.getMeasuredWidth() + child.getPaddingRight()
							+ child.getPaddingLeft(), child.getMeasuredHeight());
					child.buildDrawingCache();
					Bitmap bitmap = child.getDrawingCache();
					switcher.setImageDrawable(new BitmapDrawable(resources,
							bitmap));
					switcher.setInAnimation(AnimationUtils.loadAnimation(
							context, R.anim.push_up_in));
					switcher.setOutAnimation(AnimationUtils.loadAnimation(
							context, R.anim.push_up_out));

					postDelayed(new Runnable() {

						@Override
						public void run() {
							Drawable d = resources.getDrawable(iconMap
									.get((child.getId())));
							switcher.setImageDrawable(d);
						}
					}, 10L);
					// Added at the button's index with its layout params, so it takes the button's
					// slot and the hidden button moves one index later.
					addView(switcher, indexOfChild(child),
							child.getLayoutParams());
					break;
				}
			}
		};
		super.setOnCheckedChangeListener(this.listener);
	}

	@Override
	public View makeView() {
		return inflater.inflate(R.layout.item_home_footer, null);
	}

}

/*
 * Bottom radio group that animates the checked button: the button is hidden and an ImageSwitcher
 * takes its slot, first showing a bitmap snapshot of the button and then switching to the icon
 * mapped to that button's id. All of this lives in the wrapper built by
 * setOnCheckedChangeListener, so nothing animates until a listener is set. Between checks,
 * mSwitcher and mCurrentView hold the inserted switcher and the hidden button, which the next
 * check removes and restores. makeView supplies the views the switcher alternates between.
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

public class AnimationGroup extends RadioGroup implements ViewSwitcher.ViewFactory {
    /** 切换容器 */
    protected ImageSwitcher mSwitcher;
    /** ViewFactory所用的Context的容器 */
    protected Context mContext;
    /** LayoutInflater */
    protected LayoutInflater mInflater;
    /** 当前的View */
    protected View mCurrentView;
    private OnCheckedChangeListener mCheckListener;
    /**
     * -1 means the switcherBackground attribute was absent, so the switcher keeps its layout's own
     * background.
     */
    private int mBackgroundRes = -1;
    Resources mResources;
    /** icon 的 id 映射*/
    SparseIntArray mIconMap = new SparseIntArray(4);

    public AnimationGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResources = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnimationGroup);
        mBackgroundRes = a.getResourceId(R.styleable.AnimationGroup_switcherBackground, -1);
        a.recycle();
        mIconMap.put(R.id.home_rb_1, R.drawable.icon_home);
        mIconMap.put(R.id.home_rb_2, R.drawable.icon_gift);
        mIconMap.put(R.id.home_rb_3, R.drawable.icon_manager);
        mIconMap.put(R.id.home_rb_4, R.drawable.icon_task);
    }

    @Override
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        // The caller's listener runs first, before any view changes, and must be non-null because
        // it is called without a check.
        mCheckListener = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                listener.onCheckedChanged(group, checkedId);
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    final View child = group.getChildAt(i);
                    if (child.getId() == checkedId) {
                        // Undo the previous check: drop the old switcher and show the button it
                        // replaced again.
                        if (mSwitcher != null) {
                            mSwitcher.removeAllViews();
                            removeView(mSwitcher);
                        }
                        if (mCurrentView != null) {
                            mCurrentView.destroyDrawingCache();
                            mCurrentView.setVisibility(View.VISIBLE);
                        }

                        // GONE rather than removed, so the child keeps its index and layout params
                        // for the switcher to reuse.
                        child.setVisibility(View.GONE);
                        mCurrentView = child;
                        
                        mSwitcher = (ImageSwitcher) mInflater.inflate(R.layout.item_home_footer_outer, null);
                        if (mBackgroundRes != -1) {
                            mSwitcher.setBackgroundResource(mBackgroundRes);
                        }
                        // The snapshot set below appears at once; only the later change to the
                        // icon is animated.
                        mSwitcher.setAnimateFirstView(false);
                        mSwitcher.setFactory(AnimationGroup.this);

                        // Measured with no limits and laid out by hand so that buildDrawingCache
                        // has a size to render, even though the child is now GONE.
                        child.measure(View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED));
                        int h = child.getMeasuredHeight();
                        child.layout(0, 0,child.getMeasuredWidth()+child.getPaddingRight()+child.getPaddingLeft(), h);
                        child.buildDrawingCache();
                        Bitmap b = child.getDrawingCache();
                        mSwitcher.setImageDrawable(new BitmapDrawable(mResources, b));

                        mSwitcher.setInAnimation(AnimationUtils.loadAnimation(mContext,
                                R.anim.push_up_in));
                        mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(mContext,
                                R.anim.push_up_out));

                        // Posting defers this until after the addView below; swapping to the icon
                        // plays the push-up out and in animations.
                        Runnable update = new Runnable() {
                            
                            @Override
                            public void run() {
                                Drawable target = mResources.getDrawable(mIconMap.get(child.getId()));
                                mSwitcher.setImageDrawable(target);
                            }
                        };
                        postDelayed(update, 10);
                        // Inserted at the hidden child's index with its layout params, so it fills
                        // the same slot.
                        addView(mSwitcher, indexOfChild(child), child.getLayoutParams());
                        break;
                    }
                }
            }
        };
        super.setOnCheckedChangeListener(mCheckListener);
    }

    @Override
    public View makeView() {
        // Each view the switcher alternates between is inflated from item_home_footer.
        return mInflater.inflate(R.layout.item_home_footer, null);
    }

}

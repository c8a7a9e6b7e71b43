/*
 * ViewPager that intercepts every touch and asks its parent not to intercept, so its page children
 * get no touches and enclosing scrollers leave its drags alone. A release within mTapSlop of the
 * press on both axes counts as a tap: it is reported through OnTapListener instead of going to the
 * pager.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ChildViewPager extends ViewPager {

    private PointF mDownPoint = new PointF();
    private PointF mCurPoint = new PointF();
    /**
     * In pixels, checked per axis: down at (100,100) and up at (103,97) is a tap; up at (104,100)
     * is not.
     */
    private float mTapSlop = 3f;
    private OnTapListener mTapListener;

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildViewPager(Context context) {
        super(context);
    }

    // 拦截所有触摸事件，统一交给onTouchEvent处理
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Updated on every event, so the UP check compares the final position.
        mCurPoint.x = ev.getX();
        mCurPoint.y = ev.getY();

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownPoint.x = ev.getX();
            mDownPoint.y = ev.getY();

            // 请求Parent不要拦截触摸事件
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // 请求Parent不要拦截触摸事件
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // 抬起位置与按下位置相差不超过mTapSlop时视为点击
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mCurPoint.x <= mDownPoint.x + mTapSlop && mCurPoint.x >= mDownPoint.x - mTapSlop
                    && mCurPoint.y <= mDownPoint.y + mTapSlop
                    && mCurPoint.y >= mDownPoint.y - mTapSlop) {
                
                if (mTapListener != null) {
                    mTapListener.onTap();
                }
                // The UP that forms a tap is consumed here and not passed to the pager.
                return true;
            }
        }

        return super.onTouchEvent(ev);
    }

    public final void setOnTapListener(OnTapListener l) {
        mTapListener = l;
    }

    public static interface OnTapListener {
        void onTap();
    }

}

/*
 * ViewPager whose scroll check reports any HorizontalScrollView under the touch as scrollable,
 * whatever its position or the drag direction. ViewPager then leaves a horizontal drag that starts
 * over such a view to that view instead of turning the page.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 自定义ViewPager<br>
 * 将HorizontalScrollView的触摸事件区域作为ViewPager翻页的触摸事件
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewPager(Context context) {
        super(context);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // True even when the scroll view is already at its end, so a drag starting over it still
        // goes to it.
        if (v instanceof HorizontalScrollView) {
            // 当前的v若为HorizontalScrollView时将其作为翻页的触摸区域
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

}

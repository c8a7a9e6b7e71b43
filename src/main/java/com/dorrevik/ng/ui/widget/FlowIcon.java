/*
 * Animates a view's image flying to the activity's cart counter. flyIcon takes the view's
 * drawable, or its background, and shows it in a full-screen overlay window at the view's screen
 * position. A translate added to the flow_icon_out set then moves it until its centre meets the
 * counter's centre, and the window is removed when the animation ends. The static isAnimating flag
 * lets only one flight run at a time.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.fragact.FActBase;

/**
 * 
 * 添加到购物车时候的一个Icon 从手机桌面上的一个位置上飞到购物车上.
 * 
 */
public class FlowIcon {

    /**
     * Set when the overlay window is added and cleared when it is removed, both on the early
     * return and at animation end. flyIcon does nothing while it is true.
     */
    static boolean isAnimating = false;

    public static void flyIcon(final FActBase act, final View view) {
        if (!isAnimating && (act != null) && (view != null)) {
            Drawable d;
            if (view instanceof ImageView) {
                d = ((ImageView) view).getDrawable();
            } else {
                d = view.getBackground();
            }
            if (d != null) {
                final int itemWidth = view.getMeasuredWidth();
                final int itemHeight = view.getMeasuredHeight();
                d.setBounds(0, 0, itemWidth, itemHeight);
                final int[] location = new int[2];
                view.getLocationOnScreen(location);
                final int viewLeft = location[0];
                final int viewTop = location[1];
                final WindowManager.LayoutParams windowParam = new WindowManager.LayoutParams();
                windowParam.type = WindowManager.LayoutParams.TYPE_PHONE;
                windowParam.format = PixelFormat.RGBA_8888;
                windowParam.gravity = Gravity.TOP | Gravity.LEFT;
                // The overlay takes no key focus, so input stays with the activity.
                windowParam.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                windowParam.width = WindowManager.LayoutParams.FILL_PARENT;
                windowParam.height = WindowManager.LayoutParams.FILL_PARENT;
                final RelativeLayout windowContainer = (RelativeLayout) LayoutInflater.from(act).inflate(
                        R.layout.winlayer, null);
                final ImageView iconView = (ImageView) windowContainer.findViewById(R.id.image);
                final WindowManager windowManager = (WindowManager) act
                        .getSystemService(Context.WINDOW_SERVICE);
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconView
                        .getLayoutParams();
                // The icon's margins come from the view's screen position, with
                // DLApp.statusBarHeight taken off the top.
                layoutParams.leftMargin = viewLeft;
                layoutParams.topMargin = viewTop
                        - DLApp.statusBarHeight;
                layoutParams.width = itemWidth;
                layoutParams.height = itemHeight;
                iconView.setImageDrawable(d);
                windowManager.addView(windowContainer, windowParam);
                isAnimating = true;
                final TextView cartNumText = act.getNumTextView();
                // Without a counter there is no target, so the window just added is removed and
                // the flag is reset.
                if (cartNumText == null) {
                    windowManager.removeView(windowContainer);
                    isAnimating = false;
                    return;
                }
                final int[] carButtonLocation = new int[2];
                cartNumText.getLocationOnScreen(carButtonLocation);
                // Example: a 60x60 view at (100, 800) and a 40x40 counter at (600, 40) give
                // offestX 600+20-30-100 = 490 and offestY 800+30-40-20 = 770. Translating by (490,
                // -770) puts the icon's centre at (620, 60), which is the counter's centre.
                final int offestX = (carButtonLocation[0] + (cartNumText.getWidth() / 2))
                        - (itemWidth / 2) - viewLeft;
                final int offestY = (viewTop + (itemHeight / 2)) - carButtonLocation[1]
                        - (cartNumText.getHeight() / 2);
                final TranslateAnimation translateAnimation = new TranslateAnimation(0, offestX, 0,
                        -offestY);
                translateAnimation.setDuration(600);
                final AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(act,
                        R.anim.flow_icon_out);
                set.addAnimation(translateAnimation);
                set.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        try {
                            // The flag check keeps the window from being removed twice, and an
                            // exception from removal is only printed.
                            if (isAnimating) {
                                isAnimating = false;
                                windowManager.removeView(windowContainer);
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                iconView.startAnimation(set);
            }
        }
    }
}

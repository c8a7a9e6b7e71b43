/*
 * Base fragment: back() returns false by default, and setMainMenuVisibility ties the options menu
 * to showing or hiding the fragment's view.
 */
package com.dorrevik.ng.ui.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 基类fragment，继承fragmentV4
 */
public class FrgBase extends Fragment {
    public boolean back() {
        return false;
    }

    /**
     *  设置菜单及Fragment视图的可见性
     */
    public void setMainMenuVisibility(boolean visibile){
        super.setMenuVisibility(visibile);
        // With no view yet, only the menu visibility changes.
        if(getView()!=null){
            getView().setVisibility(visibile ? View.VISIBLE: View.GONE);
        }
    }
}

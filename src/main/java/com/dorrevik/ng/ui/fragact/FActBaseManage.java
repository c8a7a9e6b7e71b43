/*
 * Abstract activity that adds batch selection to FActBase through a support ActionMode. Lists
 * report selection counts through changeListenr, and startActionMode opens the mode on the first
 * selection, keeps the SelectionMenu title and all-selected state current, and finishes the mode
 * when nothing is selected. The select-all popup and the end of the mode send SelectAction values
 * to registered BaseOperationForActionMode observers, which apply them to their own data.
 * Subclasses supply the action menu, its click handling and their pager fragment.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Context;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.selection.SelectAction;
import com.dorrevik.ng.ui.fragment.FrgBasePager;
import com.dorrevik.ng.ui.widget.PopupActions;
import com.dorrevik.ng.ui.widget.SelectionMenu;

import java.util.ArrayList;

/**
 * 有批量选择操作需求的页面。
 */
public abstract class FActBaseManage extends FActBase implements PopupActions.PopupItemClickListener {

    /**
     * Kept after the mode finishes. isShowActionMode, not null, tells whether it is live.
     */
    private ActionMode mActionMode;
    private SelectionMenu mSelectionMenu;

    protected Handler mHandler = new Handler();
    /**ActionMode是否处于显示状态*/
    private boolean isShowActionMode = false;

    /**观察者*/
    protected final ArrayList<BaseOperationForActionMode> mObservers = new ArrayList<BaseOperationForActionMode>();
    /**用于计数的所有条目数量*/
    private int mAllNums;


    /** 全选和非全选监听 **/
    protected CheckedStatusChangeListener changeListenr = new CheckedStatusChangeListener() {

        @Override
        public void checkedChange(int selectedCount, int allCount) {
            // The total is kept because the select-all popup has no counts of its own and reuses
            // it for the "N of N" title.
            mAllNums = allCount;
            startActionMode(selectedCount, allCount);
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterAll();
    }

   

    /** 供子类实现 **/
    protected abstract boolean createActionMode(ActionMode mode, Menu menu);


    /** 供子类实现 **/
    protected abstract boolean actionItemClicked(ActionMode mode, MenuItem item);

    @Override
    public boolean onPopupItemClick(int item) {
        switch (item) {
            case R.id.action_select_all:
                // Works as a toggle. When everything is selected it deselects and ends the mode.
                // Otherwise it selects all and sets the title to all of mAllNums. It always
                // returns false.
                if (mSelectionMenu.isAllSelected()) {
                    notifyChanged(SelectAction.DESELECT);
                    finishActionMode();
                } else {
                    notifyChanged(SelectAction.SELECTALL);
                    updateSelectionMenu(mAllNums, mAllNums);
                }
                break;
            default:
                break;
        }
        return false;
    }

    protected void notifyChanged(SelectAction action) {

        // The lock is the list itself, which is also used by register, unregister and
        // unregisterAll.
        synchronized (mObservers) {
            // Walking from the end means an observer that unregisters itself inside applySelectAction
            // does not shift the entries still to be visited. The lock is reentrant, so that
            // unregister does not block.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).applySelectAction(action);
            }
        }
    }

    /**
     * 全选和全不选监听
     * 
     */
    public interface CheckedStatusChangeListener {
        public void checkedChange(int selectedCount, int allCount);
    }

    /** 提供给子类的操作空间 **/
    public interface BaseOperationForActionMode {
        public void applySelectAction(SelectAction action);
    }

    /**
     * Register an class to be notified of data-set change events.
     * 
     * @param observer
     *            The BaseOperationForActionMode
     */
    public void registerObserver(BaseOperationForActionMode observer) {
        // Null observers are rejected. A second registration of the same observer throws instead
        // of being ignored, so each observer receives each action once.
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            if (mObservers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer
                        + " is already registered.");
            }
            mObservers.add(observer);
        }
    }

    /**
     * Unregister an class to be notified of data-set change events.
     * 
     * @param observer
     *            The BaseOperationForActionMode previously registered.
     */
    public void unregisterObserver(BaseOperationForActionMode observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            // Membership uses equals through indexOf. Removing an observer that was never
            // registered throws.
            int index = mObservers.indexOf(observer);
            if (index == -1) {
                throw new IllegalStateException("Observer " + observer
                        + " was not registered.");
            }
            mObservers.remove(index);
        }
    }

    /**
     * Remove all registered class(es).
     */
    public void unregisterAll() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    /**
     * 主要用于更新 ActionMode _共用
     * 
     * @param selectedCount
     * @param allCount
     */
    public void startActionMode(int selectedCount, int allCount) {
        // For example, 3 of 10 selected on the first call starts the mode, inflates the custom
        // view, creates the SelectionMenu and sets a title for 3 without the all-selected state. A
        // later call with 0 finishes the mode.
        if (selectedCount > 0) {
            if (!isShowActionMode) {// 没有显示状态 显示
                // Start action mode.
                mActionMode = startSupportActionMode(new SelectActionModeHandler());
                // If the mode cannot start, the flag stays false so the next count change tries
                // again.
                if (mActionMode == null) {
                    return;
                }
                isShowActionMode = true;
                final LayoutInflater inflater = (LayoutInflater) this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View customView = inflater.inflate(
                        R.layout.actionmode_customview_select, null);
                mActionMode.setCustomView(customView);
                mSelectionMenu = new SelectionMenu(this,
                        (Button) customView.findViewById(R.id.selection_menu),
                        this);
            }
            updateSelectionMenu(selectedCount, allCount);
        } else {
            finishActionMode();
        }
    }

    /**
     * Needs mSelectionMenu, which exists only after startActionMode has opened the mode once.
     */
    private void updateSelectionMenu(int selectedCount, int allCount) {
        mSelectionMenu.setTitle(getString(R.string.manage_select_count,
                selectedCount));
        mSelectionMenu.setAllSelected(selectedCount == allCount);
    }

    public void finishActionMode() {
        // Finishing runs onDestroyActionMode, which clears the flag and schedules DESELECT.
        if (mActionMode != null && isShowActionMode) {
            mActionMode.finish();
        }
    }

    /** 返回选中状态变化监听 */
    public CheckedStatusChangeListener getCheckedListener() {
        return changeListenr;
    }

    /** ActionMode接口 */
    class SelectActionModeHandler implements ActionMode.Callback {

        public SelectActionModeHandler() {
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return createActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
          return  actionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The flag is cleared at once so the next selection starts a new mode. DESELECT
            // reaches observers 500 ms later through mHandler. After select-all is undone from the
            // popup, observers therefore receive DESELECT a second time.
            isShowActionMode = false;
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    notifyChanged(SelectAction.DESELECT);
                }
            }, 500);
        }
    }

    public abstract FrgBasePager getBasePagerFragment();
}

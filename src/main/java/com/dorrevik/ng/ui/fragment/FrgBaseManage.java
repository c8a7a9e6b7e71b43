/*
 * Base for management pages whose lists support selection, driven by a FActBaseManage host
 * activity. onStart registers the fragment with the host and onStop unregisters it, so select
 * actions reach it only while started. onActivityCreated takes the host's checked-status listener,
 * and onCheckChanged passes selection counts to it. applySelectAction applies select-all, deselect
 * or delete to the adapter the subclass returns. Each lifecycle hook casts the activity to
 * FActBaseManage, so the host must be one.
 */
package com.dorrevik.ng.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevik.ng.adapter.SelectableAdapter;
import com.dorrevik.ng.ui.selection.SelectAction;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.ui.fragact.FActBaseManage;

import java.util.List;

/**
 * 管理页的基类
 */
public abstract class FrgBaseManage extends FrgBase implements
        FActBaseManage.BaseOperationForActionMode {
    /**
     * Application context from onCreateView; used to obtain the database on the first delete.
     */
    protected Context mContext;
    protected FActBaseManage.CheckedStatusChangeListener mChangeListener;
    protected Handler mHandler = new Handler();
    /**
     * Created lazily on the first DELETE action.
     */
    private DorrevikDatabase dbHelper;

    public abstract SelectableAdapter getAdapter();

    public abstract void deleteData(List<String> keys);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context outlives the activity, so holding it does not keep the activity
        // alive.
        mContext = inflater.getContext().getApplicationContext();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is null until here, which is why onCheckChanged checks for null.
        mChangeListener = ((FActBaseManage) getActivity()).getCheckedListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((FActBaseManage) getActivity()).registerObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((FActBaseManage) getActivity()).unregisterObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * For example, 3 of 10 items selected calls checkedChange(3, 10) on the host's listener.
     */
    public void onCheckChanged(int count, int totalCount) {
        if (mChangeListener != null) {
            mChangeListener.checkedChange(count, totalCount);
        }
    }

    @Override
    public void applySelectAction(SelectAction action) {
        // The host can send the action to several registered fragments; this check lets only the
        // visible one act.
        if (!isVisible()) {
            return;
        }
        SelectableAdapter adapter = getAdapter();
        switch (action) {
            case SELECTALL:
                adapter.selectAll();
                break;
            case DESELECT:
                adapter.clearSelected();
                break;
            case DELETE:
                // The instance comes from mContext, which is set in onCreateView.
                if (dbHelper == null) {
                    dbHelper = DorrevikDatabase.getInstance(mContext);
                }
                // Each selected key is removed from the adapter and recorded with insertGiftFlag.
                // The selection is cleared only after all keys are processed.
                for (String key : adapter.getSelectedKeys()) {
                    adapter.removeByKey(key);
                    dbHelper.insertGiftFlag(key);
                }
                adapter.clearSelected();
                break;
        }
    }
}

/*
 * Base adapter for multi-select lists that tracks selection by string key. itemKeys holds the
 * distinct keys of the current data, and selectedKeys the chosen subset. Rows report toggles
 * through itemListener, which updates the selection and passes the selected and total counts to
 * manager. setItems rebuilds the keys and drops selections that are no longer present.
 */
package com.dorrevik.ng.adapter;

import android.widget.BaseAdapter;

import com.dorrevik.ng.common.KeyProvider;
import com.dorrevik.ng.ui.fragment.FrgBaseManage;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to handle Select action
 */
public abstract class SelectableAdapter extends BaseAdapter {
    
    /**
     * Interface to notice Manage fragemnt whether checked-one-item be changed.
     */
    public interface CheckListener {
        public void onItemCheckChanged(KeyProvider item, boolean isChecked);
    }
    
    protected FrgBaseManage manager;
    /**
     * After setItems every entry is also in itemKeys. setItems replaces this list object rather
     * than editing it.
     */
    private List<String> selectedKeys = new ArrayList<String>();
    protected List<String> itemKeys = new ArrayList<String>();
    
    public SelectableAdapter(FrgBaseManage mng) {
        super();
        manager = mng;
    }
    
    public abstract void removeByKey(String key);
    protected CheckListener itemListener = new CheckListener() {

        @Override
        public void onItemCheckChanged(KeyProvider item, boolean isChecked) {
            if (isChecked) {
                addSelected(item);
            } else {
                removeSelected(item);
            }
            // Example: 2 of 5 selected calls onCheckChanged(2, 5).
            manager.onCheckChanged(selectedKeys.size(), itemKeys.size());
        }
        
    };
    
    /**
     * Handle select action of one item.
     */
    protected void addSelected(KeyProvider item) {
        // The contains check makes repeated adds do nothing, with no extra refresh.
        if (!selectedKeys.contains(item.getKey())) {
            selectedKeys.add(item.getKey());
            this.notifyDataSetChanged();
        }
    }
    
    /**
     * Handle cancel-select action of one item.
     */
    protected void removeSelected(KeyProvider item) {
        if (selectedKeys.contains(item.getKey())) {
            selectedKeys.remove(item.getKey());
            this.notifyDataSetChanged();
        }
    }
    
    /**
     * Handle select-all-items action.
     */
    public void selectAll() {
        selectedKeys.clear();
        // Copies every current key. manager.onCheckChanged is not called here.
        selectedKeys.addAll(itemKeys);
        this.notifyDataSetChanged();
    }
    
    /**
     * Cancel all selection
     */
    public void clearSelected() {
        selectedKeys.clear();
        this.notifyDataSetChanged();
    }
    
    /**
     * load data to adapter
     */
    public void setItems(List<? extends KeyProvider> data) {        
        itemKeys.clear();
        if (data != null) {
            for (int index = 0, size = data.size(); index < size; index++) {
                String key = data.get(index).getKey();
                // Duplicate keys are stored once, so itemKeys.size() counts distinct keys.
                if (!itemKeys.contains(key)) {
                    itemKeys.add(key);
                }
            }
        }
        // Example: selected {a, c} with new keys {a, b} leaves {a}. This method does not call
        // notifyDataSetChanged.
        List<String> keptKeys = new ArrayList<String>();
        for (String key : selectedKeys) {
            if (itemKeys.contains(key)) {
                keptKeys.add(key);
            }
        }
        selectedKeys = keptKeys;
    }
    
    
    protected boolean isSelected(KeyProvider item) {
        return selectedKeys.contains(item.getKey());
    }
    
    /**
     * Returns the live list, so edits by a caller change the selection. A list obtained before
     * setItems no longer follows later changes.
     */
    public List<String> getSelectedKeys() {
        return selectedKeys;
    }
}

/*
 * Shows the user's accounts from the API_GETNUMBOX request in a pull-to-refresh list, leaving out
 * any whose id is stored in the local deleted-accounts table at deletedAccountUri. API responses
 * arrive through update(), which refills the adapter and then drops the stored ids.
 * MyAsyncQueryHandler reads those ids asynchronously into mDeleteKeys. deleteData writes new ids
 * into that table, and a ContentObserver on the same uri re-runs the query so the list is filtered
 * again. Without login tokens the list is replaced by a login prompt, and a failed request shows a
 * retry view.
 */
package com.dorrevik.ng.ui.fragment;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.GiftAccountAdapter;
import com.dorrevik.ng.adapter.SelectableAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AccountInfo;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.ui.fragact.FActGiftAccountDetails;
import com.dorrevik.ng.ui.fragact.FActLogin;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.xlistview.XListView;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Gift management tab listing the accounts kept in the storage box.
 */
public class FrgGiftStorageBox extends FrgBaseManage
        implements AdapterView.OnItemClickListener, XListView.LoadListener, Observer {

    /**
     * These tokens tag operations sent to MyAsyncQueryHandler; only query completion is
     * overridden, so inserts finish without any handling here.
     */
    private static final int TOKEN_QUERY = 1;

    private static final int TOKEN_INSERT = 3;

    /**
     * Also used as the key for saving and formatting the list's last refresh time.
     */
    private static final String TAG = "FrgGiftStorageBox";

    private XListView lvContent;

    private GiftAccountAdapter mAdapter;

    private RequestLoading mRequestLoading;

    private View mLoginLayout;

    private View ivEmpty;

    /**
     * Holds the account ids found in the deleted-accounts table; created in onActivityCreated,
     * refilled on each non-empty query result and applied to the adapter.
     */
    private List<Integer> mDeleteKeys;

    private MyAsyncQueryHandler mQueryHandler;

    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both registrations are undone in onDestroy; the true argument makes the content observer
        // also fire for changes under descendant uris.
        ApiService.apiManager.addObserver(ApiType.API_GETNUMBOX, this);
        DLApp.instance.getContentResolver().registerContentObserver(DorrevikDatabase.AccountUris.deletedAccountUri,
                true, mObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApiDispatcher.clearObservers(new ApiType[]{ApiType.API_GETNUMBOX});
        DLApp.instance.getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater's context is kept for building the adapter in onActivityCreated and
        // getAdapter.
        mContext = inflater.getContext();
        View view = inflater.inflate(R.layout.common_list_storagebox, null);
        lvContent = (XListView) view.findViewById(android.R.id.list);
        lvContent.setPullRefreshEnable(true);
        // Load-more is off, so onLoadMore does nothing and responses take the refresh or plain
        // branch in update.
        lvContent.setPullLoadEnable(false);
        lvContent.setLoadListener(this);
        lvContent.setOnItemClickListener(this);

        ivEmpty = view.findViewById(android.R.id.empty);
        ((TextView) ivEmpty).setText(R.string.tips_no_gift_data);

        mRequestLoading = (RequestLoading) view.findViewById(R.id.error);
        mRequestLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {
            @Override
            public void requst() {
                // The retry view re-issues the same request as the first load.
                ApiService.requestManager.getMyItems(Integer.MAX_VALUE, ApiService.apiManager,
                        ApiService.apiManager, false, new int[0]);
            }
        });
        // The loading view stays visible until update() receives the first response or error.
        mRequestLoading.setLoading(true);
        mRequestLoading.setVisibility(View.VISIBLE);

        mLoginLayout = view.findViewById(R.id.login_layout);
        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(FActLogin.createIntent());
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts empty, and update() fills it from API responses.
        mAdapter = new GiftAccountAdapter(this, mContext, new ArrayList<AccountInfo>());
        lvContent.setAdapter(mAdapter);
        String time = TextUtil.formatLastTime(getActivity(), TAG);
        lvContent.setRefreshTime(time);
        ApiService.requestManager.getMyItems(Integer.MAX_VALUE, ApiService.apiManager, ApiService.apiManager, false,
                new int[0]);

        mDeleteKeys = new ArrayList<Integer>();
        mQueryHandler = new MyAsyncQueryHandler(getActivity().getContentResolver());
        // The API request and this query both run asynchronously and may finish in either order.
        // Each result path calls removeAccountsById, so the list ends up filtered either way.
        mQueryHandler.queryAllKey();
    }

    @Override
    public void onRefresh() {
        // This is the same request as the first load, except the fourth argument is true here.
        ApiService.requestManager.getMyItems(Integer.MAX_VALUE, ApiService.apiManager, ApiService.apiManager, true,
                new int[0]);
        // The header shows the time saved by the previous successful refresh, because the new time
        // is saved only when the response arrives in update().
        String time = TextUtil.formatLastTime(getActivity(), TAG);
        lvContent.setRefreshTime(time);
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public SelectableAdapter getAdapter() {
        // Creates the adapter here if it is asked for before onActivityCreated.
        if (mAdapter == null) {
            mAdapter = new GiftAccountAdapter(this, mContext, new ArrayList<AccountInfo>());
        }
        return mAdapter;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ApiDispatcher.ApiResponse) {
            ApiDispatcher.ApiResponse response = (ApiDispatcher.ApiResponse) data;
            switch (response.requestType) {
                case API_GETNUMBOX:
                    // With no login tokens, the list and empty view are hidden and the login
                    // prompt is shown; the loading view is still hidden below.
                    if (ApiDispatcher.oauthTokens == null) {
                        lvContent.setVisibility(View.GONE);
                        ivEmpty.setVisibility(View.GONE);
                        mLoginLayout.setVisibility(View.VISIBLE);
                    } else {
                        // A refresh replaces the list and records the refresh time, a load-more
                        // appends to it, and any other response, such as the first load, replaces
                        // the list without saving a time.
                        if (lvContent.isRefreshing()) {
                            mAdapter.clear();
                            mAdapter.appendAccounts((AccountInfo[]) response.data);
                            lvContent.stopRefresh();
                            CacheTimeUtil.saveTime(TAG, System.currentTimeMillis());
                        } else if (lvContent.isLoadingMore()) {
                            lvContent.stopLoadMore();
                            mAdapter.appendAccounts((AccountInfo[]) response.data);
                        } else {
                            mAdapter.clear();
                            mAdapter.appendAccounts((AccountInfo[]) response.data);
                        }
                        // the server's list still holds the accounts stored as deleted
                        mAdapter.removeAccountsById(mDeleteKeys);
                        lvContent.setVisibility(View.VISIBLE);
                        lvContent.setEmptyView(ivEmpty);
                        mLoginLayout.setVisibility(View.GONE);
                    }
                    // Runs for both branches, so the loading view goes away whether or not the
                    // user is logged in.
                    mRequestLoading.showLoadState(true);
                    mRequestLoading.setVisibility(View.GONE);
                    break;
            }
        } else if (data instanceof ApiDispatcher.ApiError) {
            ApiDispatcher.ApiError error = (ApiDispatcher.ApiError) data;
            switch (error.requestType) {
                // A failed account request shows the retry view in its failed state; errors for
                // other request types only raise a toast.
                case API_GETNUMBOX:
                    mRequestLoading.showLoadState(false);
                    mRequestLoading.setVisibility(View.VISIBLE);
                    break;
                default:
                    DLApp.showToastRes(R.string.response_error_1);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter != null) {
            // The item id, not the position, is used as the adapter index, so an item's id must
            // equal its index; rows reporting -1 are ignored.
            if (id != -1) {
                startActivity(FActGiftAccountDetails.getIntent((AccountInfo) mAdapter.getItem((int) id)));
            }
        }
    }

    @Override
    public void deleteData(List<String> keys) {
        // Deleting here means inserting each id into the deleted-accounts table. The accounts
        // leave the list once the provider reports the change and mObserver re-runs the query.
        mQueryHandler.deleteAllKey(keys);
    }

    /**
     * Callbacks are delivered through mHandler; any reported change under the deleted-account uri
     * starts a fresh id query.
     */
    ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mQueryHandler.queryAllKey();
        }
    };

    class MyAsyncQueryHandler extends AsyncQueryHandler {

        /**
         * Only the id column is read, and rows are sorted by id in descending order.
         */
        private String[] QUERY_PROJECTION = {
                "id"
        };

        public MyAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        public void queryAllKey() {
            startQuery(TOKEN_QUERY, null, DorrevikDatabase.AccountUris.deletedAccountUri, QUERY_PROJECTION, null, null,
                    "id DESC");
        }

        public void deleteAllKey(List<String> keys) {
            ContentValues values;
            for (int i = 0, count = keys.size(); i < count; i++) {
                values = new ContentValues();
                // Keys arrive as strings and are stored as integers, so a non-numeric key makes
                // parseInt throw NumberFormatException. Each key is a separate insert, and an
                // empty list inserts nothing.
                values.put("id", Integer.parseInt(keys.get(i)));
                startInsert(TOKEN_INSERT, null, DorrevikDatabase.AccountUris.deletedAccountUri, values);
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // A null or empty result returns early and leaves mDeleteKeys and the list as they
            // were.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            // Clearing first makes mDeleteKeys mirror only the current table; for example, rows
            // with ids 7 and 3 give [7, 3].
            mDeleteKeys.clear();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                mDeleteKeys.add(cursor.getInt(cursor.getColumnIndex("id")));
            }
            cursor.close();
            // mAdapter already exists here, because onActivityCreated creates it before starting
            // the first query.
            mAdapter.removeAccountsById(mDeleteKeys);
        }
    }
}

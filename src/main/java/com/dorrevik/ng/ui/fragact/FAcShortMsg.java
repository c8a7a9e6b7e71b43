/*
 * Lists messages newest first and keeps the list in step with the message provider. An
 * AsyncQueryHandler runs the query and the delete-all action off the main thread and hands results
 * back to the CursorAdapter. A ContentObserver on the message URI re-runs the query whenever the
 * data changes, for example when the detail screen marks a message read. The needRefresh flag
 * stops onResume from querying again once a result has arrived, unless a change came in since
 * then. Tapping a row opens FAcMsgDetails for that row's "id" column.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.ui.widget.CustomAlertDialog;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.xlistview.XListView;

/**
 * Show short message list.
 * 
 */
public class FAcShortMsg extends FActBase implements View.OnClickListener, AdapterView.OnItemClickListener{

    CursorAdapter mAdapter;
    private XListView mListView;
    private RequestLoading errorLoading;
    private ViewGroup bottomBar;
    private ViewGroup deletmsgBtn;
    private TextView mEmptyView;

    /**
     * True from start-up until a query completes, and set true again by each provider change.
     * While true, onResume queries and the observer cancels any query still pending.
     */
    private boolean needRefresh = true;

    private MsgQueryHandler mQueryHandler;

    /**
     * Created during construction on the activity's thread, so the observer's onChange is posted
     * to that thread and may touch views.
     */
    private Handler mHandler = new Handler();
    private static final int MSG_QUERY = 0;
    private static final int MSG_DELETE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayTitle(R.string.short_msg_title);
        displayHomeUp(true);
        setContentView(R.layout.msg_fac);
        bottomBar = (ViewGroup) findViewById(R.id.ll_operate);
        deletmsgBtn = (ViewGroup) findViewById(R.id.deletmsgBtn);
        deletmsgBtn.setOnClickListener(this);
        errorLoading = (RequestLoading) findViewById(R.id.error);
        errorLoading.setLoading(true);
        errorLoading.setVisibility(View.VISIBLE);
        mListView = (XListView) findViewById(android.R.id.list);
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
        mListView.setFooterDividersEnabled(false);
        mListView.setDivider(getResources().getDrawable(R.drawable.line));
        mListView.setDividerHeight(1);
        mListView.setHeaderDividersEnabled(false);
        mAdapter = new CursorAdapter(this, null, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView titleView = (TextView) view.findViewById(R.id.msg_title);
                TextView timeView = (TextView) view.findViewById(R.id.msg_time);
                TextView contentView = (TextView) view.findViewById(R.id.msg_content);
                // Rows with read=0 are drawn in darker grey (35,35,35), and read rows in lighter
                // grey (123,123,123).
                boolean isRead = cursor.getInt(cursor.getColumnIndex("read")) != 0;
                if (!isRead) {
                    titleView.setTextColor(Color.rgb(35, 35, 35));
                    timeView.setTextColor(Color.rgb(35, 35, 35));
                    contentView.setTextColor(Color.rgb(35, 35, 35));
                } else {
                    titleView.setTextColor(Color.rgb(123, 123, 123));
                    timeView.setTextColor(Color.rgb(123, 123, 123));
                    contentView.setTextColor(Color.rgb(123, 123, 123));
                }
                timeView.setText(cursor.getString(cursor.getColumnIndex("startDate")));
                // The content view shows the "title" column, not a content column; the query never
                // requests content.
                contentView.setText(cursor.getString(cursor.getColumnIndex("title")));
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return (LayoutInflater.from(context).inflate(R.layout.msg_item, parent, false));
            }
        };
        mListView.setAdapter(mAdapter);
        mEmptyView = (TextView) findViewById(android.R.id.empty);
        mEmptyView.setText(R.string.tips_secretary_no_data);
        // Setting the empty view makes the list show the no-data tip whenever the adapter holds no
        // rows, including after the cursor is cleared by a delete.
        mListView.setEmptyView(mEmptyView);
        mQueryHandler = new MsgQueryHandler(getContentResolver());
        mListView.setOnItemClickListener(this);
        // Passing true for descendants also reports changes to single-message URIs, such as the
        // read update made by the detail screen.
        getContentResolver().registerContentObserver(DorrevikDatabase.MsgUris.msgUri, true, mObserver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, R.string.msg_settings_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 0 is the settings entry added in onCreateOptionsMenu.
        if (item.getItemId() == 0) {
            FActGameSettingNavigation.launchMsgSettings(this);
        } else if(item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.deletmsgBtn:
            showDeleteDialog();
            break;
        default:
            break;
        }
    }

    private void showDeleteDialog() {
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setTitle(R.string.fav_tip_title);
        dialog.setMessage(R.string.confirm_delete_msg);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setPositiveButton(R.string.msg_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs the delete-all request asynchronously; the list is cleared in
                // onDeleteComplete, not here.
                mQueryHandler.deleteMsg();
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor(null) closes the adapter's current cursor.
        mAdapter.changeCursor(null);
        getContentResolver().unregisterContentObserver(mObserver);
        // Cancels any pending query or delete so no callback arrives for this destroyed activity.
        mQueryHandler.removeAllToken();
    }

    private void refreshData() {
        if (needRefresh) {
            mQueryHandler.startMsgQuery();
        }
    }

    ContentObserver mObserver = new ContentObserver(mHandler) {

        @Override
        public void onChange(boolean selfChange) {
            // A true flag means the earlier query may still be pending, so it is cancelled before
            // a new one is started.
            if (needRefresh) {
                mQueryHandler.cancelOperation(MSG_QUERY);
            }
            needRefresh = true;
            mQueryHandler.startMsgQuery();
        }

    };

    private class MsgQueryHandler extends AsyncQueryHandler {

        /**
         * "_id" is required by CursorAdapter, and "id" is the message id passed on to the detail
         * screen.
         */
        private String[] QUERY_COLUMNS = { "_id", "id",
                "startDate", "title",
                "read" };

        public MsgQueryHandler(ContentResolver cr) {
            super(cr);
        }

        void removeAllToken() {
            cancelOperation(MSG_QUERY);
            cancelOperation(MSG_DELETE);
        }

        void deleteMsg() {
            // Passes no selection, so the request covers the whole message URI and not one
            // message.
            startDelete(MSG_DELETE, null, DorrevikDatabase.MsgUris.msgUri, null, null);
        }

        void startMsgQuery() {
            // Keeps rows whose deleted column is not 1 and orders them by startDate descending, so
            // the newest is first.
            startQuery(MSG_QUERY, null, DorrevikDatabase.MsgUris.msgUri, QUERY_COLUMNS, "deleted" + "<>?",
                    new String[] { "1" }, "startDate" + " DESC");
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (isFinishing()) {
                return;
            }
            // changeCursor closes the previous cursor, so repeated refreshes don't leak cursors.
            mAdapter.changeCursor(cursor);
            // The delete bar is hidden when there are no messages, leaving nothing to delete.
            if (mAdapter.isEmpty()) {
                bottomBar.setVisibility(View.GONE);
            } else {
                bottomBar.setVisibility(View.VISIBLE);
            }
            needRefresh = false;
            // The loading indicator is shown only until the first result arrives; later refreshes
            // skip this.
            if (errorLoading.getVisibility() == View.VISIBLE) {
                errorLoading.showLoadState(true);
                errorLoading.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            if (isFinishing()) {
                return;
            }
            // The list is emptied straight away rather than re-queried; a provider change notice,
            // if one comes, triggers a fresh query through the observer.
            mAdapter.changeCursor(null);
            mListView.setEmptyView(mEmptyView);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter index is one less than the list position passed in, so a click on position 1
        // reads adapter row 0.
        Cursor c = (Cursor) mAdapter.getItem(position - 1);
        if (c != null) {
            FAcMsgDetails.msgDetail(this, c.getInt(c.getColumnIndex("id")));
        }
    }
}

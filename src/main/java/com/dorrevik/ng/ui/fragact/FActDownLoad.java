/*
 * Lists every row of the download table through a CursorAdapter fed by an AsyncQueryHandler, so
 * the query never runs on the main thread. startDownloadQuery gives the first load in onCreate and
 * runs again from the adapter's onContentChanged whenever the table changes; onQueryComplete then
 * swaps the new cursor into the adapter. Taps and long presses read url, state and paths from the
 * row's cursor by column position, so the order of QUERY_COLUMNS must match the indexes used in
 * bindView, onItemClick and onItemLongClick. onDestroy cancels any pending query and drops the
 * cursor.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.download.InstallManager;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.ui.widget.CustomAlertDialog;

/**
 * 下载管理: the rows of the download table with their state and progress. A tap does what the
 * state text says (pause, resume, install, open); a long press deletes the download.
 */
public class FActDownLoad extends FActBase implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * _id for the adapter, then the DownloadDb.PROJECTION columns this page reads, by position.
     */
    private static final String[] QUERY_COLUMNS = { "_id", "url", "name", "length", "size",
            "state", "savepath", "packageName" };

    /**
     * Token shared by startQuery and cancelOperation, so a new query can replace one that is still
     * waiting.
     */
    private static final int DOWNLOAD_QUERY = 0;

    private CursorAdapter mAdapter;
    private AsyncQueryHandler mQueryHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayTitle(R.string.dmanager_title);
        displayHomeUp(true);
        setContentView(R.layout.act_download);
        ListView listView = (ListView) findViewById(android.R.id.list);
        // The cursor observer re-runs the query on every write to the download table.
        mAdapter = new CursorAdapter(this, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Indexes follow QUERY_COLUMNS: 2 name, 3 length (bytes done), 4 size (total), 5
                // state. Progress is length*100/size, computed in long so big files do not
                // overflow before the division: 3,000,000 of 12,000,000 bytes gives 25. A size of
                // 0 shows 0 instead of dividing by zero.
                long length = cursor.getLong(3);
                long size = cursor.getLong(4);
                int state = cursor.getInt(5);
                ((TextView) view.findViewById(R.id.dl_name)).setText(cursor.getString(2));
                ((ProgressBar) view.findViewById(R.id.dl_progress))
                        .setProgress(size > 0 ? (int) (length * 100 / size) : 0);
                ((TextView) view.findViewById(R.id.dl_size)).setText(Formatter.formatFileSize(
                        context, length) + "/" + Formatter.formatFileSize(context, size));
                // Text and background are both chosen by the raw state int through DownloadStatus.
                TextView stateView = (TextView) view.findViewById(R.id.dl_state);
                stateView.setText(DownloadStatus.getDownStateText(context, state));
                stateView.setBackgroundResource(DownloadStatus.getBackgroundResId(state));
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // attachToRoot is false because the ListView adds the row itself; bindView fills
                // it afterwards.
                return LayoutInflater.from(context).inflate(R.layout.download_item, parent, false);
            }

            @Override
            protected void onContentChanged() {
                // Replaces the adapter's own reaction to a change with a fresh async query, whose
                // cursor arrives through onQueryComplete.
                startDownloadQuery();
            }
        };
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // A result that arrives while the activity is closing would leave an open cursor
                // with no adapter to close it, so it is closed here.
                if (isFinishing()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                // changeCursor closes the previous cursor.
                mAdapter.changeCursor(cursor);
            }
        };
        // Until this first query returns, the adapter has no cursor, so its count is 0 and the
        // empty view shows.
        startDownloadQuery();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Takes this page's own entry and search out of the menu the base class fills in.
        menu.removeItem(R.id.menu_dmanager);
        menu.removeItem(R.id.menu_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel comes first so a late onQueryComplete cannot swap in a cursor; changeCursor(null)
        // then closes the cursor still held.
        mQueryHandler.cancelOperation(DOWNLOAD_QUERY);
        mAdapter.changeCursor(null);
    }

    private void startDownloadQuery() {
        // Drops a query that has not started yet, so a burst of writes does not queue one query
        // per write.
        mQueryHandler.cancelOperation(DOWNLOAD_QUERY);
        mQueryHandler.startQuery(DOWNLOAD_QUERY, null, DataProvider.downloadUri, QUERY_COLUMNS,
                null, null, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's cursor moved to this row, so its values are read
        // at once.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        String url = cursor.getString(1);
        int state = cursor.getInt(5);
        // LOADED installs from the saved path (column 6), and INSTATLLED launches by package name
        // (column 7); every other state goes to addTask.
        if (state == DownloadStatus.LOADED.getData()) {
            InstallManager.getInstance().install(url, cursor.getString(6));
        } else if (state == DownloadStatus.INSTATLLED.getData()) {
            DownloadManager.launchApp(cursor.getString(7));
        } else {
            // addTask on an existing url is a toggle: a running or waiting task pauses, a paused
            // or failed one resumes.
            DownloadManager.getInstance().addTask(url);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        // url is copied into a final local because the cursor may have moved or been replaced by
        // the time the dialog button is pressed.
        final String url = cursor.getString(1);
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setTitle(R.string.fav_tip_title);
        dialog.setMessage(getString(R.string.dmanager_confirm_delete, cursor.getString(2)));
        dialog.setPositiveButton(R.string.msg_delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadManager.getInstance().deleteTasks(url);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}

/*
 * Adds an action bar item that opens the FActDownLoad screen and shows a badge counting download
 * rows in DataProvider.downloadUri whose state lies between the IDEL and PAUSE status codes.
 * onCreateActionView builds the view, wires the button, counts rows with one query and passes the
 * total to updateCount. countView is set only there, so updateCount has no visible effect before
 * that view exists.
 */
package com.dorrevik.ng.actionprovider;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.download.DownloadInfo;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.ui.fragact.FActDownLoad;

public class GoDownloadingActionProvider extends ActionProvider {

    Context context;
    private TextView countView;

    public GoDownloadingActionProvider(Context context) {
        super(context);
        this.context =  context;
    }

    @Override
    public View onCreateActionView() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.actionbar_item_go_downloading, null);
        ImageButton button = (ImageButton) view.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FActDownLoad.class);
                v.getContext().startActivity(intent);
            }
        });
        countView = (TextView) view.findViewById(R.id.num);

        int count = 0;
        // Only url and state are projected, and getColumnIndexOrThrow below depends on state being
        // among them.
        Cursor cursor =  context.getContentResolver().query(DataProvider.downloadUri,
                new String[] { "url", "state" }, null, null,
                null);
        if (cursor != null) {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
            // runs and count stays 0.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int state = cursor.getInt(cursor
                        .getColumnIndexOrThrow("state"));
                // Both bounds are inclusive, so a row counts when its state equals either code or
                // falls between them.
                if (state >= DownloadInfo.DownloadStatus.IDEL.getData()
                        && state <= DownloadInfo.DownloadStatus.PAUSE.getData()) {
                    count++;
                }

                cursor.moveToNext();
            }
            cursor.close();
        }
        updateCount(count);
        return view;
    }

    public final void updateCount(int count){
        if(countView != null){
            // A count of 0 or less gives empty text and INVISIBLE, which hides the badge but keeps
            // its space in the layout, while a count of 3 shows "3".
            countView.setText(count > 0 ? String.valueOf(count) : "");
            countView.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public final TextView getCountView(){
        return countView;
    }

    @Override
    public boolean onPerformDefaultAction() {
        Intent intent = new Intent(context, FActDownLoad.class);
        context.startActivity(intent);
        return true;
    }
}

/*
 * Shows one message, marks it read on open, and renders its content as HTML in a WebView. It loads
 * the message through a CursorLoader keyed by the message id from the launch intent. The loaded
 * dataType sets both the bottom button's look and what a click on it does: open the linked game's
 * detail page, or delete the message and close. The loader is restarted in onResume and destroyed
 * in onPause, so the view reloads each time the screen comes back.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.providers.DorrevikDatabase;

/**
 * Handle message detail actions, includes delete or show ,etc.
 * 
 */
public class FAcMsgDetails extends FActBase implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener{

    /**
     * Id read from the "id" extra; -1 means no id was given and the activity finishes.
     */
    private int msgId = -1;
    private WebView contentView;
    private TextView bottomBtn;
    /**
     * Kind of the loaded message: 1 makes the bottom button open the game detail for dataId, and
     * any other value makes it delete. Until the load finishes it stays 0, so a click before then
     * deletes.
     */
    private int dataType = 0;
    private int dataId = -1;
    
    /**
     * Starts this screen for one message; the id goes in the "id" extra that onCreate reads back.
     */
    public static void msgDetail(Context context, int msgId){
        Intent intent = new Intent(context, FAcMsgDetails.class);
        intent.putExtra("id", msgId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayTitle(R.string.short_msg_title);
        displayHomeUp(true);
        setContentView(R.layout.msg_details);
        Intent intent  = getIntent();
        if(intent == null){
            finish();
        }else{
            msgId = intent.getIntExtra("id", -1);
            if(msgId == -1){
                finish();
            }
        }
        contentView = (WebView) findViewById(R.id.wv1);
        contentView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Returning true for every URL stops links in the message HTML from loading inside this
        // WebView.
        contentView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        bottomBtn = (TextView) findViewById(R.id.bottomBtn);
        findViewById(R.id.deletmsgBtn).setOnClickListener(this);
        
        // Sets read=1 on the row at the message URI plus its id, so a list watching that URI can
        // redraw the message as read.
        ContentValues values = new ContentValues(1);
        values.put("read", 1);
        Uri.Builder builder = DorrevikDatabase.MsgUris.msgUri.buildUpon();
        builder.appendPath(String.valueOf(msgId));
        getContentResolver().update(builder.build(), values, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting rather than initializing loader 0 forces a fresh query even if an earlier
        // loader's result exists.
        getSupportLoaderManager().restartLoader(0,	null,	this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        getSupportLoaderManager().destroyLoader(0);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        contentView.destroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only these columns are read in onLoadFinished, and each is looked up by name there.
        String msgCols[] = {"content", "title",
                            "dataType", "dataId",
                            "startDate"};
        Uri.Builder builder = DorrevikDatabase.MsgUris.msgUri.buildUpon();
        builder.appendPath(String.valueOf(msgId));
        return new CursorLoader(this, builder.build(), msgCols, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (isFinishing()){
            data.close();
            return;
        }
        if(data != null){
            // Only the first row is used, since the URI targets a single message id.
            if(data.moveToFirst()){
                dataType = data.getInt(data.getColumnIndex("dataType"));
                // Called only after dataType is read, so the button matches the loaded message
                // rather than the default 0.
                invalidBottomBtn();
                String content = data.getString(data.getColumnIndex("content"));
                String timeStr = data.getString(data.getColumnIndex("startDate"));
                if(!TextUtils.isEmpty(content)){
                    // Falls back to the settings_alert_hint string when no "nickName" is cached.
                    String nickName = CacheTimeUtil.getString("nickName", getString(R.string.settings_alert_hint));
                    // The msg_format string takes the start date, nickname and content in that
                    // order, and the result is loaded as UTF-8 HTML.
                    String msg = getString(R.string.msg_format, timeStr, nickName, content);
                    contentView.loadDataWithBaseURL(null, msg, "text/html", "utf-8", null);
                }
                displayTitle(data.getString(data.getColumnIndex("title")));
                dataId = data.getInt(data.getColumnIndex("dataId"));
            }
            data.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.deletmsgBtn:
            // Mirrors invalidBottomBtn: type 1 shows the game-detail label, so the click opens
            // that game instead of deleting.
            if(dataType == 1){
                startActivity(FActAppDetail.getIntent(dataId));
            }else{
                Uri.Builder builder = DorrevikDatabase.MsgUris.msgUri.buildUpon();
                builder.appendPath(String.valueOf(msgId));
                getContentResolver().delete(builder.build(), null, null);
                finish();
            }
            break;
        default:break;
        }
    }
    
    /**
     * Picks the icon and label for the bottom button from dataType. Type 1 gets the game-detail
     * pair, and every other value, including ones not listed, gets the delete icon with the
     * delete_msg text.
     */
    private void invalidBottomBtn(){
        int resId = 0;
        int textId = R.string.delete_msg;
        switch(dataType){
            case 1:
                resId = R.drawable.ic_game_detail;
                textId = R.string.label_game_detail;
                break;
            case 0:
            case 2:
            case 3:
            default:resId = R.drawable.actionbar_delete;
                break;
        }
        bottomBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resId), null, null, null);
        bottomBtn.setText(textId);
    }
}

/*
 * Shows a dialog-styled screen that warns about the network, with a title, a message and two
 * buttons; the neutral button and one divider are hidden. Either button stores the
 * SHOW_ALERT_NO_MORE flag through CacheTimeUtil, starts ApiService with action com.dorrevik.ng.top
 * and a boolean cancel extra equal to that flag, then closes the screen. onCreate attaches the
 * shared listener, so no button acts before it runs.
 */
package com.dorrevik.ng.ui.fragact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.util.CacheTimeUtil;

/**
 * 网络提示框Activity
 */
public class NetworkAlertActivity extends Activity {
    private TextView mTitleTxt;
    private TextView mssageText;
    private Button mNegativeBtn, mPositiveBtn;
    /**
     * One listener serves both buttons and tells them apart by view id; any other id falls through
     * the switch and does nothing.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.negative_button:
                    // Negative button: the stored flag and the cancel extra are both true.
                    CacheTimeUtil.putBoolean("SHOW_ALERT_NO_MORE", true);
                    Intent intent = new Intent(NetworkAlertActivity.this, ApiService.class);
                    intent.setAction("com.dorrevik.ng.top");
                    intent.putExtra("cancel", true);
                    startService(intent);
                    finish();
                    break;
                case R.id.positive_button:
                    // Positive button: the stored flag and the cancel extra are both false.
                    CacheTimeUtil.putBoolean("SHOW_ALERT_NO_MORE", false);
                    Intent startIntent = new Intent(NetworkAlertActivity.this, ApiService.class);
                    startIntent.setAction("com.dorrevik.ng.top");
                    startIntent.putExtra("cancel", false);
                    startService(startIntent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dl_alert_dialog);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Uses the smaller screen side so the width is the same in either orientation; for
        // example, 1080x1920 gives 0.9 * 1080 = 972 px.
        int bestWidth = (int) (0.9 * Math.min(dm.widthPixels, dm.heightPixels));
        lp.width = bestWidth;
        getWindow().setAttributes(lp);

        mTitleTxt = (TextView) findViewById(R.id.title);
        mTitleTxt.setText(R.string.alert_network_title);

        mssageText = (TextView) findViewById(R.id.message);
        mssageText.setText(R.string.alert_network_tips);

        mNegativeBtn = (Button) findViewById(R.id.negative_button);
        mNegativeBtn.setOnClickListener(mListener);
        mNegativeBtn.setText(R.string.alert_network_notips);

        // Only the negative and positive buttons stay visible.
        findViewById(R.id.neutral_button).setVisibility(View.GONE);

        mPositiveBtn = (Button) findViewById(R.id.positive_button);
        mPositiveBtn.setText(R.string.alert_netowrk_contiune);
        mPositiveBtn.setOnClickListener(mListener);
        findViewById(R.id.line2).setVisibility(View.GONE);

    }
}

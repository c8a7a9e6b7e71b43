/*
 * Shows a titled dialog whose body is a layout inflated from a resource id, with optional confirm
 * and cancel buttons below it. newInstance puts the layout id and title id into the arguments
 * Bundle, and onCreate copies them into fields. onCreateDialog builds the inner dialog, and its
 * onCreate reads those fields along with the button texts and listeners. Call addConfirmListener
 * and addCancelListener before the dialog is created, because the buttons read these values only
 * while the inner dialog builds its content.
 */
package com.dorrevik.ng.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dorrevik.ng.R;

/**
 * 描述:等同AlertDialog，只是把内容看做来自R.layout的id
 */
public class FrgDialog extends DialogFragment {
    private int sourceId;
    private int titleId;
    private View.OnClickListener mConfirmListener;
    private View.OnClickListener mCancelListener;
    private String comfirmText;
    private String cancelText;

    /**
     * The text is also the button label; null or empty text hides the confirm button and the
     * shared divider.
     */
    public void addConfirmListener(String confirmString, View.OnClickListener listener) {
        mConfirmListener = listener;
        comfirmText = confirmString;
    }

    public void addCancelListener(String cancelString, View.OnClickListener listener) {
        mCancelListener = listener;
        cancelText = cancelString;
    }

    /**
     * The Bundle keys "child" and "titleId" must match the keys that onCreate reads back.
     */
    public static FrgDialog newInstance(int sourceId, int titleId) {
        FrgDialog r = new FrgDialog();
        Bundle b = new Bundle();
        b.putInt("child", sourceId);
        b.putInt("titleId", titleId);
        r.setArguments(b);
        return r;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourceId = getArguments().getInt("child");
        titleId = getArguments().getInt("titleId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // As an inner class, the dialog reads the fragment's fields directly when it builds its
        // content.
        Dialog b = new MyDialog(getActivity(), R.style.FacDialog);
        b.setCanceledOnTouchOutside(true);
        return b;
    }

    private class MyDialog extends Dialog {
        public MyDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.fac_dialog);
            TextView tvTitle = (TextView) findViewById(R.id.tv_share_title);
            // titleId is used as a string resource id.
            tvTitle.setText(titleId);
            ViewGroup container = (ViewGroup) findViewById(R.id.container);
            // With a null parent, the layout params of the inflated root are not applied, so the
            // container's own rules size it.
            View child = LayoutInflater.from(getContext()).inflate(sourceId, null);
            container.addView(child);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // The width is 70% of the shorter screen side, so 1080x1920 pixels gives 1080 * 0.7 =
            // 756 whatever the orientation.
            params.width = (int) (Math.min(dm.heightPixels, dm.widthPixels) * 0.7);
            Button btnConfirm = (Button) findViewById(R.id.confirmBtn);
            btnConfirm.setText(comfirmText);
            if (TextUtils.isEmpty(comfirmText)) {
                btnConfirm.setVisibility(View.GONE);
                findViewById(R.id.divider).setVisibility(View.GONE);
            } else if (null != mConfirmListener) {
                btnConfirm.setOnClickListener(mConfirmListener);
            }
            Button btnCancle = (Button) findViewById(R.id.cancelBtn);
            btnCancle.setText(cancelText);
            if (TextUtils.isEmpty(cancelText)) {
                btnCancle.setVisibility(View.GONE);
                // Hiding either button also hides the one divider they share.
                findViewById(R.id.divider).setVisibility(View.GONE);
            } else if (null != mCancelListener) {
                btnCancle.setOnClickListener(mCancelListener);
            }
            // The width set in params takes effect only once the attributes are written back here.
            getWindow().setAttributes(params);
        }
    }

}

/*
 * Shows toasts through a lazily created singleton that suppresses repeats of the same message or
 * string resource within 2 seconds. It also builds reward tips and non-cancelable loading dialogs.
 * The singleton holds the application context, so it can outlive any activity.
 */
package com.dorrevik.ng.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.ResTask;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.ui.widget.AnimatedToast;

import java.util.HashMap;

public final class ToastHelper {
    Context context;
    private static ToastHelper instance;
    /** 上次Toast显示时间 <ResId, LastTime>，可以用id或者message当键 */
    private HashMap<Object, Long> lastShownTimes;

    private ToastHelper(Context context) {
        this.context = context;
        this.lastShownTimes = new HashMap<Object, Long>();
    }

    public static ToastHelper getInstance() {
        if (instance == null) {
            // Built on first use from DLApp.instance, which must already be set.
            instance = new ToastHelper(DLApp.instance.getApplicationContext());
        }
        return instance;
    }

    public void showToast(String msg) {
        // A key is shown again only after more than 2000 ms. Entries are never removed, so the map
        // grows with each distinct message.
        if (lastShownTimes.get(msg) == null
                || System.currentTimeMillis() - lastShownTimes.get(msg) > 2000) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            lastShownTimes.put(msg, System.currentTimeMillis());
        }
    }

    public void showToastRes(int resId) {
        // resId is boxed to Integer, so resource keys never collide with the String message keys
        // in the shared map.
        if (lastShownTimes.get(resId) == null
                || System.currentTimeMillis() - lastShownTimes.get(resId) > 2000) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            lastShownTimes.put(resId, System.currentTimeMillis());
        }
    }

    /**
     * 创建奖励提示框
     * @param act
     * @param type
     * @param msgRes
     * @return
     */
    public static AnimatedToast createRewardToast(Activity act, ActionType type, int msgRes) {
        ResTask.TaskInfo task;
        // The reward stays empty when the tasks are not loaded or none matches type. The icon
        // shows only when the reward text sorts at or after "10" as a string, so an empty reward
        // shows no icon.
        String reward = "";
        if (ApiDispatcher.tasksByType != null
                && (task = ApiDispatcher.tasksByType.get(type)) != null) {
            reward = String.valueOf(task.money);
        }
        AnimatedToast tip = AnimatedToast.create(act, act.getString(msgRes, reward),
                act.getWindow().getDecorView());
        tip.showWithIcon(reward.compareTo("10") >= 0);

        return tip;
    }

    /**
     * 创建加载等待Dialog
     *
     * @param context
     * @return
     */
    public static Dialog createLoadingDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);
        // The dialog_view child becomes the dialog's content and fills the window.
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        return loadingDialog;
    }

    /**
     * 创建带提示内容的等待Dialog
     *
     * @param context 上下文
     * @param tipStr  提示内容
     * @return
     */
    public static Dialog createLoadingDialogWithText(Context context, String tipStr) {
        // Relies on the loading layout containing tipTextView, which findViewById looks for in the
        // content set by createLoadingDialog.
        Dialog dialog = createLoadingDialog(context);
        ((TextView) dialog.findViewById(R.id.tipTextView)).setText(tipStr);
        return dialog;
    }
}

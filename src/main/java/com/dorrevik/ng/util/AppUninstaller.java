/*
 * Two static actions on a game. uninstall passes the package name to UninstallManager.
 * handleGrabbedGift looks up whether the gift's channel has an installed package and builds a
 * dialog with the gift account and a copy button. Its positive button launches that package or
 * opens the game's detail page, and both buttons dismiss the dialog.
 */
package com.dorrevik.ng.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.AccountInfo;
import com.dorrevik.ng.bo.SaleSettingInfo;
import com.dorrevik.ng.download.DownloadManager;
import com.dorrevik.ng.download.UninstallManager;
import com.dorrevik.ng.providers.DorrevikDatabase;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.widget.CustomAlertDialog;

/**
 * Uninstalls a game, and shows the dialog that follows a grabbed gift.
 */
public final class AppUninstaller {

    /**
     * Uninstalls the game's local package through UninstallManager (root or the system screen).
     */
    public static void uninstall(Context context, int appId, String localPackageName) {
        // The package name alone tells UninstallManager what to remove.
        UninstallManager.getInstance().uninstall(context, localPackageName);
    }

    /**
     * Shows the grabbed gift's account with a copy button; the positive button launches the
     * game if it is installed, otherwise opens its detail page.
     */
    public static void handleGrabbedGift(final Activity activity,
            final SaleSettingInfo saleSettingInfo, AccountInfo accountInfo) {
        // A locally installed package for the channel switches
        // the positive button from details to launch.
        final String localPkgName = DorrevikDatabase.getInstance(activity)
                .getLocalPkgById(accountInfo.channelId);

        View contentView = LayoutInflater.from(activity).inflate(R.layout.gift_grabbed_content_layout, null);
        TextView tv = (TextView) contentView.findViewById(R.id.gift_key);
        // The account shown here is the gift key the user copies below.
        tv.setText(accountInfo.account);

        Button btn = (Button) contentView.findViewById(R.id.gift_copy_button);
        // The account travels in the button tag, and the copy
        // listener reads it from the clicked view.
        btn.setTag(accountInfo.account);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the tag set above rather than the captured accountInfo.
                TextUtil.copyToClipboard((String) v.getTag());
                DLApp.showToastRes(R.string.gift_copy_done);
            }
        });

        CustomAlertDialog tipsdialog = new CustomAlertDialog(activity);
        tipsdialog.setContentView(contentView);
        tipsdialog.setTitle(R.string.fav_tip_title);
        // The label is chosen once, when the dialog is built; the click handler tests the same
        // localPkgName, so the label and the action always agree.
        tipsdialog
                .setPositiveButton(
                        !TextUtils.isEmpty(localPkgName) ? R.string.gift_label_launch
                                // 启动
                                : R.string.label_game_detail, // 详情
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // 启动游戏
                                if (!TextUtils.isEmpty(localPkgName)) {
                                    // Launching needs only the package name; the detail page below
                                    // needs the sale setting's channel id.
                                    DownloadManager.getInstance().launchApp(localPkgName);
                                } else if ((saleSettingInfo != null) && (saleSettingInfo.channelTO != null)) {
                                    Intent intent = FActAppDetail.getIntent(saleSettingInfo.channelTO.id);
                                    activity.startActivity(intent);
                                }

                                // Reached in every case, including when saleSettingInfo or its
                                // channelTO is null and the button does nothing but close the
                                // dialog.
                                dialog.dismiss();
                            }
                        });
        tipsdialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        tipsdialog.show();
    }
}

/*
 * Shares either the client app or one game through ShareSDk. When the share succeeds for a
 * signed-in user with an unfinished share task, it reports that task as completed. The constructor
 * initialises ShareSDk, overrides each platform's BaseUrl from a stored setting and builds the
 * share listener; share() then assembles the text, image and link and starts the share. On success
 * the listener marks the task done, subscribes completionObserver under requestId and sends the
 * completion request. The observer unsubscribes and shows either a reward tip or a plain success
 * toast.
 */
package com.dorrevik.ng.util;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.BaseBo;
import com.dorrevik.ng.bo.ResTask;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.types.ActionType;
import com.dorrevik.ng.ui.fragact.FActBase;
import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.ShareListener;
import com.dorrevik.sharesdk.ShareSDk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public final class ShareHelper {

    private Activity activity;
    private AppInfo appInfo;
    /** 是否分享客户端 */
    private boolean clientApp;

    private ShareListener shareListener;
    /** 请求接口完成时使用 */
    private int requestId;

    public ShareHelper(Activity act, AppInfo appInfo, boolean clientApp) {
        this.activity = act;
        this.appInfo = appInfo;
        this.clientApp = clientApp;

        // The instance's hash code keys this helper's API_COMPLETION subscription, so
        // removeSubObserver in completionObserver drops only this helper's entry.
        this.requestId = hashCode();
        ShareSDk.initial(act);
        // The share platforms' hosts follow the sign-in host setting, as OAuthUtil's does; the
        // BaseUrl of assets/ShareSDK.xml is kept when the setting is not set.
        for (Map<String, String> platform : Arrays.asList(ShareSDk.retEachPlatInfor().retSinaInfor(),
                ShareSDk.retEachPlatInfor().retTencertInfor(), ShareSDk.retEachPlatInfor().retRenRInfor())) {
            // a platform that ShareSDK.xml lacks has no settings
            if (platform == null) {
                continue;
            }
            platform.put("BaseUrl", CacheTimeUtil.getString("SETTINGS_AUTH_HOST", platform.get("BaseUrl")));
        }
        // Toasts in this callback are posted with runOnUiThread, so they appear on the activity's
        // UI thread whichever thread invokes the callback.
        shareListener = new ShareListener() {
            @Override
            public void onShareCompletedListerner(boolean success) {
                if (success) {
                    // 获取任务信息
                    ResTask.TaskInfo task = null;
                    if (ApiDispatcher.tasksByType != null) {
                        task = ApiDispatcher.tasksByType.get(clientApp ? ActionType.SHARE_CLIENT_APP : ActionType.SHARE_GAME);
                    }
                    // A null oauthTokens counts as signed out; the server request needs a token, a
                    // known task for this share type, and that task not yet completed.
                    if (ApiDispatcher.oauthTokens == null || task == null || task.isCompletion) {
                        // 未登录或任务不存在或任务已完成
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                DLApp.showToastRes(R.string.share_success);
                            }
                        });
                    } else {
                        // The cached task is flagged first, so a second successful share before
                        // the response arrives takes the plain-toast branch instead of submitting
                        // again. The observer is registered before completeTask so the response is
                        // not missed.
                        task.isCompletion = true;

                        // 监听接口返回
                        ApiService.apiManager.addSubObserver(ApiType.API_COMPLETION, requestId, completionObserver);
                        // 提交任务完成的请求
                        ApiService.requestManager.completeTask(task.id, ApiService.apiManager, ApiService.apiManager, requestId);
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            DLApp.showToastRes(R.string.alert_share_fail);
                        }
                    });
                }
            }
        };
    }

    /**
     * Builds the PlatformParams for the chosen mode, then registers the listener before
     * ShareSDk.share so that the completion callback reaches this helper.
     */
    public void share() {
        PlatformParams params = new PlatformParams();
        String imagePath = null;

        if (clientApp) {
            params.setShareContent(activity.getString(R.string.share_client));

            // The launcher icon is copied from the assets into a file because the params take an
            // image path.
            imagePath = saveLauncherIcon();
            params.setShareimagePath(imagePath);

            params.setShareWxLinkUrl(activity.getString(R.string.url_client));
        } else {
            params.setShareContent(activity
                    .getString(R.string.share_content_detail, appInfo.name, appInfo.id));

            // The lookup key is the hdIcon URL with this fixed prefix. It must equal the key the
            // image cache stored it under, or no icon is found: Volley keys the detail page's
            // wrap_content icon by size 0x0 and the view's scale type.
            String cacheKey = "#W0#H0#S" + ImageView.ScaleType.FIT_CENTER.ordinal() + appInfo.hdIcon;
            // When the icon is not in the memory cache, imagePath stays null and the game is
            // shared without an image.
            Bitmap bitmap = DLApp.imageCache.getBitmap(cacheKey);
            if (bitmap != null) {
                File file = new File(StorageUtil.getDownloadDir(), "app_icon.png");
                // The cached bitmap is shrunk to at most 32 KB of PNG data and written over
                // app_icon.png on every share.
                saveBitmap(bitmap, file);
                imagePath = file.getAbsolutePath();
            }
            params.setShareimagePath(imagePath);

            params.setShareWxLinkUrl(activity.getString(R.string.url_game, appInfo.id));
        }

        ShareSDk.setShareCompleted(shareListener);
        ShareSDk.share(params);
    }

    /**
     * 从APK中读取图标，并保存文件
     * @return 文件的绝对路径
     */
    private String saveLauncherIcon() {
        // The path is returned whether or not the asset copy succeeds; an IOException is only
        // logged, so the file may be absent or incomplete.
        File file = new File(StorageUtil.getDownloadDir(), "ic_launcher.png");

        AssetManager am = activity.getAssets();
        try {
            InputStream in = am.open("ic_launcher.png");
            copyStream(in, file);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }

    /**
     * Copies source into file in 4096-byte chunks until read returns -1; the caller keeps
     * ownership of source and closes it. Errors are logged and leave whatever has already been
     * written.
     */
    private static void copyStream(InputStream source, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            byte[] bytes = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = source.read(bytes)) != -1) {
                out.write(bytes, 0, bytesRead);
            }
            out.flush();
            out.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 保存Bitmap至文件
     *
     * @param bitmap
     * @param file
     */
    private static void saveBitmap(Bitmap bitmap, File file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap = compressBitmap(bitmap);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 压缩图片使其小于32K
     *
     * @param bitmap
     * @return
     */
    private static Bitmap compressBitmap(Bitmap bitmap) {
        // Each side is scaled by 1/sqrt(ratio), so the pixel count drops by the ratio. Example: a
        // 200x200 bitmap encoding to 128 KB has ratio 4 and becomes 100x100. PNG size does not
        // fall exactly in proportion, so the method recurses on the scaled bitmap until it
        // measures 32 KB or less.
        double expectSize = 32;// KB
        double actualSize = getBitmapSize(bitmap) / 1024.0;
        if (actualSize > expectSize) {
            double scale = actualSize / expectSize;
            double targetWidth = bitmap.getWidth() / Math.sqrt(scale);
            double targetHeight = bitmap.getHeight() / Math.sqrt(scale);
            float scaleWidth = (float) targetWidth / bitmap.getWidth();
            float scaleHeight = (float) targetHeight / bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                    true);
            return compressBitmap(bitmap);
        } else {
            return bitmap;
        }
    }

    /**
     * Measures the size by really encoding the bitmap to PNG in memory, once for each recursion
     * step of compressBitmap.
     */
    private static int getBitmapSize(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return baos.size();
    }

    /**
     * Field initialisers run before the constructor body, so the listener built there always sees
     * this observer as non-null.
     */
    private Observer completionObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Removing the subscription first makes this a one-shot handler for this helper's
            // requestId.
            ApiService.apiManager.removeSubObserver(ApiType.API_COMPLETION, requestId);
            if (data instanceof ApiDispatcher.ApiResponse) {
                // The payload is cast to BaseBo and the activity to FActBase, so this helper must
                // run inside an FActBase; a statusCode of 200 means the server accepted the
                // completion.
                if (((BaseBo) ((ApiDispatcher.ApiResponse) data).data).statusCode == 200) {
                    // 提交任务完成成功
                    ((FActBase) activity).tips(
                            clientApp ? ActionType.SHARE_CLIENT_APP : ActionType.SHARE_GAME,
                            R.string.alert_share_success);
                } else {
                    DLApp.showToastRes(R.string.share_success);
                }
            }
        }
    };
}

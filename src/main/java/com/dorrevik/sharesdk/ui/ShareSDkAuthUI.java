/*
 * Runs a browser-based authorization flow in a WebView for one platform, picked by an index into
 * the all-platforms string array. onCreate inflates the page, and initialDatas builds that
 * platform's authorize request and loads it through requestAuthority. When a finished page's URL
 * holds "code=", exchangeRedirectCode pulls out the code. For Sina it posts the code back through
 * the WebView; for Tencent and RenRen it starts a background token request. Results come in
 * through the "rethandler" JavaScript bridge into onAuthResult, or through a
 * ParserAccessTokenListener that posts to mHandler, and both paths end in finishedAuth. The fields
 * currentNeed2Auth, authHandler and isJustAuthority are set once during setup and read by every
 * later step.
 */
package com.dorrevik.sharesdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.api.ParserAccessTokenListener;
import com.dorrevik.sharesdk.api.RenRenNShareSDKApi;
import com.dorrevik.sharesdk.api.SinaWeiboShareSDKApi;
import com.dorrevik.sharesdk.api.TencentWeiboShareSDKAPi;
import com.dorrevik.sharesdk.sina.authority.params.AuthResultHandler;
import com.dorrevik.sharesdk.utils.CommonLoadToolsUtils;
import com.dorrevik.sharesdk.utils.Constants;
import com.dorrevik.sharesdk.utils.LogUtil;
import com.dorrevik.sharesdk.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

/**
 * 处理授权
 * 
 */
public class ShareSDkAuthUI extends Activity implements AuthResultHandler.AuthFinsdAuthListener {

    /**
     * Bundle key the token listeners use to pass their success flag to mHandler; handleMessage
     * reads the same key, and a missing key reads as false.
     */
    private static final String STATE = "STATE";

    private static final String TAG = "ShareSDkAuthUI";

    /**
     * 授权获取的view
     */
    private View authPage = null;

    /**
     * 显示授权网页
     */
    private WebView showPage = null;

    /**
     * 当前授权状态中在哪一个平台
     */
    private int currentNeed2Auth = 0;

    /**
     * bundle格式 分享数据信息
     */
    private Bundle shareDatas = null;

    /**
     * 用數組表示出所有的平台
     */
    private String[] platforms = null;

    /**
     * 对返回结果的处理
     */
    private AuthResultHandler authHandler = null;
    
    private Thread tokenThread = null;
    
    /**
     * Set only while the token thread is created and started; the finally block clears it right
     * after start, so it does not cover the request itself.
     */
    private boolean locked = false;
    

    /**
     * Taken from the Intent, defaulting to true. When true, success moves on to ShareSDKCommonUI;
     * when false, the result goes back to the caller through setResult.
     */
    private boolean isJustAuthority = false;

    /**
     * The launching Intent, kept only when isJustAuthority is false; finishedAuth adds the result
     * extras to it and returns it.
     */
    private Intent justAuthorityIntent = null;

    private ProgressBar loadingAuthority = null;

    /**
     * 根据不同的请求标志设置不同的相应结果
     */
    Handler mHandler = new Handler() {

        // mHandler is created together with the activity, so messages posted from the token
        // threads are handled on the main thread, where finishedAuth can show toasts and start or
        // finish activities.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle datas = msg.getData();
            boolean isSuccess = datas.getBoolean(STATE);
            finishedAuth(isSuccess, currentNeed2Auth);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authPage = LayoutInflater.from(ShareSDkAuthUI.this).inflate(R.layout.dorrevik_sharesdk_authoritypage_layout,
                null);
        // The position index from the Intent indexes this array, and its entries are matched
        // against Constants.SINAPLATNODE, TENCENTPLATNODE and RENRENNPLATNODE.
        platforms = getResources().getStringArray(R.array.dorrevik_sharesdk_all_platforms);
        setContentView(authPage);
        initialView();

    }

    /**
     * 初始化view
     */
    private void initialView() {
        showPage = (WebView) authPage.findViewById(R.id.dorrevik_sharesdk_authority_page);
        loadingAuthority = (ProgressBar) authPage.findViewById(R.id.authority_progress);
        initialDatas();
    }

    /**
     * 初始化数据
     */
    private void initialDatas() {
        shareDatas = getIntent().getExtras();
        isJustAuthority = getIntent().getBooleanExtra(Constants.JUST_ASK_AUTHORITY, true);
        if (!isJustAuthority) {
            // Each mode reads the position under its own key: AUTH_POSITION when only a result is
            // wanted, POSITON otherwise.
            currentNeed2Auth = getIntent().getIntExtra(Constants.AUTH_POSITION, -1);
            justAuthorityIntent = getIntent();
        } else {
            currentNeed2Auth = getIntent().getIntExtra(Constants.POSITON, -1);
        }
        // With -1 (extra absent) nothing is loaded and the page stays blank. An index past the
        // array end throws ArrayIndexOutOfBoundsException, and a name matching none of the three
        // branches also loads nothing.
        if (currentNeed2Auth != -1) {
            String platForm = platforms[currentNeed2Auth];
            if (platForm.equals(Constants.SINAPLATNODE)) {

                requestAuthority(false, SinaWeiboShareSDKApi.getInstance(ShareSDkAuthUI.this).retAuthCGI(),
                        SinaWeiboShareSDKApi.getInstance(ShareSDkAuthUI.this.getApplicationContext()).retAuthParams()
                                .getAuthParams());
            } else if (platForm.equals(Constants.TENCENTPLATNODE)) {
                requestAuthority(false, TencentWeiboShareSDKAPi.getInstance(ShareSDkAuthUI.this).retAuthorityCgi(),
                        TencentWeiboShareSDKAPi.getInstance(ShareSDkAuthUI.this).retAuthparams().getAuthParams());
            } else if (platForm.equals(Constants.RENRENNPLATNODE)) {
                requestAuthority(false, RenRenNShareSDKApi.getInstance(ShareSDkAuthUI.this).retAuthorityCgi(),
                        RenRenNShareSDKApi.getInstance(ShareSDkAuthUI.this).retAuthparams().getAuthParams());
            }
        }
    }

    /**
     * 请求授权
     */
    private void requestAuthority(boolean isSina, String url, Map<String, String> params) {
        String authCGI = CommonLoadToolsUtils.retGetMthDatas(url, params);
        // rethandler is there for the platform's own pages (authorise, token) only
        Uri platform = Uri.parse(url);
        final String platformPages = platform.getScheme() + "://" + platform.getEncodedAuthority() + "/";
        authHandler = new AuthResultHandler();
        authHandler.setFinishedAuth(ShareSDkAuthUI.this);
        // Registered before the first load so the platform's own pages can reach the bridge from
        // the start.
        showPage.addJavascriptInterface(authHandler, "rethandler");
        showPage.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.error(TAG, "url = " + url);
                // Checked on each navigation the WebView offers here: the bridge stays only for
                // URLs under the platform prefix and is removed for any other site. Returning the
                // super result lets the WebView load the URL itself.
                if (url.startsWith(platformPages)) {
                    showPage.addJavascriptInterface(authHandler, "rethandler");
                } else {
                    showPage.removeJavascriptInterface("rethandler");
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A finished URL with "code=" is the redirect, and it goes to the token exchange.
                // Any other page has its body HTML handed to rethandler.parserWebViewRetJSON,
                // which reports back to onAuthResult because this activity is its listener.
                if (url.contains("code=")) {
                    exchangeRedirectCode(url);
                } else {
                    showPage.loadUrl("javascript:window.rethandler.parserWebViewRetJSON(document.body.innerHTML);");
                    super.onPageFinished(view, url);
                }

            }

        });

        // Required both for the injected javascript: URL and for the bridge calls.
        showPage.getSettings().setJavaScriptEnabled(true);

        showPage.loadUrl(authCGI);

    }

    /**
     * 获取从重定向的url中获取 code=后面的信息，然后进行 信息交换
     * 
     * @param redirectUrl
     */
    private String exchangeRedirectCode(String redirectUrl) {
        // Returns null on every path, so callers get nothing back. Sina and RenRen take the text
        // after the last "=", so a URL ending "?code=abc" gives "abc".
        String platForm = platforms[currentNeed2Auth];
        if (platForm.equals(Constants.SINAPLATNODE)) {
            int startIndex = redirectUrl.lastIndexOf("=");
            String code = redirectUrl.substring(startIndex + 1);

            // The code is added to Sina's token parameters and posted through the WebView itself.
            // The response page then finishes without "code=" in its URL, so onPageFinished passes
            // its body to the bridge.
            Map<String, String> keys = SinaWeiboShareSDKApi.getInstance(ShareSDkAuthUI.this).retAuthAccessToken();
            String sinaReqCgi = SinaWeiboShareSDKApi.getInstance(ShareSDkAuthUI.this).retReqAccessTokenCGI();
            keys.put("code", code);
            postDatas(sinaReqCgi, CommonLoadToolsUtils.retPostMthDatas(keys));
        } else if (platForm.equals(Constants.TENCENTPLATNODE)) {
            // Tencent splits the query into pairs, so "?code=abc&openid=9" gives {code=abc,
            // openid=9}. Without "?", indexOf returns -1 and the whole URL is split. Pairs with no
            // value are skipped.
            int startIndex = redirectUrl.indexOf("?");

            redirectUrl = redirectUrl.substring(startIndex + 1);
            String[] datas = redirectUrl.split("&");
            Map<String, String> tencentDatas = null;
            if (datas.length > 0) {
                tencentDatas = new HashMap<String, String>();
                for (int i = 0; i < datas.length; i++) {
                    System.out.println(datas[i]);
                    String[] keyAndValue = datas[i].split("=");
                    if (keyAndValue.length > 1) {
                        // A value that itself contains "=" keeps only the text up to its first
                        // "=".
                        tencentDatas.put(datas[i].split("=")[0], datas[i].split("=")[1]);
                    }
                }
            }
            if (tencentDatas.get("code") != null) {
                askParserAccessToken(tencentDatas.get("code"));
            }

        }else if (platForm.equals(Constants.RENRENNPLATNODE)) {
            int startIndex = redirectUrl.lastIndexOf("=");
            String code = redirectUrl.substring(startIndex + 1);  
            askParserRenRAccessToken(code);
            
        }
        return null;
    }

    /**
     * 请求变成get请求，此时重新修改成post请求
     * 
     * @param wrapUrl
     * @param datas
     */
    private void postDatas(String wrapUrl, String datas) {
        // Hides the WebView behind the spinner while the token response loads. The bridge is added
        // again because the last navigation may have removed it, and the response page needs it.
        showPage.setVisibility(View.GONE);
        startLoading(true);
        showPage.addJavascriptInterface(authHandler, "rethandler");
        showPage.postUrl(wrapUrl, EncodingUtils.getBytes(datas, Constants.BASE64_CODE));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For any key, if the WebView has history, loading stops and a cancel toast is shown. The
        // key still goes to super, so Back keeps its default behaviour.
        if (showPage.canGoBack()) { // WebView可以退到上一记录
            if (showPage != null) {
                showPage.stopLoading();
            }
            ToastUtil.getInstance(this).makeText(R.string.dorrevik_sharesdk_cancel_share);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAuthResult(boolean isAuth) {

        // A false result is ignored and the page stays open. The Tencent branch saves nothing, so
        // a bridge result for Tencent reaches finishedAuth as failure; Tencent's real result comes
        // through askParserAccessToken.
        if (isAuth) {
            LogUtil.error(TAG, "auth result received");
            boolean isSavedSuccess = false;
            String platForm = platforms[currentNeed2Auth];
            if (platForm.equals(Constants.SINAPLATNODE)) {
                isSavedSuccess = SinaWeiboShareSDKApi.getInstance(ShareSDkAuthUI.this).saveRetsults(
                        authHandler.getRetDatas());
            } else if (platForm.equals(Constants.TENCENTPLATNODE)) {

            }else if (platForm.equals(Constants.RENRENNPLATNODE)) {
                isSavedSuccess = RenRenNShareSDKApi.getInstance(ShareSDkAuthUI.this).saveRetsults(
                        authHandler.getRetDatas());
            }
            finishedAuth(isSavedSuccess, currentNeed2Auth);
        }
    }

    /**
     * 对授权请求的反馈的处理
     * 
     * @param isSuccessed
     * @param position
     *            当前进入授权的平台位置
     */
    private void finishedAuth(boolean isSuccessed, int position) {
        // The two modes either return a result Intent to the caller or, on success, open
        // ShareSDKCommonUI with the same position and the original share extras. Both modes show a
        // success or failure toast and finish this activity.
        if (!isJustAuthority) {
            justAuthorityIntent.putExtra(Constants.AUTH_POSITION, position);
            justAuthorityIntent.putExtra(Constants.JUST_RET_AUTHORITY_RESULT, isSuccessed);
            if (isSuccessed) {
                ToastUtil.getInstance(ShareSDkAuthUI.this).makeText(R.string.dorrevik_sharesdk_authority_successed);
            } else {
                ToastUtil.getInstance(ShareSDkAuthUI.this).makeText(R.string.dorrevik_sharesdk_authority_failure);
            }
            justAuthorityIntent.putExtras(shareDatas);
            setResult(Activity.RESULT_OK, justAuthorityIntent);
            finish();
        } else {
            if (isSuccessed) {
                ToastUtil.getInstance(ShareSDkAuthUI.this).makeText(R.string.dorrevik_sharesdk_authority_successed);
                Intent shareIntent = new Intent(ShareSDkAuthUI.this, ShareSDKCommonUI.class);
                shareIntent.putExtra(Constants.POSITON, position);
                shareIntent.putExtras(shareDatas);
                startActivity(shareIntent);
                finish();
            } else {
                ToastUtil.getInstance(ShareSDkAuthUI.this).makeText(R.string.dorrevik_sharesdk_authority_failure);
                finish();
            }
        }
    }

    /**
     * 开始请求腾讯微博的请求内容
     * 
     * @param code
     */
    private void askParserAccessToken(final String code) {
        // The listener is registered before the thread starts, so a fast result still reaches
        // mHandler and then finishedAuth on the main thread.
        showPage.setVisibility(View.GONE);
        startLoading(true);
        TencentWeiboShareSDKAPi.getInstance(this).setParerAccessTokenListener(new ParserAccessTokenListener() {
            
            @Override
            public void onState(boolean isSuccessed) {
                Message msg = new Message();
                Bundle datas = new Bundle();
                datas.putBoolean(STATE, isSuccessed);
                msg.setData(datas);
                mHandler.sendMessage(msg);
            }
        });
        if (!locked) {
            locked = true;
            try {
                tokenThread = new Thread(new Runnable() {

                    public void run() {
                        // Runs parserAccessToken outside the main thread; its outcome arrives only
                        // through the listener set above.
                        TencentWeiboShareSDKAPi.getInstance(ShareSDkAuthUI.this).parserAccessToken(code);
                    }
                });
                tokenThread.start();
            } catch (Exception e) {
                // A failure to create or start the thread only clears the flag: no result is
                // posted, so the spinner stays up.
                locked = false;
            } finally {
                if(tokenThread != null){
                    tokenThread = null;
                }
                locked = false;
            }

        }
    }

    /**
     * The status flag controls only the ProgressBar; the window's indeterminate progress is turned
     * on whatever the status.
     */
    private void startLoading(boolean status) {
        this.setProgressBarIndeterminateVisibility(true);
        if (status) {
            loadingAuthority.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Same sequence as askParserAccessToken, but it uses RenRenNShareSDKApi and passes the code
     * taken from after the last "=".
     */
    private void askParserRenRAccessToken(final String code) {
        showPage.setVisibility(View.GONE);
        startLoading(true);
        RenRenNShareSDKApi.getInstance(ShareSDkAuthUI.this).setParerAccessTokenListener(new ParserAccessTokenListener() {
            @Override
            public void onState(boolean isSuccessed) {
                Message msg = new Message();
                Bundle datas = new Bundle();
                datas.putBoolean(STATE, isSuccessed);
                msg.setData(datas);
                mHandler.sendMessage(msg);
            }
        });
        if (!locked) {
            locked = true;
            try {
                tokenThread = new Thread(new Runnable() {
                    public void run() {
                        RenRenNShareSDKApi.getInstance(ShareSDkAuthUI.this).parserAccessToken(code);
                    }
                });
                tokenThread.start();
            } catch (Exception e) {
                locked = false;
            } finally {
                if(tokenThread != null){
                    tokenThread = null;
                }
                locked = false;
            }

        }
    }
}

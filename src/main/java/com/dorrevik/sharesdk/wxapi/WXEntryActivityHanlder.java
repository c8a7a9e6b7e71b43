/*
 * Abstract WeChat entry screen that turns a serialized share request into a WeChat send request
 * and reports the outcome. onCreate reads the launching intent's extras and registers the app key
 * from ShareSDk. It then runs the client check and the Moments version check, calls initalData to
 * hand the PlatformParams to share, and lets handleIntent route any incoming WeChat callback.
 * share picks text, remote-image webpage or local-image webpage, and sends remote images from a
 * background thread. WeChat answers through onReq, which passes messages to the subclass hooks,
 * and onResp, which reports success or failure to the listener set by setListenerShareState.
 */
package com.dorrevik.sharesdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.ShareListener;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.utils.ToastUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.openapi.h;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;

/**
 * 
 * @description: 微信朋友圈分享
 */
public abstract class WXEntryActivityHanlder extends Activity implements
		IWXAPIEventHandler {
	/**
	 * Edge length in pixels of the square thumbnail attached to webpage shares; width and height
	 * both use it.
	 */
	private static final int THUMB_SIZE = 150;
	/**
	 * Static handle set in onCreate only after the Moments check passes, so a screen closed by
	 * that check never becomes the instance.
	 */
	public static WXEntryActivityHanlder wxEntryInstance = null;
	private final static int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	/**
	 * Value of the "position" extra that selects Moments (scene 1); any other value, including the
	 * default -1 when the extra is absent, sends to a chat session (scene 0).
	 */
	private final static int WXMOMENTS_SHARE = 1;
	private Bundle shareDatas = null;
	/**
	 * isRunning and sUrlThread together keep the remote-image branch from starting a second
	 * download thread within the same activity instance.
	 */
	private boolean isRunning = false;
	private Thread sUrlThread = null;

	private ShareListener shareListener = null;

	private IWXAPI api = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extras are kept in shareDatas so that initalData can pull the serialized share
		// object from them later.
		shareDatas = this.getIntent().getExtras();
		int position = this.getIntent().getIntExtra("position", -1);
		String appid = ShareSDk.retEachPlatInfor().retMicroChatInfor()
				.get("AppKey");
		// The same app key from ShareSDk's WeChat platform info is used both to create the API
		// object and to register the app.
		api = WXAPIFactory.createWXAPI(this, appid);
		api.registerApp(appid);

		/**--预分享处理*/
		preShareWork();

		// A WeChat without Moments gets no share: the screen closes here.
		if (WXMOMENTS_SHARE == position) {
			if (!isShareInCircle()) {
				this.finish();
				return;
			}
		}
		wxEntryInstance = this;

		ShareSDk.retOverAllPlatformsInstance().setWXShareState();
		initalData(position);
		api.handleIntent(getIntent(), this);
	}

	/**
	 * @description: 根据不同平台，分享不同内容
	 * @param: int 分享平台
	 * @return: void
	 */
	private void initalData(int position) {
		// Only the "share_object" extra drives the share; without it the screen backs out and
		// nothing is sent.
		PlatformParams params = (PlatformParams) shareDatas.getSerializable(
				"share_object");

		if (null != params) {
			share(params, position);
		} else {
			onBackPressed();
		}
	}

	/**
	 * @description: 微信分享预处理（检测是否安装微信）
	 * @param: void
	 * @return: void
	 */
	private void preShareWork() {
		// 检测是否安装微信
		if (null != api && !api.a()) {
			ToastUtil.getInstance(this.getApplicationContext()).makeText(
					R.string.dorrevik_sharesdk_no_wx_client, Toast.LENGTH_SHORT);
			// onBackPressed() does not stop onCreate; setup continues after the toast.
			onBackPressed();
		}
	}

	/**
	 * @description: 根据传递过来的内容，进行微信分享
	 * @param: PlatformParams 微信分享数据
	 * @return: void
	 */
	private void share(final PlatformParams params, final int position) {

		// 微信分享-文字
		if (null != params.getShareContent() && null == params.getShareimagePath() && null == params.getShareimageUrl()) {
			// The text branch runs only when content is set and neither an image path nor an image
			// URL is; the same text fills both the text object and the description.
			WXTextObject textObj = new WXTextObject();
			textObj.text = params.getShareContent();
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = params.getShareContent();
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text");
			req.message = msg;
			// 1：朋友圈，0：会话
			req.scene = WXMOMENTS_SHARE == position ? 1 : 0;
			api.sendReq(req);
			finish();
		}
		//微信分享-图片
		else if (null != params.getShareimagePath() || null != params.getShareimageUrl() && null != params.getShareWxLinkUrl()) {
			// 分享网页中的图片
			if (null != params.getShareimageUrl()) {
				// Since && binds before ||, this branch needs a local path, or else an image URL
				// together with a link URL. A URL with no link URL matches no branch, so nothing
				// is sent.
				if (!isRunning) {
					isRunning = true;
					if (sUrlThread == null) {
						// The download and send run off the main thread; the Runnable captures
						// params and position, which is why both parameters are final.
						sUrlThread = new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									WXWebpageObject wxWebPageObject = new WXWebpageObject();
									wxWebPageObject.webpageUrl = params.getShareWxLinkUrl();
									WXMediaMessage msg = new WXMediaMessage(wxWebPageObject);
									URL imageUrl = new URL(
											params.getShareimageUrl());				
									// Any URL or network failure here jumps to the catch, and no
									// request is sent.
									Bitmap bitmap = BitmapFactory.decodeStream(imageUrl.openStream());									
									// Both sides are forced to THUMB_SIZE, so the aspect ratio is
									// not kept: a 600x300 image becomes 150x150. What is no image
									// gives no bitmap, and the page goes without a thumbnail.
									if (bitmap != null) {
										Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
										bitmap.recycle();
										msg.thumbData = com.tencent.mm.sdk.platformtools.i.a(thumbBmp);
									}
									if (null != params.getShareContent()) {
										msg.description = params.getShareContent();
										msg.title = params.getShareContent();
									}									
									SendMessageToWX.Req req = new SendMessageToWX.Req();
									req.transaction = buildTransaction("img");
									req.message = msg;
									req.scene = WXMOMENTS_SHARE == position ? 1 : 0;
									api.sendReq(req);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						try {
							sUrlThread.start();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// finally runs as soon as start returns, so the activity finishes and
							// isRunning clears while the download thread keeps running and calls
							// api.sendReq on its own later.
							if (null != sUrlThread) {
								isRunning = false;
								this.finish();
							}
						}
					}
				}
			}
			// 分享本地图片
			else {
				String path = params.getShareimagePath();
				File file = new File(path);
				// A missing local file returns without sending and without finishing, which leaves
				// the screen open.
				if (!file.exists()) {
					return;
				}
				WXWebpageObject webObj = new WXWebpageObject();
				webObj.webpageUrl = params.getShareWxLinkUrl();
				WXMediaMessage msg = new WXMediaMessage(webObj);

				Bitmap bmp = BitmapFactory.decodeFile(path);
				// A file that is no image gives no bitmap: the page goes without a thumbnail.
				if (bmp != null) {
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
					bmp.recycle();
					msg.thumbData = com.tencent.mm.sdk.platformtools.i.a(thumbBmp); 
				}
				if (null != params.getShareContent()) {
					msg.description = params.getShareContent();
					msg.title = params.getShareContent();
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = msg;
				req.scene = WXMOMENTS_SHARE == position ? 1 : 0;
				api.sendReq(req);
				finish();
			}
		}
	}

	

	/**
	 * @description: 生成唯一标识
	 */
	private String buildTransaction(final String type) {
		// The id is the type prefix followed by the millisecond clock, such as "img" plus the
		// current millis; a null type gives the bare number.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first so that later getIntent calls see the new intent; handleIntent
		// then dispatches to onReq or onResp.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Types 3 and 4 carry a WXMediaMessage in field b, which is handed to the matching
		// subclass hook; other request types are ignored.
		switch (req.getType()) {
		// 3：从微信获取消息
		case 3:
			onGetMessageFromWXReq(((h.a_2) req).b);
			break;
		// 4：在微信中展示消息
		case 4:
			onShowMessageFromWXReq(((h.a_2) req).b);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		int result;
		// Only 0 counts as success; -2, -4 and every other code report false. Each case calls the
		// listener, so it must be set through setListenerShareState before WeChat replies.
		switch (resp.errCode) {
		// 成功
		case 0:
			result = R.string.dorrevik_sharesdk_errcode_success;
			shareListener.onShareCompletedListerner(true);
			break;
		// 用户取消
		case -2:
			result = R.string.dorrevik_sharesdk_errcode_cancel;
			shareListener.onShareCompletedListerner(false);
			break;
		// 认证被拒绝
		case -4:
			result = R.string.dorrevik_sharesdk_errcode_deny;
			shareListener.onShareCompletedListerner(false);
			break;
		default:
			result = R.string.dorrevik_sharesdk_errcode_unknown;
			shareListener.onShareCompletedListerner(false);
			break;
		}
	}

	/**
	 * @description: 检测微信版本是否支持分享
	 * @param: void
	 * @return: true：支持、false：不支持
	 */
	private boolean isShareInCircle() {

		// Moments needs the installed client's supported API level to be at least
		// TIMELINE_SUPPORTED_VERSION; an equal value passes.
		if (api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
			return true;
		}
		return false;
	}

	public abstract void onGetMessageFromWXReq(WXMediaMessage msg);

	public abstract void onShowMessageFromWXReq(WXMediaMessage msg);

	/**
	 * The listener stored here is the one onResp notifies for every response code.
	 */
	public void setListenerShareState(ShareListener listener) {
		shareListener = listener;
	}

	/**
	 * @description : 获取本地指定路径文件的字节数组
	 */
	public byte[] readFromFile(String fileName, int offset, int len) {
		if (fileName == null) {
			return null;
		}

		File file = new File(fileName);
		if (!file.exists()) {
			return null;
		}

		// A len of -1 means the whole file. For example, a 100-byte file with offset 10 and len -1
		// gives len 100, and since 10+100 > 100 the method returns null; offset 0 returns all 100
		// bytes.
		if (len == -1) {
			len = (int) file.length();
		}

		if (offset < 0) {
			return null;
		}
		if (len <= 0) {
			return null;
		}
		if (offset + len > (int) file.length()) {
			return null;
		}

		byte[] b = null;
		try {
			// The file is opened read-only and seek moves to offset; readFully then fills exactly
			// len bytes, which the bounds checks above ensure are present.
			RandomAccessFile in = new RandomAccessFile(fileName, "r");
			b = new byte[len];
			in.seek(offset);
			in.readFully(b);
			in.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

}
